/*
 * Keeps the WavesJFrame passed at construction and calls its selectView method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameSelectListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameSelectListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.selectView();
  }
}
