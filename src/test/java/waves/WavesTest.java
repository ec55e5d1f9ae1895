/*
 * Drives one shared WavesJFrame, started once with the -test argument, through its menus, toggle
 * buttons and combo boxes, then checks the static state of WavesJFrame and Acqu and the texts the
 * window shows. Control changes go through Ui.click or through Ui.edt on the event thread. The
 * tests sleep or poll before asserting on readings, since records arrive over time. After each
 * test, reset releases hold, run and level, disconnects, sets span 0 without filter and hides the
 * dialogs, so each test starts from a stopped, unconnected window.
 */
package waves;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.Arrays;

import javax.swing.JButton;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The live Waves view on the emulated probe (-test) and the rules of Acqu's test branch.
 */
public class WavesTest {
    /**
     * The single window shared by all tests, set once in start; state left by one test reaches the
     * next unless reset undoes it.
     */
    static WavesJFrame f;

    @BeforeClass
    public static void start() throws Exception {
        f = Ui.start("-test");
    }

    /**
     * Each toggle is clicked only when it is selected, because a click on an unselected toggle
     * would turn it on instead of off.
     */
    @After
    public void reset() {
        if (f.holdToggleButton.isSelected())
            Ui.click(f.holdToggleButton);
        if (f.runToggleButton.isSelected())
            Ui.click(f.runToggleButton);
        if (f.levelToggleButton.isSelected())
            Ui.click(f.levelToggleButton);
        if (WavesJFrame.connected())
            Ui.click("Instrument", "Disconnect");
        // Span index 0 with the filter off is the baseline that the span and probe-rule tests
        // change.
        setSpan(0, false);
        // Hides the dialogs that the snapshot test opens, so its isVisible assertions start from
        // hidden dialogs.
        WavesJFrame.probeShowDialog.setVisible(false);
        WavesJFrame.gpsShowDialog.setVisible(false);
    }

    static void connectAndRun() {
        Ui.click("Instrument", "Connect");
        Ui.click(f.runToggleButton);
        // Polls every 50 ms for up to 10 s until the ISO RMS Eavg reaches 1, which is taken as a
        // sign that readings are arriving; the assert fails the test if the deadline passes first.
        long end = System.currentTimeMillis() + 10000;
        while (WavesJFrame.oneShot.Eavg < 1 && System.currentTimeMillis() < end)
            Const.sleep(50);
        assertTrue(WavesJFrame.oneShot.Eavg >= 1);
    }

    /**
     * Runs on the event thread. The filter box is clicked only when it differs from the wanted
     * value, because doClick toggles it; for example, setSpan(1, true) with the filter off selects
     * index 1 and clicks once.
     */
    static void setSpan(final int index, final boolean filter) {
        Ui.edt(new Runnable() {
            public void run() {
                f.spanComboBox.setSelectedIndex(index);
                if (f.filterCheckBox.isSelected() != filter)
                    f.filterCheckBox.doClick();
            }
        });
    }

    @Test
    public void startOpensTheWindowOnTheEmulatedProbe() {
        assertTrue(WavesJFrame.test);
        assertTrue(f.isShowing());
        assertEquals("Waves - emulated probe", f.getTitle());
        assertEquals(3, WavesJFrame.tabs.getTabCount());
    }

    @Test
    public void connectStartsTheAcquisitionAndDisconnectStopsIt() {
        Ui.click("Instrument", "Connect");
        Ui.waitText(f.tempMenu, "T:+23.5\u00B0C");
        assertTrue(Acqu.acquiring);
        assertEquals("GPS: 45\u00B030.1234'N 012\u00B030.5678'E", f.gpsMenu.getText());
        assertEquals("Bat: 97%", f.batteryMenu.getText());
        assertEquals("Probe 12D  E-field  5Hz - 400kHz", f.probeLabel.getText());
        Ui.click("Instrument", "Disconnect");
        assertFalse(Acqu.acquiring);
        assertEquals("T: --", f.tempMenu.getText());
    }

    @Test
    public void runShowsMovingCurvesAndHoldKeepsTheShownRecord() {
        connectAndRun();
        // Takes a copy, so that a change made in place to f.wave[0] still shows as a difference.
        float[] before = f.wave[0].clone();
        Const.sleep(1200);
        assertFalse(Arrays.equals(before, f.wave[0]));
        Ui.click(f.holdToggleButton);
        // Lets a record already in flight land before taking the copy that must stay unchanged
        // while held.
        Const.sleep(500);
        before = f.wave[0].clone();
        Const.sleep(1200);
        // A delta of 0 means the held curve must match exactly, while the acquisition keeps
        // running underneath.
        assertArrayEquals(before, f.wave[0], 0f);
        assertTrue(Acqu.acquiring);
        // RMS of the three axes make up the ISO RMS; the ISO peak is above it
        ShotDat s = WavesJFrame.oneShot;
        // Checks Eavg² = Ex² + Ey² + Ez² within 0.01; for example, axes 6, 4 and 2 give 36 + 16 +
        // 4 = 56, so Eavg ≈ 7.48, inside the 5 to 9 band asserted next.
        assertEquals(s.Eavg * s.Eavg, s.Ex * s.Ex + s.Ey * s.Ey + s.Ez * s.Ez, 0.01);
        assertTrue(s.Emax > s.Eavg && s.Eavg > 5 && s.Eavg < 9);
        assertEquals("ISO RMS: " + Const.roundS(s.Eavg, s.ProbePN) + " V/m", f.isoLabel.getText());
        Ui.click(f.runToggleButton);
        // Stopping clears running and leaves stop_ev raised, the pending stop event that
        // emulatedProbeRules relies on.
        assertFalse(WavesJFrame.running);
        assertTrue(WavesJFrame.stop_ev);
    }

    @Test
    public void spanAndFilterSetTheTimeScaleAndTheNextRecords() {
        // Span index 1 gives time scale 2 without the filter and 6 with it, and tscale_ev marks
        // the change as pending.
        setSpan(1, false);
        assertEquals(2, WavesJFrame.tscale);
        assertTrue(WavesJFrame.tscale_ev);
        setSpan(1, true);
        assertEquals(6, WavesJFrame.tscale);
        // In the reverse direction, tscale 1 maps back to index 2 with the filter off, so the
        // mapping is not simply index + 1.
        WavesJFrame.tscale = 1;
        WavesJFrame.updateTimeScale();
        assertEquals(2, f.spanComboBox.getSelectedIndex());
        assertFalse(f.filterCheckBox.isSelected());
        // the filter drops the 50 Hz part of the field
        connectAndRun();
        setSpan(1, false);
        Const.sleep(1500);
        float whole = WavesJFrame.oneShot.Eavg;
        setSpan(1, true);
        Const.sleep(1500);
        assertTrue(WavesJFrame.oneShot.Eavg < whole / 2);
    }

    @Test
    public void referenceLevelAndTriggerFollowTheirControls() {
        Ui.click("Instrument", "Connect");
        Ui.waitText(f.tempMenu, "T:+");
        // postActionEvent commits the trigger field the same way pressing Enter would.
        Ui.edt(new Runnable() {
            public void run() {
                f.refLevComboBox.setSelectedIndex(2);
                f.triggerComboBox.setSelectedIndex(1);
                f.triggerField.setText("250");
                f.triggerField.postActionEvent();
            }
        });
        assertEquals(2, WavesJFrame.reflev);
        assertEquals(1, WavesJFrame.triggermode);
        assertEquals(250, WavesJFrame.triggerval);
        // A second later, the reading itself must carry the chosen reference level 2.
        Const.sleep(1000);
        assertEquals(2, WavesJFrame.oneShot.RefLev);
        // updateRefLevel copies the static value back into the combo box.
        WavesJFrame.reflev = 3;
        f.updateRefLevel();
        assertEquals(3, f.refLevComboBox.getSelectedIndex());
        Ui.edt(new Runnable() {
            public void run() {
                // A non-numeric entry is rejected: triggerval keeps 250 and the field text is
                // restored to it.
                f.triggerField.setText("abc");
                f.triggerField.postActionEvent();
            }
        });
        assertEquals(250, WavesJFrame.triggerval);
        assertEquals("250", f.triggerField.getText());
    }

    @Test
    public void pressAndDragPutTheCursorAtThePointer() throws Exception {
        connectAndRun();
        // Coordinates are relative to wavesPanel, so a press 300 px right of its origin must set
        // cursorX to 300, and dragging to 400 before release must move it there.
        Point p = f.wavesPanel.getLocationOnScreen();
        Robot robot = new Robot();
        robot.mouseMove(p.x + 300, p.y + 100);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Lets the event queue handle the press before the assert reads cursorX.
        robot.waitForIdle();
        assertEquals(300, f.cursorX);
        robot.mouseMove(p.x + 400, p.y + 120);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        assertEquals(400, f.cursorX);
        // The label shows the time in µs, then the X, Y and Z values, each of which may be
        // negative.
        assertTrue(f.cursorLabel.getText().matches("Cursor \\d+ \u00B5s  X -?[\\d.]+  Y -?[\\d.]+  Z -?[\\d.]+"));
    }

    @Test
    public void levelViewShowsTheFiguresInsteadOfTheCurves() {
        Ui.click(f.levelToggleButton);
        assertTrue(WavesJFrame.rfview);
        Ui.click(f.levelToggleButton);
        assertFalse(WavesJFrame.rfview);
    }

    @Test
    public void recordAddsTheReadingToTheSnapshotsWhoseCellsOpenTheirDialogs() {
        connectAndRun();
        Ui.click(f.holdToggleButton);
        // Number of snapshots before recording; Record must append exactly one, add a table row
        // and switch to tab 1.
        int n = WavesJFrame.snapShot.length;
        Ui.click("Record");
        assertEquals(n + 1, WavesJFrame.snapShot.length);
        assertEquals(1, WavesJFrame.tabs.getSelectedIndex());
        assertEquals(n + 1, WavesJFrame.snapTable.getRowCount());
        // Column 2 holds Ex and column 14 the probe name; columns 14 and 15 are buttons that open
        // the probe and GPS dialogs.
        assertEquals(WavesJFrame.oneShot.Ex, WavesJFrame.snapTable.getValueAt(n, 2));
        assertEquals("12D", WavesJFrame.snapTable.getValueAt(n, 14));
        clickCell(n, 14);
        assertTrue(WavesJFrame.probeShowDialog.isVisible());
        assertEquals("E-field", WavesJFrame.typProbeLabel.getText());
        assertEquals("A12-D006", WavesJFrame.snProbeLabel.getText());
        clickCell(n, 15);
        assertTrue(WavesJFrame.gpsShowDialog.isVisible());
        assertEquals("Snapshot " + (n + 1) + " GPS", WavesJFrame.gpsShowDialog.getTitle());
        assertEquals("45\u00B030.1234'N", WavesJFrame.latLabel.getText());
    }

    /**
     * Starts editing the cell so that its editor component exists, then clicks it; the cast holds
     * only for button columns such as 14 and 15.
     */
    static void clickCell(final int row, final int column) {
        Ui.edt(new Runnable() {
            public void run() {
                WavesJFrame.snapTable.editCellAt(row, column);
                ((JButton) WavesJFrame.snapTable.getEditorComponent()).doClick();
            }
        });
    }

    @Test
    public void emulatedProbeRules() {
        connectAndRun();
        // a new probe's span seeds the controls
        WavesJFrame.oneShot.Span = 2;
        // Changing ProbeSN together with Span makes the reading look like another probe; the 1.5 s
        // wait lets readings carrying it arrive.
        WavesJFrame.oneShot.ProbeSN = 0x1111;
        Const.sleep(1500);
        assertEquals(2, WavesJFrame.tscale);
        assertEquals(1, f.spanComboBox.getSelectedIndex());
        // the filter flag follows span bit 2 or span 1
        setSpan(2, false);
        // Each span change waits 1.5 s so that the next reading carries it.
        Const.sleep(1500);
        assertTrue(WavesJFrame.oneShot.FlagFilter);
        setSpan(1, false);
        Const.sleep(1500);
        assertFalse(WavesJFrame.oneShot.FlagFilter);
        // stopped, a pending stop event swallows one span event, the next clears the record
        Ui.click(f.runToggleButton);
        // Span 0 here is the event that is swallowed, so the ISO label keeps its value; span 1 is
        // the change that clears it to "---".
        setSpan(0, false);
        Const.sleep(1000);
        assertFalse(WavesJFrame.stop_ev);
        assertTrue(f.isoLabel.getText().startsWith("ISO RMS"));
        setSpan(1, false);
        Const.sleep(1000);
        assertEquals("---", f.isoLabel.getText());
    }
}
