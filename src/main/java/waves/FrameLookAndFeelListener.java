/*
 * Keeps the WavesJFrame passed at construction and calls its changeLookAndFeel method on every
 * action event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameLookAndFeelListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameLookAndFeelListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.changeLookAndFeel();
  }
}
