package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that forwards the reference level choice to the frame.
final class FrameRefLevelListener implements ActionListener {
    private WavesJFrame frame;

    FrameRefLevelListener(final WavesJFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        // The event's details are ignored; every event sets the reference level from the stored
        // frame.
        WavesJFrame.changeRefLevel(frame);
    }
}
