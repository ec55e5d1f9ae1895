/*
 * Forwards every action event to WavesJFrame.refreshViews, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameRefreshAllListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.refreshViews();
  }
}
