/*
 * Calls WavesJFrame.settingsTabChanged on every change event, whatever its source or new state.
 */
package waves;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class FrameTabChangeListener implements ChangeListener {
	
	public final void stateChanged( ChangeEvent evt ) {		
		WavesJFrame.settingsTabChanged();
  }
}
