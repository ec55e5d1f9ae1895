/*
 * Calls WavesJFrame.updatePos on every mouse drag, ignoring the event's coordinates.
 */
package waves;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class FrameDragAdapter extends MouseMotionAdapter {
  
  public final void mouseDragged( MouseEvent evt ) {
    WavesJFrame.updatePos();
  }
}
