/*
 * Exercises the set-up dialogs against a simulated TE3002 measuring a 10 MHz crystal: serial baud
 * rate, reading and writing the unit's settings, copying calibration memory to a file and back,
 * uploading and verifying firmware, the crystal scan and the interference band scan. One Brain,
 * GUI and serial interface are built in start and shared by every test. Each dialog is opened from
 * its menu item and found with Harness.window. Background jobs are awaited by polling until a
 * button is enabled again. Tests that change the unit restore its values, because the unit's state
 * carries over between the tests.
 */
package lorsaria.tesoftware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.controller.Parts;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

/** Set-up dialogs and scans against a stand-in TE3002 measuring a 10 MHz crystal. */
public class SetupTest {

    static Brain brain;
    static GUI gui;
    static SerialInterface si;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn(3002, "crystal");
        brain = new Brain();
        gui = Parts.gui(brain);
        si = Parts.si(brain);
        brain.postInit();
    }

    @AfterClass
    public static void stop() throws Exception {
        Harness.stopStandIn();
    }

    @Test
    public void serialConfigurationChangesTheBaudRate() throws Exception {
        Harness.press(gui.menu_serconfig);
        SerialConfigViewer v = Harness.window(SerialConfigViewer.class);
        // Picks whichever of the two rates is not in use, so the selection is always a change. For
        // example, when si.baudrate is 9600, "115200" is selected and si.baudrate must then read
        // 115200.
        Harness.edt(() -> v.baudrate.setSelectedItem(si.baudrate == 9600 ? "115200" : "9600"));
        assertEquals(v.baudrate.getSelectedItem(), "" + si.baudrate);
        v.dispose();
    }

    @Test
    public void analyserConfigurationReadsAndWrites() throws Exception {
        Harness.press(gui.menu_unitconfig);
        AnalyserConfigurator a = Harness.window(AnalyserConfigurator.class);
        Harness.press(a.bt_read);
        // The read runs off the event thread; its button stays disabled until the read is done.
        assertTrue(!a.bt_read.isEnabled()); // the dialog stays live while the unit is read
        assertTrue(Harness.waitFor(() -> a.bt_read.isEnabled(), 20000));
        assertEquals("SOLT", a.cb_caltype.getSelectedItem());
        // The unit reports its calibration start in Hz (300000), and the field shows it in MHz as
        // 0.3.
        assertEquals(0.3, Misc.parseD(a.tf_calstart.getText()), 1e-9);
        a.tf_calstop.setText("200");
        Harness.press(a.bt_write);
        assertTrue(Harness.waitFor(() -> a.bt_read.isEnabled(), 20000));
        // Overwriting the field before the read proves that the 200 below came from the unit, not
        // from the field's old text.
        a.tf_calstop.setText("1");
        Harness.press(a.bt_read);
        assertTrue(Harness.waitFor(() -> a.bt_read.isEnabled(), 20000));
        assertEquals(200, Misc.parseD(a.tf_calstop.getText()), 1e-9);
        // Puts back 300 MHz, the unit's starting calibration stop, for later tests.
        a.tf_calstop.setText("300");
        Harness.press(a.bt_write);
        assertTrue(Harness.waitFor(() -> a.bt_read.isEnabled(), 20000));
        a.dispose();
    }

    static List<String> readCalibration(CalibrationReaderWriter c, File f) throws Exception {
        c.filename.setText(f.getPath());
        Harness.press(c.read);
        // Waiting on both conditions stops a half-written file from being returned; the re-enabled
        // button marks the end of the read.
        assertTrue(Harness.waitFor(() -> f.length() > 0 && c.read.isEnabled(), 30000));
        return Files.readAllLines(f.toPath());
    }

    static void writeCalibration(CalibrationReaderWriter c) throws Exception {
        Harness.press(c.write);
        // Waits for the button to go disabled first; otherwise an enabled button seen before the
        // write begins would pass at once.
        assertTrue(Harness.waitFor(() -> !c.write.isEnabled(), 5000));
        assertTrue(Harness.waitFor(() -> c.write.isEnabled(), 30000));
    }

    @Test
    public void calibrationIsReadToAFileAndWrittenBack() throws Exception {
        Harness.press(gui.menu_calreadwrite);
        CalibrationReaderWriter c = Harness.window(CalibrationReaderWriter.class);
        // createTempFile makes an empty file, so a non-zero length shows that the read has written
        // to it.
        File f = File.createTempFile("unit", ".cal");
        List<String> cal = readCalibration(c, f);
        // A header line, starting with the calibration type and kit, plus 800 data lines.
        assertEquals(801, cal.size());
        assertTrue(cal.get(0).startsWith("SOLT,N-m,"));
        String row = cal.get(1);
        // Changes the first data row's first two characters to "ff", writes the file to the unit
        // and reads it into a second file; equal lists show that the change went to the unit and
        // came back.
        cal.set(1, "ff" + row.substring(2));
        Files.write(f.toPath(), cal);
        writeCalibration(c);
        assertEquals(cal, readCalibration(c, File.createTempFile("again", ".cal")));
        // Writes the original row back so the unit's calibration is left as it was found.
        cal.set(1, row);
        Files.write(f.toPath(), cal);
        writeCalibration(c);
        c.dispose();
    }

    @Test
    public void firmwareIsUploadedAndVerified() throws Exception {
        File hex = File.createTempFile("firmware", ".hex");
        // Intel HEX records: two data records with a blank line between them, then the end record.
        Files.write(hex.toPath(), Arrays.asList(":0400000012345678E8", "", ":02000400ABCD82", ":00000001FF"));
        Harness.click(gui.menu_firmware);
        // The uploader window opens only after this erase warning is answered yes.
        assertTrue(Harness.answer(JOptionPane.YES_OPTION).contains("erase and rewrite"));
        assertTrue(Harness.waitFor(() -> Harness.window(FirmwareUploader.class) != null, 5000));
        FirmwareUploader u = Harness.window(FirmwareUploader.class);
        u.filename.setText(hex.getPath());
        Harness.click(u.write);
        assertTrue(Harness.answer(JOptionPane.OK_OPTION).startsWith("Turn off the unit."));
        assertEquals("Verify Succeeded.", Harness.answer(JOptionPane.OK_OPTION));
        assertTrue(Harness.waitFor(u.write::isEnabled, 10000));
        u.dispose();
    }

    @Test
    public void crystalScanFindsTheResonances() throws Exception {
        Harness.press(gui.menu_crystalcalc);
        CrystalScanner c = Harness.window(CrystalScanner.class);
        // With C1 10 fF and C0 5 pF, Fp ≈ 10 MHz × (1 + 10 fF / 10 pF) ≈ 10.00999 MHz, which
        // matches "Fp = 10.009".
        c.crystalfreq.setText("10.005");
        c.outtext.setText("");
        // Clicking and checking in one event-thread task lets the check run before the scan can
        // finish and enable the button again.
        Harness.edt(() -> { c.go.doClick(); assertTrue(!c.go.isEnabled()); });
        assertTrue(Harness.waitFor(() -> c.outtext.getText().contains("r  ="), 120000));
        String text = c.outtext.getText();
        assertTrue(text, text.contains("Fs = 10.0000"));
        assertTrue(text, text.contains("Fp = 10.009"));
        assertTrue(text, text.contains("R1 = 10"));
        // The scan result is expected on the system clipboard as well.
        assertTrue(Harness.waitFor(() -> text.equals(clipboard()), 5000));
        c.dispose();
    }

    static String clipboard() {
        try {
            // Any failure, such as an unavailable clipboard or non-text content, yields null, so
            // waitFor keeps polling instead of throwing.
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void interferenceScanFillsTheSpectrum() throws Exception {
        Harness.press(gui.menu_sigscan);
        BandScanner b = Harness.window(BandScanner.class);
        Harness.press(b.go);
        // spec is null until a scan has produced data.
        assertTrue(Harness.waitFor(() -> b.spec != null && b.spec.size() > 900 && b.go.isEnabled(), 30000));
        DataPoint.Spectrum peak = (DataPoint.Spectrum) b.spec.get(0);
        for (DataPoint p : b.spec)
            if (((DataPoint.Spectrum) p).v > peak.v) peak = (DataPoint.Spectrum) p;
        assertEquals(100.1, peak.f, 0.3);
        // -25 dBm is 3.16 µW, and √(3.16e-6 × 50) ≈ 0.01257 V, that is 12.57 mV.
        assertEquals(12.57, peak.v, 1.5); // -25 dBm across 50 ohm
        b.dispose();
    }
}
