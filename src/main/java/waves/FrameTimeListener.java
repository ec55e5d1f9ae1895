/*
 * Keeps the WavesJFrame passed at construction and calls its readTime method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameTimeListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameTimeListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.readTime();
  }
}
