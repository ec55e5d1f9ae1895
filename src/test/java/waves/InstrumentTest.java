/*
 * Drives the instrument features end to end through the window, against a meter process that
 * Ui.Device starts with a fixed GPS position. It covers connecting, live records in run mode,
 * span, filter, reference level and trigger changes, snapshot download, the instrument menu and
 * error reporting. All tests share one window and one device process. The @After hook stops the
 * run, disconnects and resets the trigger, so each test starts unconnected. Results are checked by
 * polling labels and the event log, or by waiting for a new record and comparing copies of the
 * sample array.
 */
package waves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The instrument jobs against the meter's stand-in: the live view in real mode, snapshots, the
 * instrument menu and their errors.
 */
public class InstrumentTest {
    static WavesJFrame f;
    static Ui.Device device;

    @BeforeClass
    public static void start() throws Exception {
        f = Ui.start();
        device = new Ui.Device("--gps", "4530.1234,N", "01230.5678,E");
    }

    @AfterClass
    public static void stop() throws Exception {
        device.stop(false);
    }

    /**
     * The run is stopped before disconnecting. The trigger goes back to mode 0 with level "0", so
     * a trigger left by one test cannot hold back records in the next.
     */
    @After
    public void disconnect() {
        if (f.runToggleButton.isSelected())
            Ui.click(f.runToggleButton);
        if (WavesJFrame.connected())
            Ui.click("Instrument", "Disconnect");
        setTrigger(0, "0");
    }

    static void connect() {
        Ui.click("Instrument", "Connect");
        // The temperature in the menu shows that the first status answer has been read.
        Ui.waitText(f.tempMenu, "T:+23.");
        Const.sleep(200); // the same status pass then takes over the probe's span and level
    }

    /** A span and filter; returns the X samples of a record taken after it. */
    static float[] record(final int span, final boolean filter) {
        // Changes run on the event thread as a user's would. The filter box is clicked only when
        // its state differs, since doClick toggles it.
        Ui.edt(new Runnable() {
            public void run() {
                f.spanComboBox.setSelectedIndex(span);
                if (f.filterCheckBox.isSelected() != filter)
                    f.filterCheckBox.doClick();
            }
        });
        // These tests rely on 1.5 s being long enough for a record taken with the new settings to
        // replace the shown one.
        Const.sleep(1500);
        // The array is copied, so later comparisons with f.wave[0] compare two records and not one
        // array with itself.
        return f.wave[0].clone();
    }

    static void setTrigger(final int mode, final String level) {
        Ui.edt(new Runnable() {
            public void run() {
                f.triggerField.setText(level);
                f.triggerComboBox.setSelectedIndex(mode);
            }
        });
    }

    /** Whether the port is open and the meter answers. */
    static boolean linked() {
        // A null answer means the port is closed or the meter gave no reply.
        return Comm.command("TIME") != null;
    }

    static float max(float[] v) {
        // Returns the peak absolute value, or 0 for an empty array.
        float m = 0;
        for (float x : v)
            m = Math.max(m, Math.abs(x));
        return m;
    }

    @Test
    public void connectAndRunShowTheInstrumentsFieldAndSpanAndFilterChangeTheNextRecords() {
        connect();
        assertTrue(linked());
        assertEquals("GPS: 4530.12N  1230.56E", f.gpsMenu.getText());
        assertEquals("Bat: 97%", f.batteryMenu.getText());
        assertEquals("Probe 12D  E-field  5Hz - 400kHz", f.probeLabel.getText());
        Ui.click(f.runToggleButton);
        float[] x = record(1, false);
        // Unfiltered, the X samples peak above 6; with the filter on, the same field stays under
        // 4.
        assertTrue(max(x) > 6);
        // Combo index 1 is expected to arrive in the record as span value 2.
        assertEquals(2, WavesJFrame.oneShot.Span);
        assertEquals(7.25f, WavesJFrame.oneShot.Eavg, 0.5f);
        assertTrue(max(record(1, true)) < 4);
        Ui.click("Instrument", "Disconnect");
        assertFalse(Acqu.acquiring);
        assertFalse(linked());
    }

    @Test
    public void referenceLevelAndTriggersReprogramTheInstrument() throws Exception {
        connect();
        Ui.edt(new Runnable() {
            public void run() {
                f.refLevComboBox.setSelectedIndex(2);
            }
        });
        Ui.click(f.runToggleButton);
        record(1, false);
        assertEquals(2, WavesJFrame.oneShot.RefLev);
        // a level above the field: no record
        setTrigger(1, "100");
        float[] x = record(1, false);
        // A further wait with no new record shows that the level blocks recording and does not
        // merely delay it.
        Const.sleep(1500);
        assertTrue(Arrays.equals(x, f.wave[0]));
        setTrigger(1, "1");
        assertFalse(Arrays.equals(x, record(1, false)));
        // external trigger: a record only when fired at the meter
        setTrigger(2, "1");
        x = record(1, false);
        Const.sleep(1000);
        assertTrue(Arrays.equals(x, f.wave[0]));
        // Typing trig at the device console fires the external trigger, after which a new record
        // replaces the shown one.
        device.key("trig");
        Const.sleep(1000);
        assertFalse(Arrays.equals(x, f.wave[0]));
    }

    @Test
    public void snapshotsStoredAtTheMeterAreDownloadedWithTheirDialogs() throws Exception {
        connect();
        int mark = Ui.mark();
        Ui.click("Instrument", "Download snapshots");
        Ui.waitLog(mark, "No snapshots are stored in the instrument");
        device.key("snap");
        // Polls the device console until it confirms the snapshot was stored; this loop has no
        // timeout.
        while (!device.console.toString().contains("snapshot 1 stored"))
            Const.sleep(50);
        Ui.click("Instrument", "Download snapshots");
        // The download fills the snapshot table with the one stored snapshot. Column 14 holds the
        // probe name and column 15 the GPS cell.
        assertEquals(1, WavesJFrame.snapTable.getRowCount());
        assertEquals("12D", WavesJFrame.snapTable.getValueAt(0, 14));
        // Clicking the probe cell opens the probe dialog with its serial number; clicking the GPS
        // cell opens the position dialog.
        WavesTest.clickCell(0, 14);
        assertEquals("A12-D006", WavesJFrame.snProbeLabel.getText());
        WavesTest.clickCell(0, 15);
        assertEquals("012\u00B030.5678'E", WavesJFrame.longLabel.getText());
        assertTrue(WavesJFrame.dateLabel.getText().endsWith(" UTC"));
    }

    @Test
    public void instrumentMenuItemsAnswerFromTheMeter() {
        connect();
        int mark = Ui.mark();
        Ui.click("Instrument", "Test probe");
        // The probe first reports a nonzero offset; after Zero probe, the next test reports 0.000.
        Ui.waitLog(mark, "Probe test: probe 12D SN 8965 offset 0.050 zero needed");
        Ui.click("Instrument", "Zero probe");
        Ui.waitLog(mark, "Probe zeroed");
        Ui.click("Instrument", "Test probe");
        Ui.waitLog(mark, "offset 0.000 ok");
        Ui.click("Instrument", "Read clock");
        // The instrument clock must match the PC date in WavesJFrame.df format, so the check needs
        // both clocks to agree to the shown precision.
        Ui.waitLog(mark, "Instrument clock: " + WavesJFrame.df.format(new Date()));
        Ui.click("Instrument", "Test instrument");
        Ui.waitLog(mark, "Instrument test: battery 97%");
        Ui.click("Instrument", "Calibrate probe");
        Ui.waitLog(mark, "Probe calibrated, calibration date " + WavesJFrame.df.format(new Date()));
        Ui.click("Instrument", "GPS position");
        assertTrue(WavesJFrame.gpsShowDialog.isVisible());
        assertEquals("45\u00B030.1234'N", WavesJFrame.latLabel.getText());
    }

    @Test
    public void failuresNameTheirCause() throws Exception {
        int mark = Ui.mark();
        Ui.click("Instrument", "Test probe");
        // Before connecting, a menu command fails with Not connected without reaching the port.
        Ui.waitLog(mark, "Test probe failed: Not connected");
        connect();
        Ui.click("Monitoring", "Stop");
        Ui.waitLog(mark, "Stop monitoring failed: monitoring not started");
        // the meter stops answering mid-run: the link is given up
        Ui.click(f.runToggleButton);
        // Only the device's java process is killed and socat is kept, so the port stays open but
        // nothing answers. The program must report a lost link and enable Connect again.
        device.stop(true);
        Ui.waitLog(mark, "Connection to the instrument lost: No answer from the instrument");
        assertFalse(linked());
        assertTrue(f.connectItem.isEnabled());
        device.stop(false);
        // The static device is replaced, so any later test has a meter and the @AfterClass hook
        // stops a live process.
        device = new Ui.Device("--gps", "4530.1234,N", "01230.5678,E");
    }
}
