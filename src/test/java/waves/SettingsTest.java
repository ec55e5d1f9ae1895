/*
 * Checks the Settings dialog and the View, Edit and Help menus on a window started with -test,
 * which logs that it uses the emulated probe, so no device process is needed. Applied settings are
 * stored in Java Preferences and read back by a second JVM that runs this class's main. That JVM
 * connects, exits through File > Exit and prints what it read and the acquiring flag for the
 * parent to check. The other tests take a snapshot with Record and check the 12-hour clock, look
 * and feel switching, clipboard copy and paste, and the help, log and about texts.
 */
package waves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings, view, edit and help menus.
 */
public class SettingsTest {
    static WavesJFrame f;

    @BeforeClass
    public static void start() throws Exception {
        f = Ui.start("-test");
    }

    /** The program started again in a process of its own, exited through File > Exit. */
    public static void main(String[] args) throws Exception {
        Ui.start("-test");
        // This runs in the child JVM and prints the port and unit it read from the stored
        // settings.
        System.out.println("port=" + WavesJFrame.port + " unit=" + WavesJFrame.unitT);
        // The hook runs at JVM exit, after Exit has done its own work, so it prints the state that
        // Exit left.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                System.out.println("acquiring=" + Acqu.acquiring);
            }
        });
        Ui.click("Instrument", "Connect");
        // Waiting for a temperature makes Exit happen on a live connection.
        Ui.waitText(WavesJFrame.wJF.tempMenu, "T:+");
        Ui.click("File", "Exit");
    }

    static JDialog dialog(String title) {
        // Only a showing JDialog with exactly this title counts; if none is found the test fails.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                return (JDialog) w;
        throw new AssertionError("no dialog " + title);
    }

    static void settings(final String port, final int unit, final String interval, String button) {
        // Values are typed into the dialog fields on the event thread. A null button leaves them
        // unapplied.
        Ui.edt(new Runnable() {
            public void run() {
                WavesJFrame.portComboBox.getEditor().setItem(port);
                WavesJFrame.unitComboBox.setSelectedIndex(unit);
                WavesJFrame.intervalField.setText(interval);
            }
        });
        if (button != null)
            Ui.click(Ui.button(WavesJFrame.settingsDialog.getContentPane(), button));
    }

    @Test
    public void settingsAreAppliedKeptAfterARestartRevertedAndDefaulted() throws Exception {
        Ui.click("Settings", "Settings\u2026");
        // Unit index 1 is Fahrenheit, as the asserted unitT shows.
        settings("/tmp/waves-pc", 1, "5", "Apply");
        assertEquals("/tmp/waves-pc", WavesJFrame.port);
        assertEquals("\u00B0F", WavesJFrame.unitT);
        assertEquals(5, WavesJFrame.interval);
        Ui.click("Instrument", "Connect");
        Ui.waitText(f.tempMenu, "T:+74.3\u00B0F");
        Ui.click("Record");
        // A snapshot taken in °F carries tempCF 1.
        assertEquals(1, WavesJFrame.snapShot[WavesJFrame.snapShot.length - 1].tempCF);
        Ui.click("Instrument", "Disconnect");
        // a new start reads the stored settings; its Exit stops the acquisition first
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.util.prefs.userRoot="
                + System.getProperty("java.util.prefs.userRoot"), "waves.SettingsTest").redirectErrorStream(true).start();
        // \A makes the scanner return the child's whole output as one token, so this blocks until
        // the child closes its output.
        String out = new Scanner(child.getInputStream()).useDelimiter("\\A").next();
        assertEquals(out, 0, child.waitFor());
        assertTrue(out, out.contains("port=/tmp/waves-pc unit=\u00B0F") && out.contains("acquiring=false"));
        // Revert discards the typed values and shows the applied ones again: interval 5 and unit
        // 1.
        settings("/dev/ttyS9", 0, "9", "Revert");
        assertEquals("5", WavesJFrame.intervalField.getText());
        assertEquals(1, WavesJFrame.unitComboBox.getSelectedIndex());
        // Defaults only fill the fields. The applied interval stays 5 until Apply stores 10 in the
        // preferences.
        Ui.click(Ui.button(WavesJFrame.settingsDialog.getContentPane(), "Defaults"));
        assertEquals("/dev/ttyUSB0", WavesJFrame.portComboBox.getEditor().getItem());
        assertEquals("10", WavesJFrame.intervalField.getText());
        assertEquals(5, WavesJFrame.interval);
        Ui.click(Ui.button(WavesJFrame.settingsDialog.getContentPane(), "Apply"));
        assertEquals(10, Preferences.userNodeForPackage(WavesJFrame.class).getInt("interval", 0));
        // entering the Connection tab lists the ports present and keeps the typed one
        settings("/tmp/typed", 0, "10", null);
        Ui.edt(new Runnable() {
            public void run() {
                WavesJFrame.settingsTabs.setSelectedIndex(2);
                WavesJFrame.settingsTabs.setSelectedIndex(0);
            }
        });
        assertEquals("/tmp/typed", WavesJFrame.portComboBox.getEditor().getItem());
        // The list holds one item per port that jSerialComm finds, while the editor keeps the
        // typed path.
        assertEquals(com.fazecast.jSerialComm.SerialPort.getCommPorts().length, WavesJFrame.portComboBox.getItemCount());
    }

    @Test
    public void twelveHourClockChangesTheShownTimes() {
        Ui.click("Record");
        // This is the time column of the first snapshot row, in 24-hour form.
        String time = WavesJFrame.snapTable.getValueAt(0, 1).toString();
        Ui.click("View", "12-hour clock");
        // The first toggle switches to AM/PM times; the second restores the original text.
        assertTrue(WavesJFrame.snapTable.getValueAt(0, 1).toString().matches(".*:\\d\\d [AP]M"));
        Ui.click("View", "12-hour clock");
        assertEquals(time, WavesJFrame.snapTable.getValueAt(0, 1));
    }

    @Test
    public void lookAndFeelItemsUpdateTheWindowsAndDialogs() {
        // Item 2 of the third menu is a submenu of look and feel names. click(menu, item) cannot
        // reach it, so its items are clicked directly.
        JMenu menu = (JMenu) f.getJMenuBar().getMenu(2).getItem(2);
        for (String name : new String[] {"Nimbus", "Metal"}) {
            for (int i = 0; i < menu.getItemCount(); i++)
                if (menu.getItem(i).getText().equals(name))
                    Ui.click(menu.getItem(i));
            assertEquals(name, UIManager.getLookAndFeel().getName());
            // The hidden probe dialog must also get the new look and feel's root pane UI, not only
            // the windows on screen.
            assertEquals(UIManager.getUI(new JRootPane()).getClass(),
                    WavesJFrame.probeShowDialog.getRootPane().getUI().getClass());
        }
    }

    @Test
    public void copyPutsTheSelectedRowsOnTheClipboardAndPasteFillsTheFocusedField() throws Exception {
        Ui.click("Record");
        Ui.edt(new Runnable() {
            public void run() {
                WavesJFrame.snapTable.setRowSelectionInterval(0, 0);
            }
        });
        Ui.click("Edit", "Copy");
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        String text = (String) clipboard.getData(DataFlavor.stringFlavor);
        // The copied text starts with tab-separated headers, and its second line is snapshot 1.
        assertTrue(text, text.startsWith("Nr\tTime\tX\t") && text.split("\n")[1].startsWith("1\t"));
        clipboard.setContents(new StringSelection("123"), null);
        // Hiding the owned windows and selecting the first tab give focus back to the main window,
        // so the trigger field can take it. The wait that follows lets the focus change complete
        // before Paste.
        Ui.edt(new Runnable() {
            public void run() {
                for (Window w : f.getOwnedWindows())
                    w.setVisible(false);
                WavesJFrame.tabs.setSelectedIndex(0);
                f.triggerField.setText("");
                f.triggerField.requestFocus();
            }
        });
        Const.sleep(500);
        Ui.click("Edit", "Paste");
        assertEquals("123", f.triggerField.getText());
        int mark = Ui.mark();
        // With the focus in the trigger field, a second Copy is expected to log that no rows are
        // selected.
        Ui.click("Edit", "Copy");
        Ui.waitLog(mark, "No table rows are selected");
    }

    @Test
    public void helpLogAndAboutShowTheirText() {
        Ui.click("Help", "Help");
        JEditorPane page = Ui.find(dialog("Help"), JEditorPane.class);
        Const.sleep(500); // the page loads in the background
        String help = page.getText();
        assertTrue(help.contains("Instrument") && help.contains("-test"));
        Ui.click("Help", "Log");
        // The log window is expected to show the message for the -test start.
        assertTrue(Ui.find(dialog("Log"), JTextArea.class).getText().contains("Started with the emulated probe"));
        int mark = Ui.mark();
        Ui.click("Help", "About");
        Ui.waitLog(mark, "Waves 1.0");
    }
}
