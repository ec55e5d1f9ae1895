/*
 * Keeps the WavesJFrame passed at construction and calls its viewScale method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameScaleListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameScaleListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.viewScale();
  }
}
