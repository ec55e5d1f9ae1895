/*
 * Forwards every action event to WavesJFrame.togglePlay, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FramePlayListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.togglePlay();
  }
}
