/*
 * Keeps the WavesJFrame passed at construction and calls its openReport method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameOpenListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameOpenListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.openReport();
  }
}
