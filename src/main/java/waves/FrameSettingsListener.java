/*
 * Keeps the WavesJFrame passed at construction and calls its openSettings method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrameSettingsListener implements ActionListener {
  
  private WavesJFrame frame;
  
  FrameSettingsListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
    frame.openSettings();
  }
}
