/*
 * Calls WavesJFrame.updateLoc on every mouse press, ignoring the event's coordinates.
 */
package waves;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FramePressAdapter extends MouseAdapter {
  
  public final void mousePressed( MouseEvent evt ) {    
    WavesJFrame.updateLoc();
  }
}
