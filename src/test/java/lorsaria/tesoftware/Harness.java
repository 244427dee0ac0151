package lorsaria.tesoftware;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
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
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w) : null;
                if (pane != null) {
                    String message = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeLater(() -> pane.setValue(value));
                    waitFor(() -> !w.isShowing(), 5000);
                    return message;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Answers every dialog with OK until none comes for a while. */
    public static void answerAll() throws InterruptedException {
        new Thread(() -> {
            try {
                while (answer(JOptionPane.OK_OPTION) != null) { }
            } catch (InterruptedException e) { }
        }).start();
    }

    private static JOptionPane find(Component c) {
        if (c instanceof JOptionPane) return (JOptionPane) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                JOptionPane p = find(child);
                if (p != null) return p;
            }
        return null;
    }
}
