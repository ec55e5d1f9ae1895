/*
 * Keeps the WavesJFrame passed at construction and calls its testProbe method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameProbeListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameProbeListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
  	frame.testProbe();
  }
}
