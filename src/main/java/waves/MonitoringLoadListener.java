package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Has the same target as FrameLoadListener: loadMonitoring on the given frame.
 */
final class MonitoringLoadListener implements ActionListener {
  
  private WavesJFrame frame;
  
  MonitoringLoadListener( WavesJFrame f ) {
    frame = f;
  }
  
  public final void actionPerformed( ActionEvent evt ) {
   	frame.loadMonitoring();
  }
}
