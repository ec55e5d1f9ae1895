/*
 * Checks SnapshotTableModel and MonitoringTableModel without a window, by filling the static
 * WavesJFrame.snapShot, monitDat and monitSpinner that the models read. shot and record build
 * readings from fixed values, so each cell can be traced to its input. The tests read cells,
 * column names and the static extremes that MonitoringTableModel computes while it builds its
 * rows.
 */
package waves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.junit.Test;

/**
 * The snapshot and monitoring table models on readings and records built here.
 */
public class TableModelTest {
    /** 18/12/26 12:00:00 in the UTC fields, as the instrument stamps its local time. */
    static final Date NOON = new Date(1797595200000L);

    static ShotDat shot(int pN, int index, int span, int refLev, boolean gps) {
        // The part number, index, span, reference level and GPS flags vary per call; the field,
        // index, temperature and clock values are fixed.
        ShotDat s = new ShotDat();
        s.ProbePN = pN;
        s.Index = index;
        s.Span = span;
        s.RefLev = refLev;
        s.FlagGps = gps;
        s.GpsLocked = gps;
        s.FlagFilter = true;
        s.RTC_Counter = NOON;
        s.Ex = 3;
        s.Ey = 4;
        s.Wp10 = 1.236f;
        s.Ib50 = 0.5f;
        s.Temper = 23.5f;
        return s;
    }

    @Test
    public void snapshotRowsFollowTheProbeKind() {
        ShotDat e = shot(0x0123, 0, 6, 5, true);
        e.tempCF = 1;
        // Three rows: an E-field part stored in °F, a DC part and a radar part.
        WavesJFrame.snapShot = new ShotDat[] {e, shot(0x4107, 2, 0, 1, false), shot(0x8019, 2, 2, 1, true)};
        SnapshotTableModel m = new SnapshotTableModel();
        // The temperature header follows the first row's tempCF, while the program unit stays °C.
        assertEquals("T(\u00B0F)", m.getColumnName(12));
        assertEquals("\u00B0C", WavesJFrame.unitT);
        assertEquals(0, WavesJFrame.unit4T);
        Object[] row = new Object[16];
        for (int c = 0; c < 16; c++)
            row[c] = m.getValueAt(0, c);
        assertEquals("18/12/26, 12:00:00", row[1]);
        // Ex 3 and Ey 4 give 5.0, the root of 3² + 4². 1.236 rounds to 1.24, and 23.5 °C shows as
        // 74.3 °F because of tempCF.
        assertEquals(5.0f, row[5]);
        assertEquals(-1.0f, row[7]);
        assertEquals(1.24f, row[9]);
        assertEquals("20kHz", row[10]);
        assertEquals("loc", row[11]);
        assertEquals(74.3f, row[12]);
        assertEquals("50Hz", row[13]);
        assertEquals("12D", row[14]);
        // Only some cells are editable: the GPS cell 15 when GPS is on, and the probe cell 14 on
        // the radar row.
        assertTrue(m.isCellEditable(0, 15));
        // a DC probe: no index nor level, the filter is DC
        assertEquals(-1.0f, m.getValueAt(1, 9));
        assertEquals("400kHz", m.getValueAt(1, 10));
        assertEquals("n/a", m.getValueAt(1, 11));
        assertEquals("DC  ", m.getValueAt(1, 13));
        assertEquals("Off", m.getValueAt(1, 15));
        assertFalse(m.isCellEditable(1, 15));
        // the radar probe has bit 15 set: no span
        assertEquals("ER8597", m.getValueAt(2, 14));
        assertEquals("n/a", m.getValueAt(2, 10));
        assertTrue(m.isCellEditable(2, 14));
    }

    static AcquDat record(int pN, int keybStop) {
        AcquDat d = new AcquDat();
        d.nSample = 3;
        d.pN = pN;
        d.keybStop = keybStop;
        d.tSample = 30;
        d.acquDate = NOON;
        d.x = new float[] {1, 2, 3};
        d.y = new float[] {2, 2, 2};
        d.z = new float[] {3, 3, 3};
        d.iso = new float[] {4, 5, 6};
        d.rms = new float[] {-1, 3.2f, 2.5f};
        d.t = new float[] {20, 21, 22};
        d.idx = new float[] {0.123f, 0.2f, 0.3f};
        WavesJFrame.monitDat = new AcquDat[] {d};
        // The spinner selects record 1, the only one, and the model shows that record.
        WavesJFrame.monitSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
        return d;
    }

    @Test
    public void monitoringRowsKeepMissingAveragesOutOfTheirRange() {
        // keybStop 0x8000 is expected to label the temperature column in °F, while unitT stays °C.
        record(0x0123, 0x8000);
        MonitoringTableModel m = new MonitoringTableModel("WP");
        assertEquals(9, m.getColumnCount());
        assertEquals("X (V/m)", m.getColumnName(2));
        assertEquals("Temp (\u00B0F)", m.getColumnName(7));
        assertEquals("WP", m.getColumnName(8));
        assertEquals("\u00B0C", WavesJFrame.unitT);
        // Row 1 is 30 s after the start date because tSample is 30.
        assertEquals("18/12/26, 12:00:30", m.getValueAt(1, 1));
        assertEquals(-1.0f, m.getValueAt(0, 6));
        // The -1 in rms is shown as it is but kept out of the extremes, so the minimum is 2.5 and
        // the maximum 3.2.
        assertEquals(2.5f, MonitoringTableModel.minAvg, 0f);
        assertEquals(3.2f, MonitoringTableModel.maxAvg, 0f);
        // 20 °C × 1.8 + 32 = 68 °F. The index 0.123 shows as 0.12.
        assertEquals(68f, (Float) m.getValueAt(0, 7), 1e-4f);
        assertEquals(0.12f, m.getValueAt(0, 8));
    }

    @Test
    public void radarAndMagneticRecordsGetTheirColumnsAndUnits() {
        record(0x8019, 0);
        MonitoringTableModel m = new MonitoringTableModel("radar");
        // A radar record gets 5 columns, a Max column in W/m2 and temperature in °C, since its
        // keybStop is 0.
        assertEquals(5, m.getColumnCount());
        assertEquals("Max (W/m2)", m.getColumnName(2));
        assertEquals("Temp (\u00B0C)", m.getColumnName(4));
        assertEquals(MonitoringTableModel.data[2][2], MonitoringTableModel.data[2][5]);
        record(0x0124, 0);
        // unitMon is 1 only while the model is built, so its headers and maxIso are in mG: the
        // largest iso, 6 µT, becomes 60.
        WavesJFrame.unitMon = 1;
        m = new MonitoringTableModel("");
        WavesJFrame.unitMon = 0;
        assertEquals(8, m.getColumnCount());
        assertEquals("Iso (mG)", m.getColumnName(5));
        assertEquals(60f, MonitoringTableModel.maxIso, 1e-4f);
    }
}
