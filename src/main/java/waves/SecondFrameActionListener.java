package waves;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that forwards action events to the frame.
final class SecondFrameActionListener implements ActionListener {
    private WavesJFrame frame;

    SecondFrameActionListener(final WavesJFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        // The event's details are ignored; every event runs the same second action on the stored
        // frame.
        WavesJFrame.runSecondFrameAction(frame);
    }
}
