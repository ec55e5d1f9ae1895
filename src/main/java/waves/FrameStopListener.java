/*
 * Keeps the WavesJFrame passed at construction and calls its stopMonitoring method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameStopListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameStopListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.stopMonitoring();
  }
}
