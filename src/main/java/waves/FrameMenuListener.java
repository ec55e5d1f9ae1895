package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Only calls changeLookAndFeel on the given frame, for every action event.
 */
final class FrameMenuListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameMenuListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.changeLookAndFeel();
  }
}
