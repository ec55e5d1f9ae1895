/*
 * Keeps the WavesJFrame passed at construction and calls its zeroCurrentProbe method on every
 * action event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameZeroListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameZeroListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
 	 frame.zeroCurrentProbe();
  }
}
