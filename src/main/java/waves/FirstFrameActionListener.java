package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that forwards action events to the frame.
final class FirstFrameActionListener implements ActionListener {
    private WavesJFrame frame;

    FirstFrameActionListener(final WavesJFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        // The event's details are ignored; every event runs the same first action on the stored
        // frame.
        WavesJFrame.runFirstFrameAction(frame);
    }
}
