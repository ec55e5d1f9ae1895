/*
 * Keeps the WavesJFrame passed at construction and calls its closeMonitoring method on every
 * action event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameCloseListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameCloseListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.closeMonitoring();
  }
}
