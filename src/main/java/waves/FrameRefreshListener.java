/*
 * Keeps the WavesJFrame passed at construction and calls its refreshData method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameRefreshListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameRefreshListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.refreshData();
  }
}
