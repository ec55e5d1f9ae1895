/*
 * Keeps the WavesJFrame passed at construction and calls its startMonitoring method on every
 * action event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameStartListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameStartListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.startMonitoring();
  }
}
