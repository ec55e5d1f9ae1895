/*
 * Forwards every action event to WavesJFrame.applySettings, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameApplyListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.applySettings();
  }
}
