/*
 * Forwards every action event to WavesJFrame.exitProgram, ignoring the event itself.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameExitListener implements ActionListener {
  
  public final void actionPerformed( ActionEvent evt ) {
    WavesJFrame.exitProgram();
  }
}
