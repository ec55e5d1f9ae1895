package waves;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: pauses, rounding, units, the probe table and GPS text formats.
 */
public class Const {
    /**
     * Probe table keyed by the 3-character name: type, frequency range, reading unit and the
     * decimals the readings are shown with.
     */
    private static final String[][] PROBES = {
            {"12D", "E-field", "5Hz - 400kHz", "V/m", "2"},
            {"12E", "H-field", "5Hz - 400kHz", "\u00B5T", "3"},
            {"10H", "RF E-field", "100kHz - 6GHz", "V/m", "2"},
            {"33H", "RF E-field", "100MHz - 40GHz", "V/m", "2"},
            {"01J", "Radar", "1GHz - 40GHz", "W/m2", "3"}
    };
    private static final String[] UNKNOWN = {"", "Unknown", "n/a", "V/m", "2"};
    /**
     * Monitoring units of magnetic probes, chosen by WavesJFrame.unitMon.
     */
    static final String[] MAG_UNITS = {"\u00B5T", "mG", "A/m"};

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static float round1(float v) {
        return Math.round(v * 10f) / 10f;
    }

    public static float round2(float v) {
        return Math.round(v * 100f) / 100f;
    }

    /**
     * Celsius to the unit chosen by WavesJFrame.unit4T (1 = Fahrenheit).
     */
    public static float toDisplayTemperature(float celsius) {
        return WavesJFrame.unit4T == 1 ? celsius * 9f / 5f + 32f : celsius;
    }

    public static String padToThree(String s) {
        while (s.length() < 3)
            s = "0" + s;
        return s;
    }

    /**
     * "4530.1234,N" gives 45°30.1234'N; the degrees are the digits before the two of the minutes.
     */
    public static String formatGpsCoord(String coord) {
        int comma = coord.indexOf(',');
        int dot = coord.indexOf('.');
        return coord.substring(0, dot - 2) + "\u00B0" + coord.substring(dot - 2, comma) + "'" + coord.substring(comma + 1);
    }

    /**
     * GPS date "ddMMyy" and time "HHmmss" read in the default zone, plus addMillis.
     */
    public static Date parseGpsDateTime(String gpsDate, String gpsTime, long addMillis) {
        long t = 0;
        try {
            t = new SimpleDateFormat("ddMMyyHHmmss").parse(gpsDate + gpsTime).getTime();
        } catch (ParseException e) {
            WavesJFrame.log("Bad GPS date " + gpsDate + " " + gpsTime);
        }
        return new Date(t + addMillis);
    }

    /**
     * The 3-character probe name: bits 4-11 of the part number in hex, then a letter A-P from the
     * low nibble, padded to three. For example, 0x0123 gives "12D". 0x8019 is named "01J".
     */
    static String probeName(int pN) {
        if (pN == 0x8019)
            return "01J";
        return padToThree(Integer.toHexString((pN >> 4) & 0x00ff) + (char) (65 + (pN & 0x000f)));
    }

    private static String[] probe(String name) {
        for (String[] p : PROBES)
            if (p[0].equals(name))
                return p;
        return UNKNOWN;
    }

    public static String probeType(String name) {
        return probe(name)[1];
    }

    public static String frequencyRange(String name) {
        return probe(name)[2];
    }

    static String probeUnit(String name) {
        return probe(name)[3];
    }

    static boolean magnetic(int pN) {
        return probeUnit(probeName(pN)).equals(MAG_UNITS[0]);
    }

    /**
     * Unit of the monitoring readings of probe pN, in the unit chosen for magnetic probes.
     */
    public static String monitUnitLabel(int pN) {
        return magnetic(pN) ? MAG_UNITS[WavesJFrame.unitMon] : probeUnit(probeName(pN));
    }

    /**
     * A µT reading of a magnetic probe in the chosen unit: mG = µT x 10, A/m = µT / 1.2566.
     */
    public static double convertMonValue(float v, int pN) {
        if (!magnetic(pN) || WavesJFrame.unitMon == 0)
            return v;
        return WavesJFrame.unitMon == 1 ? v * 10.0 : v / 1.2566;
    }

    public static String roundS(float v, int pN) {
        return String.format(Locale.ROOT, "%." + probe(probeName(pN))[4] + "f", v);
    }
}
