/*
 * Keeps the WavesJFrame passed at construction and calls its disconnect method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameDisconnectListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameDisconnectListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.disconnect();
  }
}
