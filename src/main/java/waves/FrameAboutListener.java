/*
 * Forwards every action event to WavesJFrame.showAbout, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameAboutListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.showAbout();
  }
}
