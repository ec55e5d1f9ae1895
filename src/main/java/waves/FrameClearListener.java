/*
 * Keeps the WavesJFrame passed at construction and calls its clearMonitoring method on every
 * action event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameClearListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameClearListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.clearMonitoring();
  }
}
