/*
 * Keeps the WavesJFrame passed at construction and calls its saveMonitoring method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameSaveListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameSaveListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.saveMonitoring();
  }
}
