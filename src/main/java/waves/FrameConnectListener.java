/*
 * Keeps the WavesJFrame passed at construction and calls its connect method on every action event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameConnectListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameConnectListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.connect();
  }
}
