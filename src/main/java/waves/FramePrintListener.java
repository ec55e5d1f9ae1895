/*
 * Keeps the WavesJFrame passed at construction and calls its printReport method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FramePrintListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FramePrintListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.printReport();
  }
}
