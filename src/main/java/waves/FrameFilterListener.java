/*
 * Keeps the WavesJFrame passed at construction and calls its viewFilter method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameFilterListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameFilterListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.viewFilter();
  }
}
