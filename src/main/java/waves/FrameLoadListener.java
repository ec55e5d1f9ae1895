/*
 * Keeps the WavesJFrame passed at construction and calls its loadMonitoring method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameLoadListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameLoadListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.loadMonitoring();
  }
}
