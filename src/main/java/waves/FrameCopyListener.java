/*
 * Forwards every action event to WavesJFrame.copyTable, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameCopyListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.copyTable();
  }
}
