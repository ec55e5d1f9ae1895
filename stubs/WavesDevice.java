/*
 * Stand-in for the hand-held field meter; it is not the instrument's firmware. It answers the
 * serial protocol of the Waves client on one end of a pseudo-terminal pair made by socat (see
 * stubs/device.sh) and computes every answer from a simulated probe in a 50 Hz field with its 3rd
 * and 5th harmonics and noise.
 *
 * Run: java stubs/WavesDevice.java PORT [--probe HEX] [--gps LAT LONG]
 * Console, standing in for the meter's keys: "snap" stores a snapshot of the current reading,
 * "trig" fires the external trigger.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class WavesDevice {
    static final int RECORD = 1024, BLOCK = 16;
    /** Sample interval in µs for span bits 0-3: 400kHz, 1kHz, 20kHz, 1kHz. */
    static final int[] SAMPLE_US = {1, 400, 20, 400};
    static final double[] AMPLITUDE = {8, 5, 3};
    static final long DAY = 86400000L;

    final long started = System.currentTimeMillis();
    final Random random = new Random();
    int probePN = 0x0123, probeSN = 0x2305;
    boolean gps;
    String lat = "0000.0000,N", lon = "00000.0000,E";
    int span, reflev, trigMode, trigLevel;
    /** Offset of the probe's axes, removed by ZERO. */
    double offset = 0.05;
    long prodDate, calDate;

    boolean recording, recordDone, extFired;
    double recordStart;
    int blocksSent;
    final float[][] record = new float[3][RECORD];

    final List<String> snapshots = new ArrayList<String>();
    final List<Monitor> monitors = new ArrayList<Monitor>();
    Monitor logging;

    /** One monitoring record: its header and a line "x y z iso rms t idx" per interval. */
    class Monitor {
        String header;
        int seconds;
        final List<String> samples = new ArrayList<String>();
        final List<Double> iso = new ArrayList<Double>();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/WavesDevice.java PORT [--probe HEX] [--gps LAT LONG]");
            System.exit(2);
        }
        WavesDevice device = new WavesDevice();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--probe"))
                device.probePN = Integer.parseInt(args[++i], 16);
            else if (args[i].equals("--gps")) {
                device.gps = true;
                device.lat = args[++i];
                device.lon = args[++i];
            }
        }
        device.prodDate = device.clock() - 400 * DAY;
        device.calDate = device.clock() - 30 * DAY;
        device.startConsole();
        device.startLogger();
        device.serve(args[0]);
    }

    /** The instrument's clock: local time held in the UTC fields. */
    long clock() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }

    double seconds() {
        return System.nanoTime() / 1e9;
    }

    double dt() {
        return SAMPLE_US[span & 3] * 1e-6;
    }

    /** µT for the magnetic 12E, W/m2 for the radar probe, V/m otherwise. */
    double scale() {
        return probePN == 0x0124 ? 0.1 : probePN == 0x8019 ? 0.01 : 1;
    }

    /** One axis of the field at time t (s); the filter (span bit 2) drops the 50 Hz part. */
    double field(int axis, double t) {
        double w = 2 * Math.PI * 50 * t + axis * 0.7;
        double v = 0.25 * Math.sin(3 * w) + 0.1 * Math.sin(5 * w);
        if ((span & 4) == 0)
            v += Math.sin(w);
        return AMPLITUDE[axis] * scale() * (v + 0.02 * random.nextGaussian()) + offset;
    }

    /** RMS of each axis over one 50 Hz period ending now, then the ISO RMS and ISO peak. */
    double[] reading() {
        double[] r = new double[5];
        double t0 = seconds();
        for (int i = 0; i < 400; i++) {
            double iso = 0;
            for (int k = 0; k < 3; k++) {
                double v = field(k, t0 + i * 0.00005);
                r[k] += v * v;
                iso += v * v;
            }
            r[3] += iso;
            r[4] = Math.max(r[4], Math.sqrt(iso));
        }
        for (int k = 0; k < 4; k++)
            r[k] = Math.sqrt(r[k] / 400);
        return r;
    }

    float temperature() {
        return (float) (23.5 + 0.4 * Math.sin((System.currentTimeMillis() - started) / 60000.0));
    }

    int battery() {
        return (int) Math.max(0, 97 - (System.currentTimeMillis() - started) / 120000);
    }

    /** Index of the special quantity: 0 weighted peak (WP), 2 Ib for the magnetic probe, 4 none. */
    int index() {
        return probePN == 0x0124 ? 2 : probePN == 0x0123 ? 0 : 4;
    }

    String name() {
        if (probePN == 0x8019)
            return "ER8597";
        String name = Integer.toHexString((probePN >> 4) & 0xff) + (char) (65 + (probePN & 15));
        while (name.length() < 3)
            name = "0" + name;
        return name;
    }

    String gpsFields() {
        SimpleDateFormat utc = new SimpleDateFormat("ddMMyy HHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String[] now = utc.format(new Date()).split(" ");
        return " GpsLAT=" + lat + " GpsLONG=" + lon + " GpsDATE=" + now[0] + " GpsTIME=" + now[1] + " GpsDate=" + clock();
    }

    /** The current reading as a line of Name=value pairs. */
    synchronized String shot() {
        double[] r = reading();
        return String.format(Locale.ROOT, "ProbePN=%d ProbeSN=%d Span=%d RefLev=%d Index=%d AvgGood=1 tempCF=0 Battery=%d"
                + " Ex=%.4f Ey=%.4f Ez=%.4f Emax=%.4f Eavg=%.4f Espt=%.4f Wp10=%.4f Ib50=%.4f Temper=%.2f"
                + " FlagFilter=%b FlagGps=%b GpsLocked=%b", probePN, probeSN, span, reflev, index(), battery(),
                r[0], r[1], r[2], r[4], r[3], r[3], r[4] / 100, r[3] / 50, temperature(), (span & 4) != 0, gps, gps)
                + gpsFields() + " RTC_Counter=" + clock() + " ProbeProdDate=" + prodDate + " ProbeTestDate=" + calDate;
    }

    void startRecord() {
        recording = true;
        recordDone = false;
        extFired = false;
        recordStart = seconds();
        blocksSent = 0;
    }

    /**
     * A record is done once its 1024 samples have elapsed and its trigger holds: a level trigger
     * needs an ISO peak above the level, an external one the "trig" key.
     */
    boolean recordComplete() {
        if (recordDone)
            return true;
        double now = seconds();
        if (now - recordStart < RECORD * dt() || (trigMode == 2 && !extFired))
            return false;
        double t0 = trigMode == 0 ? recordStart : now - RECORD * dt();
        double peak = 0;
        for (int i = 0; i < RECORD; i++) {
            double iso = 0;
            for (int k = 0; k < 3; k++) {
                record[k][i] = (float) field(k, t0 + i * dt());
                iso += record[k][i] * record[k][i];
            }
            peak = Math.max(peak, Math.sqrt(iso));
        }
        if (trigMode == 1 && peak < trigLevel)
            return false;
        recordDone = true;
        return true;
    }

    int status() {
        int s = 0;
        if (recording && !recordComplete())
            s |= 1;
        if (recording && trigMode == 0 && blocksSent < RECORD / BLOCK
                && (int) ((seconds() - recordStart) / (BLOCK * dt())) > blocksSent)
            s |= 4;
        return s;
    }

    String samples(int from, int n, boolean live) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < from + n; i++) {
            for (int k = 0; k < 3; k++)
                out.append(k > 0 ? " " : "").append(String.format(Locale.ROOT, "%.4f",
                        live ? field(k, recordStart + i * dt()) : record[k][i]));
            out.append('\n');
        }
        return out.toString();
    }

    /** STC register access: reg 0 starts records and sets the trigger, reg 7 transfers. */
    String stc(boolean write, int reg, int val) {
        if (write && reg == 0) {
            trigMode = (val & 2) != 0 ? 1 : (val & 4) != 0 ? 2 : 0;
            if ((val & 1) != 0)
                startRecord();
            else
                recording = false;
        } else if (write && reg == 7 && val == 1) {
            recordComplete();
            return "OK " + status() + " " + RECORD + "\n" + samples(0, RECORD, false);
        } else if (write && reg == 7 && val == 2) {
            String block = samples(blocksSent * BLOCK, BLOCK, true);
            blocksSent++;
            return "OK " + status() + " " + BLOCK + "\n" + block;
        } else if (write && reg != 7) {
            return "ERR register " + reg;
        }
        return "OK " + status();
    }

    synchronized String answer(String line) {
        String[] c = line.trim().split("\\s+");
        try {
            switch (c[0]) {
                case "STC":
                    return stc(c[1].equals("1"), Integer.parseInt(c[2]), Integer.parseInt(c[3]));
                case "MODE":
                    span = Integer.parseInt(c[1]);
                    reflev = Integer.parseInt(c[2]);
                    return "OK";
                case "TRIG":
                    trigLevel = Integer.parseInt(c[1]);
                    return "OK";
                case "SHOT":
                    return "OK " + shot();
                case "SNAPS":
                    return "OK " + snapshots.size() + (snapshots.isEmpty() ? "" : "\n" + String.join("\n", snapshots));
                case "MON":
                    return monitor(c);
                case "TIME":
                    return "OK " + clock();
                case "PTEST":
                    return "OK probe " + name() + " SN " + probeSN + " offset " + String.format(Locale.ROOT, "%.3f", offset)
                            + (Math.abs(offset) < 0.01 ? " ok" : " zero needed");
                case "TEST":
                    return "OK battery " + battery() + "% snapshots " + snapshots.size() + " records " + monitors.size()
                            + " temperature " + String.format(Locale.ROOT, "%.1f", temperature()) + " C memory ok";
                case "ZERO":
                    offset = 0;
                    return "OK";
                case "CAL":
                    calDate = clock();
                    return "OK " + calDate;
                default:
                    return "ERR unknown command " + c[0];
            }
        } catch (RuntimeException e) {
            return "ERR bad command " + line.trim();
        }
    }

    String monitor(String[] c) {
        switch (c[1]) {
            case "START":
                if (logging != null)
                    return "ERR monitoring already started";
                Monitor m = new Monitor();
                m.seconds = Integer.parseInt(c[2]);
                m.header = String.format(Locale.ROOT, "tSample=%d keybStop=%d acquDate=%d flagFilter=%b flagGps=%b"
                        + " gpsLocked=%b tavg=%d pN=%d sN=%d prodDate=%d testDate=%d index=%d span=%d reflev=%d",
                        m.seconds, c[3].equals("1") ? 0x8000 : 0, clock(), (span & 4) != 0, gps, gps, 4 * m.seconds,
                        probePN, probeSN, prodDate, calDate, index(), span, reflev);
                m.header += gpsFields().replace(" Gps", " gps");
                monitors.add(m);
                logging = m;
                logSample();
                return "OK";
            case "STOP":
                if (logging == null)
                    return "ERR monitoring not started";
                logging = null;
                return "OK";
            case "CLEAR":
                if (logging != null)
                    return "ERR stop monitoring first";
                monitors.clear();
                return "OK";
            case "GET":
                StringBuilder out = new StringBuilder("OK " + monitors.size());
                for (Monitor r : monitors) {
                    out.append("\nnSample=").append(r.samples.size()).append(' ').append(r.header);
                    for (String s : r.samples)
                        out.append('\n').append(s);
                }
                return out.toString();
            default:
                return "ERR unknown command MON " + c[1];
        }
    }

    /** Logs one sample into the running record; the average needs its last 4 samples (tavg). */
    synchronized void logSample() {
        double[] r = reading();
        logging.iso.add(r[3]);
        int n = logging.iso.size();
        double avg = -1;
        if (n >= 4)
            avg = (logging.iso.get(n - 1) + logging.iso.get(n - 2) + logging.iso.get(n - 3) + logging.iso.get(n - 4)) / 4;
        logging.samples.add(String.format(Locale.ROOT, "%.4f %.4f %.4f %.4f %.4f %.2f %.3f", r[0], r[1], r[2], r[3], avg,
                temperature(), index() < 2 ? r[4] / 100 : r[3] / 50));
    }

    void startLogger() {
        Thread t = new Thread() {
            public void run() {
                long next = 0;
                while (true) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (WavesDevice.this) {
                        if (logging == null) {
                            next = System.currentTimeMillis() + 1000L * 3600;
                            continue;
                        }
                        if (next > System.currentTimeMillis() + 1000L * logging.seconds)
                            next = System.currentTimeMillis() + 1000L * logging.seconds;
                        if (System.currentTimeMillis() >= next) {
                            logSample();
                            next += 1000L * logging.seconds;
                        }
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void startConsole() {
        Thread t = new Thread() {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (WavesDevice.this) {
                            if (line.trim().equals("snap")) {
                                snapshots.add(shot());
                                System.out.println("snapshot " + snapshots.size() + " stored");
                            } else if (line.trim().equals("trig")) {
                                extFired = true;
                                System.out.println("external trigger");
                            } else if (!line.trim().isEmpty()) {
                                System.out.println("keys: snap, trig");
                            }
                        }
                    }
                } catch (IOException e) {
                    // no console: the keys are not used
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void serve(String port) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(port), StandardCharsets.US_ASCII));
        OutputStream out = new FileOutputStream(port);
        System.out.println("WavesDevice ready on " + port + ", probe " + name() + (gps ? ", GPS " + lat + " " + lon : ", GPS off"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty())
                continue;
            out.write((answer(line) + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
