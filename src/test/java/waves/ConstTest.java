/*
 * Checks the static helpers of Const against fixed inputs: rounding, the Celsius-to-Fahrenheit
 * display, zero padding of probe numbers, GPS text and date parsing, the probe table lookups, and
 * the monitoring-unit labels and conversions. Several results depend on the static
 * WavesJFrame.unit4T and unitMon selectors. The tests set these directly, and the @After hook puts
 * both back to 0.
 */
package waves;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Test;

/**
 * Const: rounding, temperature and monitoring units, text formats and the probe table.
 */
public class ConstTest {
    /**
     * Runs after every test, so a test that switched to Fahrenheit or another monitoring unit
     * leaves the next one in the default units.
     */
    @After
    public void resetUnits() {
        WavesJFrame.unit4T = 0;
        WavesJFrame.unitMon = 0;
    }

    @Test
    public void roundsAndConvertsTemperatures() {
        assertEquals(23.5f, Const.round1(23.46f), 0f);
        assertEquals(1.24f, Const.round2(1.236f), 0f);
        assertEquals(23.5f, Const.toDisplayTemperature(23.5f), 0f);
        WavesJFrame.unit4T = 1;
        // 23.5 °C × 1.8 + 32 = 74.3 °F; the delta allows for float error.
        assertEquals(74.3f, Const.toDisplayTemperature(23.5f), 1e-4f);
    }

    @Test
    public void formatsProbeNumbersAndGpsText() throws Exception {
        assertEquals("006", Const.padToThree("6"));
        assertEquals("05D", Const.padToThree("5D"));
        assertEquals("12D", Const.padToThree("12D"));
        assertEquals("45\u00B030.1234'N", Const.formatGpsCoord("4530.1234,N"));
        assertEquals("012\u00B030.5678'E", Const.formatGpsCoord("01230.5678,E"));
        // The expected instant is one second past the given 12:34:56, which matches the 1000
        // passed as the last argument.
        assertEquals(new SimpleDateFormat("dd/MM/yy HH:mm:ss").parse("18/12/26 12:34:57"),
                Const.parseGpsDateTime("181226", "123456", 1000));
    }

    @Test
    public void probeTableIsKeyedByTheNameBuiltFromThePartNumber() {
        assertEquals("12D", Const.probeName(0x0123));
        assertEquals("10H", Const.probeName(0x4107));
        assertEquals("01J", Const.probeName(0x8019));
        assertEquals("H-field", Const.probeType("12E"));
        assertEquals("100MHz - 40GHz", Const.frequencyRange("33H"));
        assertEquals("Radar", Const.probeType("01J"));
        // A name missing from the table gives "Unknown" as its type and "n/a" as its range, not an
        // exception.
        assertEquals("Unknown", Const.probeType("99Z"));
        assertEquals("n/a", Const.frequencyRange("99Z"));
        // The unit label is chosen from the part number: 0x8019, named 01J and typed Radar above,
        // reads in W/m2.
        assertEquals("W/m2", Const.monitUnitLabel(0x8019));
        assertEquals("V/m", Const.monitUnitLabel(0x0123));
    }

    @Test
    public void magneticReadingsAreShownInTheChosenMonitoringUnit() {
        assertEquals("\u00B5T", Const.monitUnitLabel(0x0124));
        // With unitMon 0 a magnetic reading stays in µT, so 5 comes back as 5.
        assertEquals(5.0, Const.convertMonValue(5f, 0x0124), 1e-6);
        WavesJFrame.unitMon = 1;
        assertEquals("mG", Const.monitUnitLabel(0x0124));
        // 1 µT equals 10 mG, so 5 µT becomes 50.
        assertEquals(50.0, Const.convertMonValue(5f, 0x0124), 1e-6);
        // The E-field part 0x0123 ignores the magnetic unit choice and keeps its value.
        assertEquals(5.0, Const.convertMonValue(5f, 0x0123), 1e-6);
        WavesJFrame.unitMon = 2;
        assertEquals("A/m", Const.monitUnitLabel(0x0124));
        // A/m is µT divided by µ0 ≈ 1.2566 µT·m/A, so 5 µT is about 3.979 A/m.
        assertEquals(5 / 1.2566, Const.convertMonValue(5f, 0x0124), 1e-6);
        // roundS keeps two decimals for the V/m part and three for the magnetic one.
        assertEquals("1.23", Const.roundS(1.23456f, 0x0123));
        assertEquals("1.235", Const.roundS(1.23456f, 0x0124));
    }
}
