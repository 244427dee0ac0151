package lorsaria.tesoftware;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helpers: the stand-in analyser behind socat, waiting, and answering the program's dialogs. */
public final class Harness {

    public static final String PORT = "/dev/ttyUSB7";
    private static Process standIn;

    /** Starts stubs/analyser.sh for a model and load, and waits until its port is there. */
    public static void startStandIn(int model, String load) throws Exception {
        stopStandIn();
        standIn = new ProcessBuilder("bash", "stubs/analyser.sh", "" + model, load, PORT)
                .redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
        waitFor(() -> new File(PORT).exists(), 10000);
        Thread.sleep(2500); // the stand-in's own start
    }

    public static void stopStandIn() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
            standIn = null;
            waitFor(() -> !new File(PORT).exists(), 5000);
        }
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    /** Waits for a JOptionPane dialog, answers it with value and returns its message, or null. */
    public static String answer(Object value) throws InterruptedException {
        JOptionPane pane = waitForDialog(JOptionPane.class);
        if (pane == null) return null;
        SwingUtilities.invokeLater(() -> pane.setValue(value));
        waitFor(() -> !pane.isShowing(), 5000);
        return String.valueOf(pane.getMessage());
    }

    /** Waits for a file chooser dialog and approves it with file. */
    public static void choose(File file) throws InterruptedException {
        JFileChooser chooser = waitForDialog(JFileChooser.class);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        waitFor(() -> !chooser.isShowing(), 5000);
    }

    /** Waits for a colour chooser dialog and confirms it with color. */
    public static void chooseColor(Color color) throws InterruptedException {
        JColorChooser chooser = waitForDialog(JColorChooser.class);
        JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(chooser);
        SwingUtilities.invokeLater(() -> {
            chooser.setColor(color);
            dialog.getRootPane().getDefaultButton().doClick();
        });
        waitFor(() -> !dialog.isShowing(), 5000);
    }

    /** The showing window of a kind, such as a calculator opened from a menu, or null. */
    public static <T extends Window> T window(Class<T> kind) {
        for (Window w : Window.getWindows())
            if (kind.isInstance(w) && w.isShowing()) return kind.cast(w);
        return null;
    }

    /** Clicks a button on the event thread without waiting, since it may open a modal dialog. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Clicks a button on the event thread, as a user does, and waits for its handling. */
    public static void press(AbstractButton button) throws Exception {
        edt(button::doClick);
    }

    /** Runs a change to the program's controls on the event thread and waits for it. */
    public static void edt(Runnable change) throws Exception {
        SwingUtilities.invokeAndWait(change);
    }

    private static <T extends Component> T waitForDialog(Class<T> kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                T found = w instanceof JDialog && w.isShowing() ? find(w, kind) : null;
                if (found != null) return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static <T extends Component> T find(Component c, Class<T> kind) {
        if (kind.isInstance(c)) return kind.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T p = find(child, kind);
                if (p != null) return p;
            }
        return null;
    }
}
