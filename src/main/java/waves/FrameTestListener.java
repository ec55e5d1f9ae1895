/*
 * Keeps the WavesJFrame passed at construction and calls its testDevice method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameTestListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameTestListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
  	frame.testDevice();
  }
}
