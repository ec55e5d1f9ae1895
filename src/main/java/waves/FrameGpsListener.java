/*
 * Keeps the WavesJFrame passed at construction and calls its checkGPS method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameGpsListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameGpsListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.checkGPS();
  }
}
