/*
 * Forwards every action event to WavesJFrame.restoreSettings, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameDefaultsListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.restoreSettings();
  }
}
