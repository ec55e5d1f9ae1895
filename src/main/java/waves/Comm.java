package waves;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Serial link to the meter, 115200 8N1. The PC sends one command line and the instrument answers
 * "OK [values]" or "ERR text"; a bulk answer is followed by its lines. Every call is static
 * synchronized, so the acquisition thread and the menus never interleave on the line. A call that
 * fails returns false or null, leaves the cause in lastError and writes it to the log.
 */
public class Comm {
    static final int TIMEOUT = 2000;
    private static SerialPort port;
    /**
     * Status word of the last STC answer: bit 0 record under way, bit 2 flow block ready.
     */
    static int statusFlags;
    /**
     * X, Y, Z samples of the last record or flow block transferred, sampleLen of them.
     */
    static float[][] samples = new float[3][1024];
    static int sampleLen;
    static String lastError = "";
    private static byte[] buf = new byte[4096];
    private static int bufPos, bufLen;

    static synchronized boolean open(String name) {
        close();
        try {
            port = SerialPort.getCommPort(name);
        } catch (RuntimeException e) {
            return fail("No port " + name);
        }
        port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, TIMEOUT, 0);
        if (!port.openPort()) {
            port = null;
            return fail("Cannot open port " + name);
        }
        bufPos = bufLen = 0;
        WavesJFrame.log("Port " + name + " open");
        return true;
    }

    static synchronized void close() {
        if (port != null) {
            port.closePort();
            port = null;
            WavesJFrame.log("Port closed");
        }
    }

    private static boolean fail(String why) {
        lastError = why;
        WavesJFrame.log("Error: " + why);
        return false;
    }

    /**
     * One answer line, or null when none comes within the timeout or the link is gone.
     */
    static synchronized String readLine() {
        if (port == null) {
            fail("Not connected");
            return null;
        }
        StringBuilder line = new StringBuilder();
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            if (bufPos == bufLen) {
                int n = port.readBytes(buf, buf.length);
                if (n <= 0) {
                    if (n < 0 || System.currentTimeMillis() >= deadline) {
                        fail("No answer from the instrument");
                        return null;
                    }
                    continue;
                }
                bufPos = 0;
                bufLen = n;
            }
            char c = (char) buf[bufPos++];
            if (c == '\n')
                return line.toString().trim();
            line.append(c);
        }
    }

    /**
     * Sends one command line; returns the values after OK ("" when none), or null.
     */
    static synchronized String command(String cmd) {
        if (port == null) {
            fail("Not connected");
            return null;
        }
        // An answer that came after its timeout is dropped, so it is not taken for this one.
        bufPos = bufLen = 0;
        port.flushIOBuffers();
        byte[] b = (cmd + "\n").getBytes(StandardCharsets.US_ASCII);
        if (port.writeBytes(b, b.length) != b.length) {
            fail("No answer from the instrument");
            return null;
        }
        String answer;
        // Lines left over from an earlier answer are passed over.
        do {
            answer = readLine();
            if (answer == null)
                return null;
        } while (!answer.startsWith("OK") && !answer.startsWith("ERR"));
        if (answer.startsWith("ERR")) {
            fail(answer.substring(3).trim());
            return null;
        }
        return answer.substring(2).trim();
    }

    /**
     * STC register access. Reading register 7 after a write of 1 or 2 brings the record or the
     * next flow block into samples.
     */
    static synchronized boolean sercom(boolean write, int reg, int val) {
        String answer = command("STC " + (write ? 1 : 0) + " " + reg + " " + val);
        if (answer == null)
            return false;
        String[] v = answer.split(" ");
        statusFlags = Integer.parseInt(v[0]);
        if (v.length > 1) {
            sampleLen = Integer.parseInt(v[1]);
            for (int i = 0; i < sampleLen; i++) {
                String line = readLine();
                if (line == null)
                    return false;
                String[] s = line.split(" ");
                for (int k = 0; k < 3; k++)
                    samples[k][i] = Float.parseFloat(s[k]);
            }
        }
        return true;
    }

    static synchronized boolean setMode(int span, byte reflev) {
        return command("MODE " + span + " " + reflev) != null;
    }

    static synchronized boolean setTriggerLevel(int level) {
        return command("TRIG " + level) != null;
    }

    /**
     * Reads the current reading into WavesJFrame.oneShot.
     */
    static synchronized boolean getShot() {
        String answer = command("SHOT");
        if (answer == null)
            return false;
        fill(WavesJFrame.oneShot, answer);
        return true;
    }

    /**
     * Sets the public fields of o from a line of Name=value pairs; dates are epoch milliseconds.
     */
    static void fill(Object o, String line) {
        for (String pair : line.split(" ")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String v = pair.substring(eq + 1);
            try {
                Field f = o.getClass().getField(pair.substring(0, eq));
                Class<?> t = f.getType();
                if (t == int.class)
                    f.setInt(o, Integer.parseInt(v));
                else if (t == float.class)
                    f.setFloat(o, Float.parseFloat(v));
                else if (t == boolean.class)
                    f.setBoolean(o, Boolean.parseBoolean(v));
                else if (t == Date.class)
                    f.set(o, new Date(Long.parseLong(v)));
                else if (t == String.class)
                    f.set(o, v);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                WavesJFrame.log("Unknown field " + pair);
            }
        }
    }
}
