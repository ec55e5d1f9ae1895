/*
 * Forwards every action event to WavesJFrame.pasteClipboard, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FramePasteListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.pasteClipboard();
  }
}
