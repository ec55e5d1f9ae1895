/*
 * Keeps the WavesJFrame passed at construction and calls its changeUnitMon method on every action
 * event.
 */
package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UnitMonChangeListener implements ActionListener {
  
  private WavesJFrame frame;
  
  UnitMonChangeListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
 	 frame.changeUnitMon();
  }
}
