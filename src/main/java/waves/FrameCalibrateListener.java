/*
 * Keeps the WavesJFrame passed at construction and calls its calibrateProbe method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameCalibrateListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameCalibrateListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
 	 frame.calibrateProbe();
  }
}
