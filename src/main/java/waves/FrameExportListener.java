/*
 * Keeps the WavesJFrame passed at construction and calls its exportMonitoring method on every
 * action event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameExportListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameExportListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.exportMonitoring();
  }
}
