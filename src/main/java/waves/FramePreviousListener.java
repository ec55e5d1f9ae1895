/*
 * Forwards every action event to WavesJFrame.previousPlay, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FramePreviousListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.previousPlay();
  }
}
