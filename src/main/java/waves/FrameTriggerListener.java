package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that forwards the trigger mode and level to the frame.
final class FrameTriggerListener implements ActionListener {
    private WavesJFrame frame;

    FrameTriggerListener(final WavesJFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        // The event's details are ignored; every event sets the trigger from the stored frame.
        WavesJFrame.changeTrigger(frame);
    }
}
