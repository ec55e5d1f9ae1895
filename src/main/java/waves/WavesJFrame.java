/*
 * Runs the meter client's main window, keeping nearly all state in static fields, with wJF
 * pointing at the single frame so static handlers can reach its controls. connect opens the serial
 * link through Comm, or under -test fills oneShot with an emulated probe, and then starts the
 * acquisition thread. loadData copies Comm.samples or emulated samples into wave, elabData derives
 * ISO, RMS and peak values into oneShot and the readout labels, and drawWaves paints them. Menu
 * jobs send one command each through ask, and the two bulk downloads hold the Comm lock while they
 * read their lines. Snapshots and monitoring records live in snapShot and monitDat, are shown
 * through table models that showSnapshots, showRecord and refreshViews rebuild, and settings are
 * read from user Preferences at construction and written on Apply.
 */
package waves;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Main window of the field meter client: the live Waves view, the Snapshots table and the
 * Monitoring table and plot, with the menus of the instrument jobs. Started with -test it runs on
 * an emulated probe instead of the instrument.
 */
public class WavesJFrame extends JFrame {
    /**
     * The single frame, assigned first in the constructor so that static methods and infoDialog
     * can reach its instance fields and act as dialog owner; a static method called before
     * construction would find it null.
     */
    static WavesJFrame wJF;
    /**
     * Emulated probe, no instrument.
     */
    static boolean test;
    /**
     * Flags shared with the acquisition thread: running follows the Run button, stop_ev is raised
     * when Run is released, tscale_ev when the span or filter changes (elabData clears it after a
     * whole record), rfview selects the Level view and paused follows Hold.
     */
    static boolean running, tscale_ev, stop_ev, rfview, rfprobe, paused;
    /**
     * Span: bits 0-1 0 = 400kHz, 2 = 20kHz, 1 = 1kHz; bit 2 the filter.
     */
    static int tscale;
    /**
     * triggermode is the index of triggerComboBox (0 Free, 1 Level, 2 Ext); triggerval is the last
     * value that parsed as an integer from triggerField.
     */
    static int triggermode, triggerval;
    /**
     * Index into REFLEVS, taken from refLevComboBox; updateRefLevel caps it at 3 when showing it.
     */
    static byte reflev;
    /**
     * Temperature unit, 0 = °C, 1 = °F, and its label.
     */
    static byte unit4T;
    /**
     * Kept in step with unit4T by readSettings and applySettings.
     */
    static String unitT = "\u00B0C";
    /**
     * Monitoring unit of magnetic probes, an index of Const.MAG_UNITS, and the label shown.
     */
    static byte unitMon;
    static String unitEMon = "";
    static float temperature;
    /**
     * Shared date and time formatters used by log, messages and dialogs; toggleHour swaps tf for a
     * new 12-hour or 24-hour formatter rather than changing this one.
     */
    static SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy");
    static SimpleDateFormat tf = new SimpleDateFormat("HH.mm.ss");
    /**
     * The live reading: emulateProbe replaces it whole, Comm.getShot fills its fields, and
     * elabData writes its RMS and peak values.
     */
    static ShotDat oneShot = new ShotDat();
    /**
     * Never null; an empty array means no snapshots. Each change builds a new array and swaps it
     * in, so a holder of the old array keeps a complete list.
     */
    static ShotDat[] snapShot = new ShotDat[0];
    /**
     * Null while no monitoring data is loaded; the spinner listener, changeUnitMon, viewReset,
     * refreshViews and saveMonitoring all test for that before using it.
     */
    static AcquDat[] monitDat;

    static final String DEFAULT_PORT = "/dev/ttyUSB0";
    static final int DEFAULT_INTERVAL = 10;
    static String port = DEFAULT_PORT;
    static int interval = DEFAULT_INTERVAL;
    /**
     * Per-user node for this package, holding the keys port, unit4T and interval.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(WavesJFrame.class);
    /**
     * StringBuffer, whose appends are synchronized, because log is called both from the Swing
     * thread and from Comm calls made on the acquisition thread.
     */
    private static final StringBuffer eventLog = new StringBuffer();
    private static final String[] REFLEVS = {"inf", "pop", "sup", "loc"};
    private static final String[] SPANS = {"400kHz", "20kHz", "1kHz"};
    /**
     * Maps the span combo index to the span bits of tscale: 400kHz gives 0, 20kHz gives 2 and 1kHz
     * gives 1; updateTimeScale does the reverse mapping.
     */
    private static final int[] SPAN_BITS = {0, 2, 1};
    /**
     * Sample interval in µs for span bits 0-3.
     */
    private static final int[] SAMPLE_US = {1, 400, 20, 400};
    /**
     * Samples in a whole record and the length of every wave row; 64 flow blocks of 16 samples
     * fill it.
     */
    private static final int RECORD = 1024;

    static JTabbedPane tabs;
    static JTable snapTable, monitDataTable;
    static JSpinner monitSpinner;
    static JCheckBox xPlotCheckBox, yPlotCheckBox, zPlotCheckBox, isoPlotCheckBox, avgPlotCheckBox, tPlotCheckBox,
            idxPlotCheckBox, maxPlotCheckBox, minPlotCheckBox;
    static JRadioButton linScaleRadioButton, logScaleRadioButton;
    static JLabel refLevMonLabel;
    static JButton unitMonButton;
    static MonitPlotPanel monitPlotPanel;
    static JScrollPane plotScrollPane;
    static JDialog probeShowDialog, gpsShowDialog;
    static JLabel pnProbeLabel, snProbeLabel, typProbeLabel, frqProbeLabel, prdDateProbeLabel, calDateProbeLabel;
    static JLabel latLabel, longLabel, dateLabel, timeLabel;
    static JDialog settingsDialog;
    static JTabbedPane settingsTabs;
    static JComboBox<String> portComboBox, unitComboBox;
    static JTextField intervalField;

    JMenu tempMenu = new JMenu("T: --");
    JMenu gpsMenu = new JMenu("GPS: Off");
    JMenu batteryMenu = new JMenu("Bat: --");
    JToggleButton runToggleButton = new JToggleButton("Run");
    JToggleButton holdToggleButton = new JToggleButton("Hold");
    JToggleButton levelToggleButton = new JToggleButton("Level view");
    JComboBox<String> spanComboBox = new JComboBox<String>(SPANS);
    JCheckBox filterCheckBox = new JCheckBox("Filter");
    JComboBox<String> refLevComboBox = new JComboBox<String>(REFLEVS);
    JComboBox<String> triggerComboBox = new JComboBox<String>(new String[] {"Free", "Level", "Ext"});
    JTextField triggerField = new JTextField("0", 5);
    JLabel probeLabel = new JLabel("No probe");
    JLabel xLabel = new JLabel(), yLabel = new JLabel(), zLabel = new JLabel(), isoLabel = new JLabel(),
            peakLabel = new JLabel();
    JLabel cursorLabel = new JLabel("Cursor: press on the curves");
    JMenuItem connectItem, disconnectItem;
    ButtonGroup lookAndFeelGroup = new ButtonGroup();
    JPanel wavesPanel;
    /**
     * The shown record: X, Y, Z and ISO samples.
     */
    float[][] wave = new float[4][RECORD];
    int cursorX = -1;
    private long recordStart;
    private Random noise = new Random();
    private Acqu acqu;
    private Thread acquThread;

    /**
     * test is set before the frame is built because the constructor title and emulation depend on
     * it; invokeAndWait builds the window on the event thread.
     */
    public static void main(String[] args) throws Exception {
        test = args.length > 0 && args[0].equals("-test");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                new WavesJFrame().setVisible(true);
            }
        });
    }

    /**
     * The order matters: settings are read before the menus, setConnected needs connectItem and
     * disconnectItem from buildMenuBar, and buildDialogs needs wJF as dialog owner.
     */
    WavesJFrame() {
        super(test ? "Waves - emulated probe" : "Waves");
        wJF = this;
        readSettings();
        setJMenuBar(buildMenuBar());
        tabs = new JTabbedPane();
        tabs.addTab("Waves", buildWavesTab());
        snapTable = new JTable();
        snapTable.setRowHeight(22);
        tabs.addTab("Snapshots", new JScrollPane(snapTable));
        tabs.addTab("Monitoring", buildMonitoringTab());
        add(tabs);
        buildDialogs();
        setConnected(false);
        // The window is not closed directly; windowClosing routes to exitProgram so the
        // acquisition thread is stopped and the port closed before the process ends.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exitProgram();
            }
        });
        setSize(1100, 720);
        setLocationRelativeTo(null);
        log("Started" + (test ? " with the emulated probe" : ""));
    }

    /**
     * Returns the item so the caller can keep it, as with connectItem and disconnectItem.
     */
    private static JMenuItem item(JMenu menu, String text, ActionListener l) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(l);
        menu.add(item);
        return item;
    }

    private JMenuBar buildMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        item(file, "Open\u2026", new FrameOpenListener(this));
        item(file, "Save\u2026", new FrameSaveListener(this));
        item(file, "Export image\u2026", new FrameExportListener(this));
        item(file, "Print\u2026", new FramePrintListener(this));
        file.addSeparator();
        item(file, "Exit", new FrameExitListener());
        JMenu edit = new JMenu("Edit");
        item(edit, "Copy", new FrameCopyListener());
        item(edit, "Paste", new FramePasteListener());
        JMenu view = new JMenu("View");
        item(view, "Refresh", new FrameRefreshAllListener());
        JCheckBoxMenuItem hour = new JCheckBoxMenuItem("12-hour clock");
        hour.addActionListener(new FrameHourListener());
        view.add(hour);
        JMenu lookAndFeel = new JMenu("Look and feel");
        // One radio item per installed look and feel, preselected when it names the current one;
        // its class name is kept as the action command, which changeLookAndFeel reads back from
        // the group's selection.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            JRadioButtonMenuItem lf = new JRadioButtonMenuItem(info.getName(),
                    info.getClassName().equals(UIManager.getLookAndFeel().getClass().getName()));
            lf.setActionCommand(info.getClassName());
            lf.addActionListener(new FrameLookAndFeelListener(this));
            lookAndFeelGroup.add(lf);
            lookAndFeel.add(lf);
        }
        view.add(lookAndFeel);
        JMenu instrument = new JMenu("Instrument");
        connectItem = item(instrument, "Connect", new FrameConnectListener(this));
        disconnectItem = item(instrument, "Disconnect", new FrameDisconnectListener(this));
        instrument.addSeparator();
        item(instrument, "Download snapshots", new FrameRefreshListener(this));
        item(instrument, "Test probe", new FrameProbeListener(this));
        item(instrument, "GPS position", new FrameGpsListener(this));
        item(instrument, "Read clock", new FrameTimeListener(this));
        item(instrument, "Test instrument", new FrameTestListener(this));
        item(instrument, "Zero probe", new FrameZeroListener(this));
        item(instrument, "Calibrate probe", new FrameCalibrateListener(this));
        JMenu monitoring = new JMenu("Monitoring");
        item(monitoring, "Start", new FrameStartListener(this));
        item(monitoring, "Stop", new FrameStopListener(this));
        item(monitoring, "Clear memory", new FrameClearListener(this));
        item(monitoring, "Download", new FrameLoadListener(this));
        item(monitoring, "Close", new FrameCloseListener(this));
        JMenu settings = new JMenu("Settings");
        item(settings, "Settings\u2026", new FrameSettingsListener(this));
        JMenu help = new JMenu("Help");
        item(help, "Help", new FrameHelpListener());
        item(help, "Log", new FrameLogListener());
        item(help, "About", new FrameAboutListener());
        for (JMenu m : new JMenu[] {file, edit, view, instrument, monitoring, settings, help})
            bar.add(m);
        // The glue pushes the temperature, GPS and battery menus to the right end of the bar.
        bar.add(Box.createHorizontalGlue());
        bar.add(tempMenu);
        bar.add(gpsMenu);
        bar.add(batteryMenu);
        return bar;
    }

    private JPanel buildWavesTab() {
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        runToggleButton.addActionListener(new FramePlayListener());
        holdToggleButton.addActionListener(new FramePauseListener());
        spanComboBox.addActionListener(new FrameScaleListener(this));
        filterCheckBox.addActionListener(new FrameFilterListener(this));
        refLevComboBox.addActionListener(new FrameRefLevelListener(this));
        triggerComboBox.addActionListener(new FrameTriggerListener(this));
        triggerField.addActionListener(new FrameTriggerListener(this));
        levelToggleButton.addActionListener(new FrameSelectListener(this));
        JButton record = new JButton("Record");
        record.addActionListener(new FrameRecordListener());
        controls.add(runToggleButton);
        controls.add(holdToggleButton);
        controls.add(new JLabel(" Span"));
        controls.add(spanComboBox);
        controls.add(filterCheckBox);
        controls.add(new JLabel(" RefLev"));
        controls.add(refLevComboBox);
        controls.add(new JLabel(" Trigger"));
        controls.add(triggerComboBox);
        controls.add(triggerField);
        controls.add(levelToggleButton);
        controls.add(record);

        // The panel clears its background through super.paintComponent, then drawWaves paints the
        // whole plot over it.
        wavesPanel = new JPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                drawWaves(g);
            }
        };
        wavesPanel.addMouseListener(new FramePressAdapter());
        wavesPanel.addMouseMotionListener(new FrameDragAdapter());

        // A 3 by 3 grid holds the seven readout labels, leaving the last two cells empty.
        JPanel readouts = new JPanel(new GridLayout(3, 3, 8, 2));
        for (JLabel l : new JLabel[] {probeLabel, isoLabel, peakLabel, xLabel, yLabel, zLabel, cursorLabel})
            readouts.add(l);
        JPanel tab = new JPanel(new BorderLayout());
        tab.add(controls, BorderLayout.NORTH);
        tab.add(wavesPanel, BorderLayout.CENTER);
        tab.add(readouts, BorderLayout.SOUTH);
        // initval repaints wavesPanel, so it can only run once the panel above exists.
        initval();
        return tab;
    }

    private JPanel buildMonitoringTab() {
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton download = new JButton("Download");
        download.addActionListener(new FrameLoadListener(this));
        JButton previous = new JButton("\u25C0");
        previous.addActionListener(new FramePreviousListener());
        // Range 1 to 1 until records are loaded; the listener's null test keeps showRecord from
        // running with no data.
        monitSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
        monitSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (monitDat != null)
                    showRecord();
            }
        });
        JButton next = new JButton("\u25B6");
        next.addActionListener(new FrameNextListener());
        unitMonButton = new JButton(Const.MAG_UNITS[0]);
        unitMonButton.addActionListener(new UnitMonChangeListener(this));
        refLevMonLabel = new JLabel("RefLev: ---");
        JButton zoomMinus = new JButton("Zoom -");
        zoomMinus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (monitPlotPanel != null)
                    monitPlotPanel.xZoomMinus();
            }
        });
        JButton zoomPlus = new JButton("Zoom +");
        zoomPlus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (monitPlotPanel != null)
                    monitPlotPanel.xZoomPlus();
            }
        });
        JButton reset = new JButton("Reset");
        reset.addActionListener(new FrameResetListener());
        for (Component c : new Component[] {download, previous, monitSpinner, next, unitMonButton, refLevMonLabel,
                zoomMinus, zoomPlus, reset})
            top.add(c);

        JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT));
        xPlotCheckBox = new JCheckBox("X");
        yPlotCheckBox = new JCheckBox("Y");
        zPlotCheckBox = new JCheckBox("Z");
        isoPlotCheckBox = new JCheckBox("ISO", true);
        avgPlotCheckBox = new JCheckBox("AVG", true);
        tPlotCheckBox = new JCheckBox("T");
        idxPlotCheckBox = new JCheckBox("WP");
        idxPlotCheckBox.setForeground(new Color(0, 128, 255));
        maxPlotCheckBox = new JCheckBox("Max");
        minPlotCheckBox = new JCheckBox("Min");
        linScaleRadioButton = new JRadioButton("Lin", true);
        logScaleRadioButton = new JRadioButton("Log");
        ButtonGroup scale = new ButtonGroup();
        scale.add(linScaleRadioButton);
        scale.add(logScaleRadioButton);
        // Every plot option and the scale choice share the same listener, and the two radio
        // buttons exclude each other through the group.
        for (AbstractButton b : new AbstractButton[] {xPlotCheckBox, yPlotCheckBox, zPlotCheckBox, isoPlotCheckBox,
                avgPlotCheckBox, tPlotCheckBox, idxPlotCheckBox, maxPlotCheckBox, minPlotCheckBox, linScaleRadioButton,
                logScaleRadioButton}) {
            b.addActionListener(new FrameRefreshAllListener());
            boxes.add(b);
        }
        JPanel north = new JPanel(new GridLayout(2, 1));
        north.add(top);
        north.add(boxes);

        monitDataTable = new JTable();
        // Selecting table rows marks them on the plot; the null test covers the time before any
        // record is shown and after closeMonitoring.
        monitDataTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (monitPlotPanel != null) {
                    monitPlotPanel.select();
                    monitPlotPanel.repaint();
                }
            }
        });
        // The plot scrolls only sideways; its height is fitted to the viewport in buildPlot.
        plotScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        JScrollPane tableScrollPane = new JScrollPane(monitDataTable);
        tableScrollPane.setPreferredSize(new Dimension(600, 180));
        plotScrollPane.setPreferredSize(new Dimension(600, 320));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScrollPane, plotScrollPane);
        split.setResizeWeight(0.4);
        JPanel tab = new JPanel(new BorderLayout());
        tab.add(north, BorderLayout.NORTH);
        tab.add(split, BorderLayout.CENTER);
        return tab;
    }

    /**
     * Lays out each caption beside its value label in two columns; labels must have at least as
     * many entries as names.
     */
    private static JDialog infoDialog(String[] names, JLabel[] labels) {
        JPanel grid = new JPanel(new GridLayout(0, 2, 12, 4));
        grid.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < names.length; i++) {
            grid.add(new JLabel(names[i]));
            grid.add(labels[i]);
        }
        JDialog dialog = new JDialog(wJF);
        dialog.add(grid);
        return dialog;
    }

    private void buildDialogs() {
        pnProbeLabel = new JLabel();
        snProbeLabel = new JLabel();
        typProbeLabel = new JLabel();
        frqProbeLabel = new JLabel();
        prdDateProbeLabel = new JLabel();
        calDateProbeLabel = new JLabel();
        probeShowDialog = infoDialog(new String[] {"Probe", "Serial number", "Type", "Frequency range",
                "Production date", "Calibration date"}, new JLabel[] {pnProbeLabel, snProbeLabel, typProbeLabel,
                frqProbeLabel, prdDateProbeLabel, calDateProbeLabel});
        latLabel = new JLabel();
        longLabel = new JLabel();
        dateLabel = new JLabel();
        timeLabel = new JLabel();
        gpsShowDialog = infoDialog(new String[] {"Latitude", "Longitude", "Date", "Time"},
                new JLabel[] {latLabel, longLabel, dateLabel, timeLabel});
    }

    /*
     * event log and messages
     */

    static void log(String text) {
        // Each log line is the date, the time in the current tf pattern and the text.
        eventLog.append(df.format(new Date())).append(' ').append(tf.format(new Date())).append("  ")
                .append(text).append('\n');
    }

    static String logText() {
        return eventLog.toString();
    }

    /**
     * Logs the text and shows it in a message dialog, once the caller has returned.
     */
    static void message(final String text) {
        log(text);
        // The dialog is queued on the event thread, so the caller returns first and a call from a
        // non-Swing thread never opens the dialog itself.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(wJF, text, "Waves", JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    /**
     * A date on the instrument's clock: local time in the UTC fields.
     */
    static Date stamp() {
        // Adds the zone offset so the date's UTC fields read the local wall-clock time; at UTC+2,
        // 10:00 local is 08:00 UTC, and the stamp's UTC fields read 10:00.
        long now = System.currentTimeMillis();
        return new Date(now + TimeZone.getDefault().getOffset(now));
    }

    /**
     * An instrument date shifted back so the local formatters print its UTC fields.
     */
    static Date local(Date d) {
        // Inverse of stamp: a date whose UTC fields read 10:00, shifted back by a UTC+2 offset,
        // prints 10:00 through the local formatters.
        return new Date(d.getTime() - TimeZone.getDefault().getOffset(d.getTime()));
    }

    /*
     * connection and acquisition
     */

    static boolean connected() {
        // Counts as connected only while the acquisition thread is alive, so a thread that ended
        // after a failed transfer reads as disconnected.
        return wJF.acquThread != null && wJF.acquThread.isAlive();
    }

    void setConnected(boolean on) {
        connectItem.setEnabled(!on);
        disconnectItem.setEnabled(on);
        if (!on) {
            tempMenu.setText("T: --");
            gpsMenu.setText("GPS: Off");
            batteryMenu.setText("Bat: --");
        }
    }

    /**
     * In test mode no port is opened; when the port fails to open, no thread is started and the
     * menus stay in the disconnected state.
     */
    void connect() {
        if (connected())
            return;
        if (test) {
            emulateProbe();
        } else if (!Comm.open(port)) {
            message("Connect failed: " + Comm.lastError);
            return;
        }
        acqu = new Acqu();
        acquThread = new Thread(acqu, "Acqu");
        acquThread.start();
        setConnected(true);
        log("Connected" + (test ? " to the emulated probe" : " on " + port));
    }

    /**
     * The emulated probe of -test: a 12D with GPS locked.
     */
    private void emulateProbe() {
        // A fresh ShotDat replaces the live reading; part number 0x0123 names probe "12D" through
        // Const.probeName.
        oneShot = new ShotDat();
        oneShot.ProbePN = 0x0123;
        oneShot.ProbeSN = 0x2305;
        oneShot.Battery = 97;
        oneShot.Temper = 23.5f;
        oneShot.AvgGood = 1;
        oneShot.FlagGps = true;
        oneShot.GpsLocked = true;
        oneShot.GpsLAT = "4530.1234,N";
        oneShot.GpsLONG = "01230.5678,E";
        // The GPS date and time strings are written in UTC, and GpsDate is stamped now, so the
        // elapsed time checkGPS adds to the fix starts near zero.
        SimpleDateFormat utc = new SimpleDateFormat("ddMMyyHHmmss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = utc.format(new Date());
        oneShot.GpsDATE = now.substring(0, 6);
        oneShot.GpsTIME = now.substring(6);
        oneShot.GpsDate = stamp();
        oneShot.RTC_Counter = stamp();
        // Production and calibration dates are set 400 and 30 days before the clock, at 86400000
        // ms a day.
        oneShot.ProbeProdDate = new Date(oneShot.RTC_Counter.getTime() - 400L * 86400000L);
        oneShot.ProbeTestDate = new Date(oneShot.RTC_Counter.getTime() - 30L * 86400000L);
    }

    /**
     * Repeats setstop every 20 ms until the thread has ended, so this waits as long as the thread
     * runs; the port is closed only afterwards, so no transfer is cut off midway.
     */
    void disconnect() {
        if (acquThread != null) {
            while (acquThread.isAlive()) {
                acqu.setstop();
                Const.sleep(20);
            }
        }
        Comm.close();
        setConnected(false);
        log("Disconnected");
    }

    /**
     * Called by Acqu when a failed transfer ended it: the link is given up.
     */
    void chkCommSet() {
        // The cause is taken from Comm.lastError, where the failed transfer left it, for the
        // message shown to the user.
        String why = Comm.lastError;
        Comm.close();
        setConnected(false);
        message("Connection to the instrument lost: " + why);
    }

    /**
     * rfprobe is set only for the two part numbers tested here; part number 0 shows "No probe".
     * The span and reference level controls are then brought in line with tscale and reflev, and
     * elab recomputes the readouts from the current wave.
     */
    void setProbe(boolean elab) {
        String name = Const.probeName(oneShot.ProbePN);
        rfprobe = oneShot.ProbePN == 16647 || oneShot.ProbePN == 17207;
        probeLabel.setText(oneShot.ProbePN == 0 ? "No probe"
                : "Probe " + name + "  " + Const.probeType(name) + "  " + Const.frequencyRange(name));
        updateTimeScale();
        updateRefLevel();
        if (elab)
            elabData(false);
    }

    void setBattery() {
        batteryMenu.setText("Bat: " + oneShot.Battery + "%");
    }

    static void updateTimeScale() {
        wJF.filterCheckBox.setSelected((tscale & 4) != 0);
        // The low two bits pick the combo entry and bit 2 the filter box: tscale 5 (bits 01 plus
        // filter) checks Filter and selects 1kHz; bits 11 also fall on 1kHz.
        wJF.spanComboBox.setSelectedIndex((tscale & 3) == 0 ? 0 : (tscale & 3) == 2 ? 1 : 2);
    }

    void updateRefLevel() {
        refLevComboBox.setSelectedIndex(Math.min(reflev, 3));
    }

    static void togglePlay() {
        // Releasing Run also raises stop_ev for the acquisition thread.
        running = wJF.runToggleButton.isSelected();
        if (!running)
            stop_ev = true;
    }

    static void togglePause() {
        paused = wJF.holdToggleButton.isSelected();
    }

    private void setTscale(int t) {
        // tscale_ev is raised only on a real change, so choosing the span already set raises no
        // event.
        if (t != tscale) {
            tscale = t;
            tscale_ev = true;
        }
    }

    void viewScale() {
        // Keeps the filter bit and replaces the span bits: tscale 4 with 20kHz chosen becomes 4 |
        // 2 = 6.
        setTscale((tscale & 4) | SPAN_BITS[spanComboBox.getSelectedIndex()]);
    }

    void viewFilter() {
        // Keeps the span bits and sets or clears bit 2: span bits 2 with Filter checked give 6.
        setTscale((tscale & 3) | (filterCheckBox.isSelected() ? 4 : 0));
    }

    static void changeRefLevel(WavesJFrame frame) {
        reflev = (byte) frame.refLevComboBox.getSelectedIndex();
    }

    static void changeTrigger(WavesJFrame frame) {
        // The mode is taken even when the level text is not a number; then the field is reset to
        // the last good value.
        triggermode = frame.triggerComboBox.getSelectedIndex();
        try {
            triggerval = Integer.parseInt(frame.triggerField.getText().trim());
        } catch (NumberFormatException e) {
            frame.triggerField.setText(Integer.toString(triggerval));
        }
    }

    void selectView() {
        rfview = levelToggleButton.isSelected();
        wavesPanel.repaint();
    }

    /**
     * Clears the shown record and its readouts.
     */
    void initval() {
        for (float[] w : wave)
            Arrays.fill(w, 0f);
        for (JLabel l : new JLabel[] {xLabel, yLabel, zLabel, isoLabel, peakLabel})
            l.setText("---");
        wavesPanel.repaint();
    }

    /**
     * Takes a new record, or with flow one block of 16 samples at block Acqu.sampleCount, from the
     * instrument or the emulated probe. While Hold is on the shown record is kept.
     */
    void loadData(boolean flow) {
        // While Hold is on nothing is copied and elabData is not run, so the shown record and
        // readouts stay as they are.
        if (paused)
            return;
        // sampleCount & 63 picks one of the 64 blocks of 16: sampleCount 65 gives block 1, samples
        // 16 to 31, taken from Comm.samples[k][0..15].
        int from = flow ? (Acqu.sampleCount & 63) * 16 : 0;
        int n = flow ? 16 : RECORD;
        // The emulated time base restarts only for a whole record or the first block, so the
        // blocks of one flow record continue the same waveform.
        if (test && (!flow || Acqu.sampleCount == 0))
            recordStart = System.currentTimeMillis();
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++)
                wave[k][from + i] = test ? emulate(k, from + i) : Comm.samples[k][i];
        }
        // elabData runs over the whole record even after a single block, so the ISO row and the
        // plot include the new block.
        elabData(flow);
    }

    /**
     * Emulated 50 Hz field with its 3rd and 5th harmonics and noise; the filter drops the 50 Hz.
     */
    private float emulate(int axis, int i) {
        // Sample time is recordStart in seconds plus index times the sample interval: with span
        // bits 2 (20 µs), sample 100 lies 2 ms after the start.
        double t = recordStart / 1000.0 + i * SAMPLE_US[tscale & 3] * 1e-6;
        // Each axis has its own amplitude, 8, 5 and 3, and its phase shifted by 0.7 rad per axis.
        double amp = new double[] {8, 5, 3}[axis];
        double phase = axis * 0.7;
        double w = 2 * Math.PI * 50 * t + phase;
        // The 3rd and 5th harmonics have 0.25 and 0.1 of the fundamental's amplitude; the
        // fundamental is added only while the filter bit is clear.
        double v = 0.25 * Math.sin(3 * w) + 0.1 * Math.sin(5 * w);
        if ((tscale & 4) == 0)
            v += Math.sin(w);
        // Gaussian noise with 0.02 standard deviation is added before scaling by the axis
        // amplitude.
        return (float) (amp * (v + 0.02 * noise.nextGaussian()));
    }

    /**
     * ISO of every sample; for a whole record also the RMS of X, Y, Z and ISO and the ISO peak,
     * shown and kept in oneShot. A pending span event is consumed here.
     */
    void elabData(boolean flow) {
        // ISO of each sample is the vector length of X, Y and Z; the RMS values are square roots
        // of the mean squares over all 1024 samples. With X constant at 3, Y at 4 and Z at 0, ISO
        // is 5 everywhere, the X RMS is 3, the ISO RMS 5 and the peak 5.
        double[] sum = new double[4];
        float peak = 0;
        for (int i = 0; i < RECORD; i++) {
            wave[3][i] = (float) Math.sqrt(wave[0][i] * wave[0][i] + wave[1][i] * wave[1][i] + wave[2][i] * wave[2][i]);
            for (int k = 0; k < 4; k++)
                sum[k] += wave[k][i] * wave[k][i];
            peak = Math.max(peak, wave[3][i]);
        }
        // Single blocks skip the readouts; tscale_ev is cleared only once a whole record at the
        // new span has been processed.
        if (!flow) {
            tscale_ev = false;
            oneShot.Ex = (float) Math.sqrt(sum[0] / RECORD);
            oneShot.Ey = (float) Math.sqrt(sum[1] / RECORD);
            oneShot.Ez = (float) Math.sqrt(sum[2] / RECORD);
            // Eavg holds the RMS of the ISO row, not a mean of the axis RMS values.
            oneShot.Eavg = (float) Math.sqrt(sum[3] / RECORD);
            oneShot.Emax = peak;
            oneShot.AvgGood = 1;
            xLabel.setText("X: " + reading(oneShot.Ex));
            yLabel.setText("Y: " + reading(oneShot.Ey));
            zLabel.setText("Z: " + reading(oneShot.Ez));
            isoLabel.setText("ISO RMS: " + reading(oneShot.Eavg));
            peakLabel.setText("ISO peak: " + reading(oneShot.Emax));
            showCursor();
        }
        wavesPanel.repaint();
    }

    /**
     * Decimals come from the probe table and the unit is the probe's own unit, not the monitoring
     * unit.
     */
    private static String reading(float v) {
        return Const.roundS(v, oneShot.ProbePN) + " " + Const.probeUnit(Const.probeName(oneShot.ProbePN));
    }

    /**
     * Record length in µs for the current span.
     */
    private static long recordMicros() {
        // 1024 samples times the sample interval: at 20 µs a record lasts 20480 µs.
        return (long) RECORD * SAMPLE_US[tscale & 3];
    }

    private static String timeText(double us) {
        // Records of 10000 µs or more are labelled in ms: 20480 µs gives "20.48 ms", while the 1
        // µs span gives "1024 µs".
        return recordMicros() >= 10000 ? String.format("%.2f ms", us / 1000) : String.format("%.0f \u00B5s", us);
    }

    /**
     * Plot bounds shared by drawWaves, updateLoc and showCursor, so the cursor line and the sample
     * it reports stay aligned.
     */
    private int plotLeft() {
        return 60;
    }

    private int plotRight() {
        return wavesPanel.getWidth() - 12;
    }

    void drawWaves(Graphics g) {
        int w = wavesPanel.getWidth(), h = wavesPanel.getHeight();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        // The Level view shows only the RMS and peak readings in large text and draws no curves.
        if (rfview) {
            g.setColor(Color.GREEN);
            g.setFont(new Font("SansSerif", Font.BOLD, 40));
            g.drawString("RMS  " + reading(oneShot.Eavg), 60, h / 2 - 30);
            g.setColor(Color.ORANGE);
            g.drawString("Peak " + reading(oneShot.Emax), 60, h / 2 + 40);
            return;
        }
        int left = plotLeft(), right = plotRight(), top = 14, bottom = h - 24, mid = (top + bottom) / 2;
        // One scale for all four curves: the largest absolute value in any row, set to 1 for a
        // cleared record so the divisions below stay finite.
        float max = 0;
        for (float[] c : wave)
            for (float v : c)
                max = Math.max(max, Math.abs(v));
        if (max == 0)
            max = 1;
        g.setColor(Color.DARK_GRAY);
        g.drawRect(left, top, right - left, bottom - top);
        g.drawLine(left, mid, right, mid);
        g.setColor(Color.LIGHT_GRAY);
        String unit = Const.probeUnit(Const.probeName(oneShot.ProbePN));
        g.drawString("+" + Const.round2(max), 4, top + 10);
        g.drawString(unit, 4, mid - 4);
        g.drawString("-" + Const.round2(max), 4, bottom);
        g.drawString("0", left, h - 6);
        g.drawString(timeText(recordMicros()), right - 60, h - 6);
        Color[] colors = {Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GREEN};
        String[] names = {"X", "Y", "Z", "ISO"};
        for (int k = 0; k < 4; k++) {
            g.setColor(colors[k]);
            g.drawString(names[k], (left + right) / 2 - 50 + k * 28, h - 6);
            // A value of +max lands on the top edge, -max on the bottom edge and 0 on the middle
            // line.
            int px = left, py = mid - (int) (wave[k][0] / max * (bottom - top) / 2);
            for (int i = 1; i < RECORD; i++) {
                // Samples 0 to 1023 spread evenly from left to right, so sample 1023 falls exactly
                // on the right edge.
                int x = left + (int) ((long) i * (right - left) / (RECORD - 1));
                int y = mid - (int) (wave[k][i] / max * (bottom - top) / 2);
                g.drawLine(px, py, x, y);
                px = x;
                py = y;
            }
        }
        // The initial cursorX of -1 keeps the line hidden until the curves are pressed.
        if (cursorX >= left && cursorX <= right) {
            g.setColor(Color.WHITE);
            g.drawLine(cursorX, top, cursorX, bottom);
        }
    }

    /**
     * Puts the cursor line at the pointer on the waves panel.
     */
    static void updateLoc() {
        // The pointer position is null when it lies outside the panel, and then nothing changes;
        // otherwise the cursor is clamped to the plot bounds.
        Point p = wJF.wavesPanel.getMousePosition();
        if (p == null)
            return;
        wJF.cursorX = Math.max(wJF.plotLeft(), Math.min(wJF.plotRight(), p.x));
        wJF.showCursor();
        wJF.wavesPanel.repaint();
    }

    static void updatePos() {
        updateLoc();
    }

    private void showCursor() {
        if (cursorX < 0)
            return;
        // Inverts the x mapping of drawWaves: 500 px right of the left edge on a 1000 px wide plot
        // gives 500 × 1023 / 1000 = sample 511. The max(1, ...) guards a panel too narrow for a
        // plot.
        int i = (int) ((long) (cursorX - plotLeft()) * (RECORD - 1) / Math.max(1, plotRight() - plotLeft()));
        i = Math.max(0, Math.min(RECORD - 1, i));
        cursorLabel.setText("Cursor " + timeText((double) i * SAMPLE_US[tscale & 3]) + "  X " + Const.round2(wave[0][i])
                + "  Y " + Const.round2(wave[1][i]) + "  Z " + Const.round2(wave[2][i]));
    }

    /*
     * snapshots
     */

    static void startRecording() {
        // A copy of the live reading is stamped with the instrument-style clock time and the
        // temperature unit, then appended in a new array one slot longer.
        ShotDat shot = oneShot.copy();
        shot.RTC_Counter = stamp();
        shot.tempCF = unit4T;
        ShotDat[] list = Arrays.copyOf(snapShot, snapShot.length + 1);
        list[snapShot.length] = shot;
        snapShot = list;
        showSnapshots();
        log("Snapshot " + snapShot.length + " recorded");
    }

    /**
     * A new model is set each time, so the wider time column and the button editors of columns 14
     * and 15 are set again, and the Snapshots tab (index 1) is brought forward.
     */
    static void showSnapshots() {
        snapTable.setModel(new SnapshotTableModel());
        snapTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        snapTable.getColumnModel().getColumn(14).setCellEditor(new ButtonEditor());
        snapTable.getColumnModel().getColumn(15).setCellEditor(new ButtonEditor());
        tabs.setSelectedIndex(1);
    }

    private static void failed(String job) {
        message(job + " failed: " + Comm.lastError);
    }

    /**
     * One instrument command of a menu job; a failure is reported with its cause.
     */
    private static String ask(String job, String cmd) {
        // The job is logged before the command is sent; a failure message carries Comm.lastError.
        log(job);
        String answer = Comm.command(cmd);
        if (answer == null)
            failed(job);
        return answer;
    }

    void refreshData() {
        ShotDat[] list;
        // Holding the Comm class lock across the command and all its reads keeps the acquisition
        // thread's synchronized Comm calls from taking lines between the count and the snapshot
        // lines. The answer after OK is the count.
        synchronized (Comm.class) {
            String answer = ask("Download snapshots", "SNAPS");
            if (answer == null)
                return;
            list = new ShotDat[Integer.parseInt(answer)];
            for (int i = 0; i < list.length; i++) {
                String line = Comm.readLine();
                // On a missing line the download stops and snapShot keeps its earlier list.
                if (line == null) {
                    failed("Download snapshots");
                    return;
                }
                list[i] = new ShotDat();
                Comm.fill(list[i], line);
            }
        }
        // An empty download leaves the earlier list in place and only reports it.
        if (list.length == 0) {
            message("No snapshots are stored in the instrument");
            return;
        }
        snapShot = list;
        showSnapshots();
        log(list.length + " snapshots downloaded");
    }

    /*
     * instrument jobs
     */

    void testProbe() {
        String answer = ask("Test probe", "PTEST");
        if (answer != null)
            message("Probe test: " + answer);
    }

    void checkGPS() {
        // GPS details are shown only when connected, GPS is on and locked; each other case gets
        // its own message.
        if (!connected()) {
            message("GPS position failed: Not connected");
        } else if (!oneShot.FlagGps) {
            message("GPS: Off");
        } else if (!oneShot.GpsLocked) {
            message("GPS: N/A");
        } else {
            // The fix time is moved forward by the time elapsed since GpsDate was stamped, so a
            // fix taken 30 s ago shows 30 s later. It is parsed and printed in the same default
            // zone, so its fields stay those of the GPS, labelled UTC.
            Date fix = Const.parseGpsDateTime(oneShot.GpsDATE, oneShot.GpsTIME,
                    stamp().getTime() - oneShot.GpsDate.getTime());
            latLabel.setText(Const.formatGpsCoord(oneShot.GpsLAT));
            longLabel.setText(Const.formatGpsCoord(oneShot.GpsLONG));
            // The separators are swapped to give dd/MM/yy and HH:mm:ss, or the 12-hour form.
            dateLabel.setText(df.format(fix).replace('-', '/') + " UTC");
            timeLabel.setText(tf.format(fix).replace('.', ':') + " UTC");
            gpsShowDialog.setTitle("GPS position");
            gpsShowDialog.pack();
            gpsShowDialog.setLocationRelativeTo(this);
            gpsShowDialog.setVisible(true);
        }
    }

    void readTime() {
        String answer = ask("Read clock", "TIME");
        if (answer != null) {
            // The answer is the instrument clock in epoch ms with local time in its UTC fields;
            // local shifts it so the formatters print those fields, next to the PC clock.
            Date clock = local(new Date(Long.parseLong(answer)));
            Date now = new Date();
            message("Instrument clock: " + df.format(clock) + " " + tf.format(clock) + "\nPC clock: " + df.format(now)
                    + " " + tf.format(now));
        }
    }

    void testDevice() {
        String answer = ask("Test instrument", "TEST");
        if (answer != null)
            message("Instrument test: " + answer);
    }

    void zeroCurrentProbe() {
        if (ask("Zero probe", "ZERO") != null)
            message("Probe zeroed");
    }

    void calibrateProbe() {
        String answer = ask("Calibrate probe", "CAL");
        if (answer != null) {
            // The answer carries the new calibration date in epoch ms, which replaces
            // ProbeTestDate in the live reading.
            oneShot.ProbeTestDate = new Date(Long.parseLong(answer));
            message("Probe calibrated, calibration date " + df.format(local(oneShot.ProbeTestDate)));
        }
    }

    /*
     * monitoring
     */

    void startMonitoring() {
        // The instrument is given the interval in seconds and the temperature unit from the
        // applied settings.
        if (ask("Start monitoring", "MON START " + interval + " " + unit4T) != null)
            message("Monitoring started, a record every " + interval + " s");
    }

    void stopMonitoring() {
        if (ask("Stop monitoring", "MON STOP") != null)
            message("Monitoring stopped");
    }

    void clearMonitoring() {
        // The command is sent only after Yes, because && stops at a No.
        if (JOptionPane.showConfirmDialog(this, "Erase the monitoring records of the instrument?", "Clear memory",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && ask("Clear memory", "MON CLEAR") != null)
            message("Monitoring memory cleared");
    }

    void loadMonitoring() {
        AcquDat[] list;
        // Locked as in refreshData. Each record is a header line of Name=value pairs, then nSample
        // lines of seven numbers: X, Y, Z, ISO, RMS, T and index, in that order.
        synchronized (Comm.class) {
            String answer = ask("Download monitoring", "MON GET");
            if (answer == null)
                return;
            list = new AcquDat[Integer.parseInt(answer)];
            for (int r = 0; r < list.length; r++) {
                String line = Comm.readLine();
                if (line == null) {
                    failed("Download monitoring");
                    return;
                }
                AcquDat d = new AcquDat();
                Comm.fill(d, line);
                float[][] channels = new float[7][d.nSample];
                for (int i = 0; i < d.nSample; i++) {
                    line = Comm.readLine();
                    if (line == null) {
                        failed("Download monitoring");
                        return;
                    }
                    String[] v = line.split(" ");
                    for (int k = 0; k < 7; k++)
                        channels[k][i] = Float.parseFloat(v[k]);
                }
                d.x = channels[0];
                d.y = channels[1];
                d.z = channels[2];
                d.iso = channels[3];
                d.rms = channels[4];
                d.t = channels[5];
                d.idx = channels[6];
                list[r] = d;
            }
        }
        // No records leaves the earlier data and view untouched.
        if (list.length == 0) {
            message("No monitoring records are stored in the instrument");
            return;
        }
        monitDat = list;
        showMonitoring();
        log(list.length + " monitoring records downloaded");
    }

    static void showMonitoring() {
        // The spinner runs from 1 to the record count; showRecord is called directly to show
        // record 1.
        monitSpinner.setModel(new SpinnerNumberModel(1, 1, monitDat.length, 1));
        tabs.setSelectedIndex(2);
        showRecord();
    }

    private static AcquDat record() {
        // The spinner is 1-based, so value 1 picks monitDat[0].
        return monitDat[(Integer) monitSpinner.getValue() - 1];
    }

    /**
     * Table kind of the shown record: "radar", "WP" for index 0-1, "Ib" for 2-3, else "".
     */
    private static String monitIdx() {
        AcquDat d = record();
        // A radar part number wins over the index; otherwise index 3 gives "Ib" and index 5 gives
        // "".
        return d.pN == 0x8019 ? "radar" : d.index < 2 ? "WP" : d.index < 4 ? "Ib" : "";
    }

    private static void enableBox(JCheckBox box, boolean on) {
        box.setEnabled(on);
        // A disabled box is also unchecked, so its series is not plotted.
        if (!on)
            box.setSelected(false);
    }

    /**
     * Shows the record chosen by the spinner in the table and a new plot.
     */
    static void showRecord() {
        // The radar kind renames ISO to Max and disables X, Y and Z; the WP box is enabled only
        // for the WP and Ib kinds and relabelled to match.
        String idx = monitIdx();
        boolean radar = idx.equals("radar");
        idxPlotCheckBox.setText(idx.equals("Ib") ? "Ib" : "WP");
        enableBox(idxPlotCheckBox, idx.equals("WP") || idx.equals("Ib"));
        isoPlotCheckBox.setText(radar ? "Max" : "ISO");
        enableBox(xPlotCheckBox, !radar);
        enableBox(yPlotCheckBox, !radar);
        enableBox(zPlotCheckBox, !radar);
        // reflev is clamped into 0 to 3 before indexing REFLEVS.
        refLevMonLabel.setText("RefLev: " + REFLEVS[Math.min(Math.max(record().reflev, 0), 3)]);
        // The unit button works only for magnetic probes, whose readings convertMonValue can
        // change.
        unitMonButton.setEnabled(Const.magnetic(record().pN));
        monitDataTable.setModel(new MonitoringTableModel(idx));
        monitDataTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        unitMonButton.setText(unitEMon);
        buildPlot();
    }

    private static void buildPlot() {
        // The viewport height is 0 before layout, so 300 px is used then; a new panel each time
        // also resets the zoom.
        int height = plotScrollPane.getViewport().getHeight();
        monitPlotPanel = new MonitPlotPanel(monitDataTable.getRowCount(), height > 0 ? height : 300);
        plotScrollPane.setViewportView(monitPlotPanel);
        monitPlotPanel.select();
    }

    static void previousPlay() {
        // The spinner returns null past either end, so the value stays at the first or last
        // record.
        Object value = monitSpinner.getPreviousValue();
        if (value != null)
            monitSpinner.setValue(value);
    }

    static void nextPlay() {
        Object value = monitSpinner.getNextValue();
        if (value != null)
            monitSpinner.setValue(value);
    }

    void changeUnitMon() {
        // Cycles through the MAG_UNITS indexes 0, 1, 2 and back to 0.
        unitMon = (byte) ((unitMon + 1) % Const.MAG_UNITS.length);
        if (monitDat != null)
            showRecord();
    }

    static void viewReset() {
        if (monitDat != null)
            buildPlot();
    }

    /**
     * Rebuilds the shown tables from the data held, so time format and units apply, and redraws.
     */
    static void refreshViews() {
        // showSnapshots brings the Snapshots tab forward, so the tab shown before is restored
        // afterwards.
        if (snapShot.length > 0) {
            int tab = tabs.getSelectedIndex();
            showSnapshots();
            tabs.setSelectedIndex(tab);
        }
        // The table is rebuilt for the same record kind, while the plot panel is kept with its
        // range recomputed.
        if (monitDat != null) {
            monitDataTable.setModel(new MonitoringTableModel(monitIdx()));
            monitPlotPanel.setMinMax();
            monitPlotPanel.repaint();
        }
        wJF.wavesPanel.repaint();
    }

    void closeMonitoring() {
        // Every monitoring view returns to its empty state, including the spinner range of 1 to 1.
        monitDat = null;
        monitPlotPanel = null;
        monitDataTable.setModel(new DefaultTableModel());
        plotScrollPane.setViewportView(null);
        monitSpinner.setModel(new SpinnerNumberModel(1, 1, 1, 1));
        log("Monitoring closed");
    }

    /*
     * files
     */

    /**
     * The file the user picks, or null.
     */
    private File chooseFile(boolean save, String ext) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(ext.toUpperCase() + " files", ext));
        if ((save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION)
            return null;
        File file = chooser.getSelectedFile();
        // The extension is added only when the name has no dot: "run1" becomes "run1.wav", while
        // "run.1" is kept as typed.
        if (save && !file.getName().contains("."))
            file = new File(file.getPath() + "." + ext);
        return file;
    }

    void saveMonitoring() {
        if (monitDat == null) {
            message("No monitoring data to save");
            return;
        }
        File file = chooseFile(true, "wav");
        if (file == null)
            return;
        // The file holds the Java serialization of the whole record array, as openReport reads it
        // back.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(monitDat);
            log("Monitoring saved to " + file);
        } catch (IOException e) {
            message("Save failed: " + e.getMessage());
        }
    }

    void openReport() {
        File file = chooseFile(false, "wav");
        if (file == null)
            return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // When reading fails, the assignment never happens, so the data loaded before stays
            // shown.
            monitDat = (AcquDat[]) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            message("Open failed: " + e.getMessage());
            return;
        }
        showMonitoring();
        log("Monitoring opened from " + file);
    }

    void exportMonitoring() {
        if (monitPlotPanel == null) {
            message("No monitoring plot to export");
            return;
        }
        File file = chooseFile(true, "png");
        if (file == null)
            return;
        try {
            // The plot is drawn into an image by the panel and written as PNG.
            ImageIO.write(monitPlotPanel.renderImage(true), "png", file);
            log("Plot exported to " + file);
        } catch (IOException e) {
            message("Export failed: " + e.getMessage());
        }
    }

    /**
     * The table of the shown tab, or null on the Waves tab.
     */
    private static JTable shownTable() {
        // Tab indexes follow the order the tabs were added in the constructor.
        switch (tabs.getSelectedIndex()) {
            case 1:
                return snapTable;
            case 2:
                return monitDataTable;
            default:
                return null;
        }
    }

    void printReport() {
        JTable table = shownTable();
        if (table == null || table.getRowCount() == 0) {
            message("No table to print on this tab");
            return;
        }
        try {
            // Printing runs the table's own print dialog; a refused or failed print is reported.
            table.print();
        } catch (PrinterException e) {
            message("Print failed: " + e.getMessage());
        }
    }

    /*
     * settings
     */

    private static void readSettings() {
        // Missing keys fall back to the defaults; unitT is derived from the stored unit.
        port = prefs.get("port", DEFAULT_PORT);
        unit4T = (byte) prefs.getInt("unit4T", 0);
        unitT = unit4T == 1 ? "\u00B0F" : "\u00B0C";
        interval = prefs.getInt("interval", DEFAULT_INTERVAL);
    }

    private static void showSettings(String p, int unit, int seconds) {
        portComboBox.setSelectedItem(p);
        unitComboBox.setSelectedIndex(unit);
        intervalField.setText(Integer.toString(seconds));
    }

    void openSettings() {
        if (settingsDialog == null) {
            portComboBox = new JComboBox<String>();
            portComboBox.setEditable(true);
            unitComboBox = new JComboBox<String>(new String[] {"\u00B0C", "\u00B0F"});
            intervalField = new JTextField(6);
            settingsTabs = new JTabbedPane();
            String[] names = {"Connection", "Units", "Monitoring"};
            String[] labels = {"Serial port", "Temperature", "Interval (s)"};
            Component[] fields = {portComboBox, unitComboBox, intervalField};
            for (int i = 0; i < names.length; i++) {
                JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                panel.add(new JLabel(labels[i]));
                panel.add(fields[i]);
                settingsTabs.addTab(names[i], panel);
            }
            settingsTabs.addChangeListener(new FrameTabChangeListener());
            JPanel buttons = new JPanel();
            JButton apply = new JButton("Apply");
            apply.addActionListener(new FrameApplyListener());
            JButton revert = new JButton("Revert");
            revert.addActionListener(new FrameRevertListener());
            JButton defaults = new JButton("Defaults");
            defaults.addActionListener(new FrameDefaultsListener());
            buttons.add(apply);
            buttons.add(revert);
            buttons.add(defaults);
            settingsDialog = new JDialog(this, "Settings");
            settingsDialog.add(settingsTabs, BorderLayout.CENTER);
            settingsDialog.add(buttons, BorderLayout.SOUTH);
        }
        // The port list is refreshed and the fields reset to the stored values each time the
        // dialog opens, so edits not applied earlier are dropped.
        settingsTabChanged();
        revertSettings();
        settingsDialog.pack();
        settingsDialog.setLocationRelativeTo(this);
        settingsDialog.setVisible(true);
    }

    /**
     * Entering the Connection tab lists the serial ports present now.
     */
    static void settingsTabChanged() {
        if (settingsTabs.getSelectedIndex() != 0)
            return;
        // The typed text is read before the list is cleared and put back after it is refilled, so
        // a port name not found among the present ports is kept.
        Object typed = portComboBox.getEditor().getItem();
        portComboBox.removeAllItems();
        for (SerialPort p : SerialPort.getCommPorts())
            portComboBox.addItem(p.getSystemPortPath());
        portComboBox.setSelectedItem(typed);
    }

    static void applySettings() {
        try {
            // The interval is parsed first; when it fails, nothing is applied or stored.
            interval = Integer.parseInt(intervalField.getText().trim());
        } catch (NumberFormatException e) {
            message("The interval must be a whole number of seconds");
            return;
        }
        port = portComboBox.getEditor().getItem().toString().trim();
        unit4T = (byte) unitComboBox.getSelectedIndex();
        unitT = unit4T == 1 ? "\u00B0F" : "\u00B0C";
        prefs.put("port", port);
        prefs.putInt("unit4T", unit4T);
        prefs.putInt("interval", interval);
        try {
            // flush writes the values out now; a failure is reported, but the new values stay in
            // use for this run.
            prefs.flush();
        } catch (BackingStoreException e) {
            message("Settings not stored: " + e.getMessage());
        }
        log("Settings applied: port " + port + ", " + unitT + ", interval " + interval + " s");
        refreshViews();
    }

    static void revertSettings() {
        // Shows the stored values in the fields only; nothing changes until Apply.
        showSettings(prefs.get("port", DEFAULT_PORT), prefs.getInt("unit4T", 0), prefs.getInt("interval", DEFAULT_INTERVAL));
    }

    static void restoreSettings() {
        // Shows the default values in the fields only; they are stored once Apply is pressed.
        showSettings(DEFAULT_PORT, 0, DEFAULT_INTERVAL);
    }

    /*
     * view, edit and help
     */

    static void toggleHour() {
        // The pattern toggles between HH.mm.ss and hh.mm.ss a; refreshViews rebuilds the tables so
        // they use the new form.
        tf = new SimpleDateFormat(tf.toPattern().startsWith("HH") ? "hh.mm.ss a" : "HH.mm.ss");
        refreshViews();
    }

    void changeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(lookAndFeelGroup.getSelection().getActionCommand());
        } catch (Exception e) {
            message("Look and feel failed: " + e.getMessage());
            return;
        }
        // Every open window, dialogs included, is updated to the new look and feel.
        for (Window w : Window.getWindows())
            SwingUtilities.updateComponentTreeUI(w);
    }

    static void copyTable() {
        JTable table = shownTable();
        if (table == null || table.getSelectedRowCount() == 0) {
            message("No table rows are selected");
            return;
        }
        StringBuilder text = new StringBuilder();
        // Tab-separated text: a header of column names, then one line per selected row with the
        // values as the table shows them.
        for (int c = 0; c < table.getColumnCount(); c++)
            text.append(c > 0 ? "\t" : "").append(table.getColumnName(c));
        for (int r : table.getSelectedRows()) {
            text.append('\n');
            for (int c = 0; c < table.getColumnCount(); c++)
                text.append(c > 0 ? "\t" : "").append(table.getValueAt(r, c));
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.toString()), null);
        log(table.getSelectedRowCount() + " rows copied");
    }

    static void pasteClipboard() {
        // The permanent focus owner is used because opening the menu moves focus only for the
        // moment.
        Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (focus instanceof JTextComponent)
            ((JTextComponent) focus).paste();
        else
            message("Click the text field to paste into first");
    }

    private static void showText(String title, JComponent content) {
        JDialog dialog = new JDialog(wJF, title);
        dialog.add(new JScrollPane(content));
        dialog.setSize(600, 450);
        dialog.setLocationRelativeTo(wJF);
        dialog.setVisible(true);
    }

    static void openHelp() {
        try {
            JEditorPane page = new JEditorPane(WavesJFrame.class.getResource("help.html"));
            page.setEditable(false);
            showText("Help", page);
        } catch (IOException e) {
            message("Help page missing: " + e.getMessage());
        }
    }

    static void showLog() {
        JTextArea text = new JTextArea(logText());
        text.setEditable(false);
        showText("Log", text);
    }

    static void showAbout() {
        // The probe name and type appear only while the acquisition thread is alive.
        message("Waves 1.0\nClient of the hand-held field meter\n"
                + (connected() ? "Connected probe: " + Const.probeName(oneShot.ProbePN) + " "
                + Const.probeType(Const.probeName(oneShot.ProbePN)) : "Not connected"));
    }

    static void exitProgram() {
        // disconnect waits for the acquisition thread and closes the port before the log entry and
        // exit.
        wJF.disconnect();
        log("Exit");
        System.exit(0);
    }
}
