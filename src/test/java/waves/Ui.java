/*
 * Lets the tests drive the real window as a user would. start runs the program's main and a daemon
 * thread that closes any modal dialog every 100 ms, answering option panes with answer and file
 * choosers with file, so clicks that open dialogs can return. Clicks and other changes go through
 * edt, which runs them on the event thread and waits. mark, waitLog and waitText then poll the log
 * or a label for up to 20 s. Device starts the meter process behind socat, points WavesJFrame.port
 * at its end and keeps its console output.
 */
package waves;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program, works its controls on the event thread as a user would, answers
 * its modal dialogs and waits for the event log.
 */
class Ui {
    /** What a confirm or message dialog is answered with. */
    static volatile Object answer = JOptionPane.YES_OPTION;
    /** The file a file chooser is given; null cancels it. */
    static volatile File file;
    /** Titles of the modal dialogs closed so far. */
    static final List<String> closed = Collections.synchronizedList(new ArrayList<String>());

    static WavesJFrame start(String... args) throws Exception {
        // start returns WavesJFrame.wJF, so main must have set it before returning.
        WavesJFrame.main(args);
        // A click runs inside invokeAndWait and blocks while its modal dialog is open. The
        // dialog's event loop still runs this runnable, which closes the dialog and lets the click
        // return.
        Thread closer = new Thread() {
            public void run() {
                while (true) {
                    Const.sleep(100);
                    edt(new Runnable() {
                        public void run() {
                            closeDialogs();
                        }
                    });
                }
            }
        };
        // The thread is a daemon, so its endless loop does not keep the JVM alive.
        closer.setDaemon(true);
        closer.start();
        return WavesJFrame.wJF;
    }

    static void closeDialogs() {
        for (Window w : Window.getWindows()) {
            // Non-modal dialogs are left open, so tests can inspect them.
            if (!(w instanceof JDialog) || !w.isShowing() || !((JDialog) w).isModal())
                continue;
            JDialog dialog = (JDialog) w;
            // Each closed title is recorded, so a test can see that a dialog opened even when it
            // leaves no other trace.
            closed.add(dialog.getTitle());
            JOptionPane pane = find(dialog, JOptionPane.class);
            JFileChooser chooser = find(dialog, JFileChooser.class);
            if (pane != null) {
                // Setting the value closes the option pane's dialog with that answer. A chooser is
                // approved with file, or cancelled when file is null, and any other modal dialog
                // is disposed.
                pane.setValue(answer);
            } else if (chooser != null && file != null) {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            } else if (chooser != null) {
                chooser.cancelSelection();
            } else {
                dialog.dispose();
            }
        }
    }

    static <T> T find(Container c, Class<T> type) {
        // Searches depth-first in component order. c itself is not tested, and null means no
        // match.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            // Matches the exact text; the first such button found depth-first wins.
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = button((Container) k, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    static void edt(Runnable r) {
        try {
            // Waits for the runnable, so its effects are visible when edt returns. It must not be
            // called on the event thread, and an exception from the runnable comes back wrapped in
            // a RuntimeException.
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void click(final AbstractButton b) {
        edt(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /** Clicks a button of the main window by its text. */
    static void click(String text) {
        // A missing button is passed on as null, so doClick throws and edt rethrows.
        click(button(WavesJFrame.wJF.getContentPane(), text));
    }

    /** Clicks the item of a menu of the menu bar. */
    static void click(String menu, String item) {
        JMenuBar bar = WavesJFrame.wJF.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            // Only the top-level menus of the bar are searched; items inside submenus are not
            // reached.
            if (m == null || !m.getText().equals(menu))
                continue;
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j) != null && m.getItem(j).getText().equals(item)) {
                    click(m.getItem(j));
                    return;
                }
        }
        fail("no menu item " + menu + " > " + item);
    }

    static int mark() {
        // Returns the log's current length; text written later lies past it.
        return WavesJFrame.logText().length();
    }

    /** Waits for text in the log written since mark. */
    static void waitLog(int mark, String text) {
        long end = System.currentTimeMillis() + 20000;
        // Assumes the log only grows, since substring(mark) throws if the log becomes shorter than
        // mark. Polls every 50 ms for 20 s, then fails and shows the new log text.
        while (!WavesJFrame.logText().substring(mark).contains(text)) {
            if (System.currentTimeMillis() > end)
                fail("the log lacks \"" + text + "\":\n" + WavesJFrame.logText().substring(mark));
            Const.sleep(50);
        }
    }

    static String text(Object c) {
        // Any object other than a JLabel or an AbstractButton, menus included, makes the cast
        // throw.
        return c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText();
    }

    /** Waits for a label, button or menu to show text. */
    static void waitText(Object c, String text) {
        long end = System.currentTimeMillis() + 20000;
        while (!text(c).contains(text)) {
            if (System.currentTimeMillis() > end)
                fail("\"" + text(c) + "\" does not show \"" + text + "\"");
            Const.sleep(50);
        }
    }

    /**
     * The meter's stand-in behind socat, started by stubs/device.sh with its end of the program at
     * port.
     */
    static class Device {
        /**
         * This is the program's end of the link; the device end is passed below through WAVES_DEV.
         */
        final String port = "/tmp/waves-pc-test";
        final Process process;
        /**
         * A StringBuffer, since the drain thread appends while tests read it.
         */
        final StringBuffer console = new StringBuffer();

        Device(String... args) throws IOException {
            List<String> cmd = new ArrayList<String>(Arrays.asList("bash", "stubs/device.sh"));
            cmd.addAll(Arrays.asList(args));
            ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
            builder.environment().put("WAVES_PC", port);
            builder.environment().put("WAVES_DEV", "/tmp/waves-dev-test");
            process = builder.start();
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Blocks until the script prints ready. Earlier lines are kept in console, and if the
            // output ends first the test fails.
            while ((line = out.readLine()) != null && !line.contains("ready"))
                console.append(line).append('\n');
            if (line == null)
                fail("the stand-in did not start: " + console);
            // Keeps reading the merged output, so the process never stalls on a full pipe and key
            // confirmations reach console.
            Thread drain = new Thread() {
                public void run() {
                    try {
                        for (String l; (l = out.readLine()) != null; )
                            console.append(l).append('\n');
                    } catch (IOException e) {
                        // the stand-in has stopped
                    }
                }
            };
            drain.setDaemon(true);
            drain.start();
            // The program's next Connect opens this device.
            WavesJFrame.port = port;
        }

        /** A key of the meter, typed at the stand-in's console. */
        void key(String line) throws IOException {
            // Writes the line and a newline to the process's standard input; flush sends it at
            // once.
            process.getOutputStream().write((line + "\n").getBytes());
            process.getOutputStream().flush();
        }

        /** Stops the stand-in; with socat kept, the link stays but nothing answers. */
        void stop(boolean keepSocat) throws InterruptedException {
            // Descendants go first, because destroying the bash process alone would not end its
            // children. With keepSocat, only those whose command ends in java are destroyed.
            for (Iterator<ProcessHandle> it = process.descendants().iterator(); it.hasNext(); ) {
                ProcessHandle h = it.next();
                if (!keepSocat || h.info().command().orElse("").endsWith("java"))
                    h.destroy();
            }
            if (keepSocat)
                return;
            process.destroy();
            // Waits for the script to end before returning.
            process.waitFor();
        }
    }
}
