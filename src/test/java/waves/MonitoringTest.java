/*
 * Checks the monitoring features on records logged by the device process started with a magnetic
 * probe: logging, download, table and plot, zoom, units, save and open, export and print. The
 * @BeforeClass hook logs two short runs, the first in °C and the second in °F, downloads them once
 * and keeps them in the static records. Before each test, unitMon goes back to µT and those
 * records are shown again through showRecords, as a download would show them. Plots are checked by
 * painting the panel into an image and counting the pixels of a given colour.
 */
package waves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Monitoring, on records that a magnetic probe at the meter's stand-in logged.
 */
public class MonitoringTest {
    static WavesJFrame f;
    static Ui.Device device;
    static AcquDat[] records;

    @BeforeClass
    public static void start() throws Exception {
        f = Ui.start();
        device = new Ui.Device("--probe", "124");
        // A 1 s sampling interval lets each 3.5 s run log several samples.
        WavesJFrame.interval = 1;
        Ui.click("Instrument", "Connect");
        // Two runs give two records, the second logged with unit4T 1; unit4T is then reset so only
        // that record carries Fahrenheit.
        for (int unit = 0; unit < 2; unit++) {
            WavesJFrame.unit4T = (byte) unit;
            Ui.click("Monitoring", "Start");
            Const.sleep(3500);
            Ui.click("Monitoring", "Stop");
        }
        WavesJFrame.unit4T = 0;
        Ui.click("Monitoring", "Download");
        records = WavesJFrame.monitDat;
    }

    @AfterClass
    public static void stop() throws Exception {
        device.stop(false);
    }

    @Before
    public void show() {
        WavesJFrame.unitMon = 0;
        showRecords(records);
    }

    /** Shows these records as a download does. */
    static void showRecords(final AcquDat... list) {
        // monitDat and the view are rebuilt together on the event thread, the way a download
        // leaves them.
        Ui.edt(new Runnable() {
            public void run() {
                WavesJFrame.monitDat = list;
                WavesJFrame.showMonitoring();
            }
        });
    }

    static int count(BufferedImage image, Color c) {
        // Counts only pixels whose RGB matches the colour exactly.
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (image.getRGB(x, y) == c.getRGB())
                    n++;
        return n;
    }

    static BufferedImage painted() {
        // The pause lets pending layout and repaint events settle, so the panel has its final size
        // before it is painted into an image of that size.
        Const.sleep(300);
        final BufferedImage image = new BufferedImage(WavesJFrame.monitPlotPanel.getWidth(),
                WavesJFrame.monitPlotPanel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Ui.edt(new Runnable() {
            public void run() {
                WavesJFrame.monitPlotPanel.paint(image.getGraphics());
            }
        });
        return image;
    }

    @Test
    public void recordsAreLoggedDownloadedAndClearedAfterAConfirm() {
        assertEquals(2, records.length);
        // Each 3.5 s run at 1 s gives at least 3 samples. The second record, logged in °F, is
        // expected to carry keybStop 0x8000.
        assertTrue(records[0].nSample >= 3);
        assertEquals(1, records[0].tSample);
        assertEquals(0x8000, records[1].keybStop);
        assertEquals(2, WavesJFrame.tabs.getSelectedIndex());
        assertEquals(records[0].nSample, WavesJFrame.monitDataTable.getRowCount());
        // Column 6 of the first row holds -1, the mark of a missing average.
        assertEquals(-1.0f, WavesJFrame.monitDataTable.getValueAt(0, 6));
        assertEquals("Ib", WavesJFrame.idxPlotCheckBox.getText());
        int mark = Ui.mark();
        // Answering No to the confirm keeps the memory, as the download of both records right
        // after it shows.
        Ui.answer = JOptionPane.NO_OPTION;
        Ui.click("Monitoring", "Clear memory");
        Ui.answer = JOptionPane.YES_OPTION;
        Ui.click("Download");
        Ui.waitLog(mark, "2 monitoring records downloaded");
        // With Yes the memory is cleared, so the last download finds nothing; the static records
        // stay loaded for the other tests.
        Ui.click("Monitoring", "Clear memory");
        Ui.waitLog(mark, "Monitoring memory cleared");
        Ui.click("Monitoring", "Download");
        Ui.waitLog(mark, "No monitoring records are stored in the instrument");
    }

    @Test
    public void spinnerAndArrowsShowTheChosenRecordAndItsBoxes() {
        // ▶ steps the spinner to the second record, the one logged in °F.
        Ui.click("\u25B6");
        assertEquals(2, WavesJFrame.monitSpinner.getValue());
        assertEquals("Temp (\u00B0F)", WavesJFrame.monitDataTable.getColumnName(7));
        Ui.click("\u25C0");
        assertEquals(records[0].nSample, WavesJFrame.monitDataTable.getRowCount());
        AcquDat radar = new AcquDat();
        radar.pN = 0x8019;
        radar.nSample = records[0].nSample;
        // Every curve shares the first record's iso array, since only the column layout matters
        // here.
        radar.x = radar.y = radar.z = radar.iso = radar.rms = radar.t = radar.idx = records[0].iso;
        showRecords(records[0], radar);
        Ui.click("\u25B6");
        // A radar record has 5 columns, relabels the iso box Max and disables the Z and index
        // boxes.
        assertEquals(5, WavesJFrame.monitDataTable.getColumnCount());
        assertEquals("Max", WavesJFrame.isoPlotCheckBox.getText());
        assertFalse(WavesJFrame.zPlotCheckBox.isEnabled() || WavesJFrame.idxPlotCheckBox.isEnabled());
        // Painting checks that a radar record draws without an exception.
        painted();
    }

    @Test
    public void curveBoxesScaleAndRefreshRedraw() {
        int red = count(painted(), Color.RED);
        Ui.click(WavesJFrame.tPlotCheckBox);
        // Turning on the temperature curve adds red pixels, the colour the temperature line is
        // drawn in.
        assertTrue(count(painted(), Color.RED) > red);
        BufferedImage linear = painted();
        Ui.click(WavesJFrame.logScaleRadioButton);
        // The log scale moves the light-gray grid lines, so their pixel count changes.
        assertTrue(count(painted(), Color.LIGHT_GRAY) != count(linear, Color.LIGHT_GRAY));
        Ui.click(WavesJFrame.linScaleRadioButton);
        // unitMon is set directly; Refresh rebuilds the table, so its headers follow the A/m unit.
        WavesJFrame.unitMon = 2;
        Ui.click("View", "Refresh");
        assertEquals("X (A/m)", WavesJFrame.monitDataTable.getColumnName(2));
    }

    @Test
    public void temperaturesBelowZeroLieOnTheirAxis() {
        AcquDat cold = new AcquDat();
        // Only t is filled, with -2 throughout, over 20 samples, giving a flat temperature line
        // below zero.
        Arrays.fill(cold.t, -2f);
        cold.nSample = 20;
        cold.pN = records[0].pN;
        showRecords(cold);
        // The T box state is saved and restored, so the test leaves the box as it found it.
        boolean shown = WavesJFrame.tPlotCheckBox.isSelected();
        if (!shown)
            Ui.click(WavesJFrame.tPlotCheckBox);
        BufferedImage image = painted();
        if (!shown)
            Ui.click(WavesJFrame.tPlotCheckBox);
        // The row with the most red pixels is taken as the flat temperature line.
        int row = 0, most = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            int n = count(image.getSubimage(0, y, image.getWidth(), 1), Color.RED);
            if (n > most) {
                most = n;
                row = y;
            }
        }
        // The axis runs from -3 to 0 degrees, so -2 lies a third of the way up the plot.
        assertEquals(12 + Math.round((image.getHeight() - 40) * 2 / 3f), row, 1);
    }

    @Test
    public void zoomResetAndTableSelectionDriveThePlot() {
        int width = WavesJFrame.monitPlotPanel.getPreferredSize().width;
        // Zoom - narrows the panel's preferred width, and Zoom + widens it again.
        Ui.click("Zoom -");
        int smaller = WavesJFrame.monitPlotPanel.getPreferredSize().width;
        assertTrue(smaller < width);
        Ui.click("Zoom +");
        assertTrue(WavesJFrame.monitPlotPanel.getPreferredSize().width > smaller);
        MonitPlotPanel plot = WavesJFrame.monitPlotPanel;
        // Reset builds a new plot panel at the starting width.
        Ui.click("Reset");
        assertNotSame(plot, WavesJFrame.monitPlotPanel);
        assertEquals(width, WavesJFrame.monitPlotPanel.getPreferredSize().width);
        // Blue is drawn only for rows selected in the table, so none appears until two rows are
        // selected.
        assertEquals(0, count(painted(), Color.BLUE));
        Ui.edt(new Runnable() {
            public void run() {
                WavesJFrame.monitDataTable.setRowSelectionInterval(0, 1);
            }
        });
        assertTrue(count(painted(), Color.BLUE) > 0);
    }

    @Test
    public void zoomInFromTheWholeRecordShowsItsMiddle() {
        AcquDat large = new AcquDat();
        // 65536 zero samples make the plot wider than the viewport, so zooming must choose where
        // to scroll.
        large.nSample = 65536;
        large.pN = records[0].pN;
        showRecords(large);
        painted();
        Ui.click("Zoom +");
        painted();
        Rectangle view = WavesJFrame.plotScrollPane.getViewport().getViewRect();
        int middle = WavesJFrame.monitPlotPanel.getWidth() / 2;
        // The viewport must straddle the horizontal middle of the zoomed panel; if it does not,
        // the message gives its position and width.
        assertTrue(view.x + " " + view.width, view.x < middle && middle < view.x + view.width);
    }

    @Test
    public void unitButtonCyclesTheMagneticUnits() {
        // Each click moves to the next unit: µT, mG, A/m, then back to µT. X values scale by 10 in
        // mG.
        Ui.click(WavesJFrame.unitMonButton);
        assertEquals("mG", WavesJFrame.unitMonButton.getText());
        assertEquals("X (mG)", WavesJFrame.monitDataTable.getColumnName(2));
        assertEquals(records[0].x[0] * 10, (Float) WavesJFrame.monitDataTable.getValueAt(0, 2), 1e-3f);
        Ui.click(WavesJFrame.unitMonButton);
        Ui.click(WavesJFrame.unitMonButton);
        assertEquals("\u00B5T", WavesJFrame.unitMonButton.getText());
    }

    @Test
    public void savedRecordsOpenAgainAndCloseDropsThem() throws Exception {
        // The dialog-closing thread hands this file to both the Save and the Open chooser.
        Ui.file = File.createTempFile("monitoring", ".wav");
        Ui.click("File", "Save\u2026");
        Ui.click("Monitoring", "Close");
        // Close drops the records, empties the table and removes the plot from the scroll pane.
        assertNull(WavesJFrame.monitDat);
        assertEquals(0, WavesJFrame.monitDataTable.getRowCount());
        assertNull(WavesJFrame.plotScrollPane.getViewport().getView());
        Ui.click("File", "Open\u2026");
        assertEquals(2, WavesJFrame.monitDat.length);
        // The reopened second record keeps its temperatures, checked here on the first sample.
        assertEquals(records[1].t[0], WavesJFrame.monitDat[1].t[0], 0f);
        assertEquals(records[0].nSample, WavesJFrame.monitDataTable.getRowCount());
    }

    @Test
    public void exportWritesThePlotOnWhiteAndPrintOpensThePrintDialog() throws Exception {
        painted();
        Ui.file = File.createTempFile("plot", ".png");
        Ui.click("File", "Export image\u2026");
        BufferedImage image = ImageIO.read(Ui.file);
        // The exported image has a white corner and some dark green plot pixels.
        assertEquals(Color.WHITE.getRGB(), image.getRGB(1, 1));
        assertTrue(count(image, Color.GREEN.darker()) > 0);
        // A null file makes any chooser cancel. The print dialog, once closed, raises the count of
        // closed dialogs.
        Ui.file = null;
        int dialogs = Ui.closed.size();
        Ui.click("File", "Print\u2026");
        assertTrue(Ui.closed.size() > dialogs);
    }
}
