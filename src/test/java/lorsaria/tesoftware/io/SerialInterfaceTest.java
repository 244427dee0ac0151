/*
 * Builds SerialInterface objects by hand, with a Brain that never runs postInit and a GUI of its
 * own, so discovery happens only when a test asks for it. Each sweep test starts the analyser
 * process for a model, checks discovery's model, version and status text, then sweeps three points
 * and compares them with the series RLC load. The last test removes the port between listing it
 * and discovery.
 */
package lorsaria.tesoftware.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

/** Discovery and one sweep against the stand-in analyser. */
public class SerialInterfaceTest {

    static Brain brain;
    static GUI gui;

    @BeforeClass
    public static void start() throws Exception {
        brain = new Brain();
        // This separate GUI is handed to each SerialInterface, so the status text checked here
        // comes from that interface.
        gui = new GUI();
    }

    @AfterClass
    public static void stop() throws Exception {
        Harness.stopStandIn();
    }

    /**
     * Finds the stand-in of a model and sweeps its series RLC at 10, 15 and 20 MHz, with no parser
     * for a model 1000, whose polar readings are read as impedance, as the program does.
     */
    static void discoverAndSweep(int model) throws Exception {
        Harness.startStandIn(model, "rlc");
        SerialInterface si = new SerialInterface(gui, brain);
        si.discover(null);
        assertEquals(model, si.model);
        assertEquals(12.0, si.version, 0);
        assertTrue(gui.connectionstatus.getText().startsWith("TE" + model + " V12.0 on "));

        Series s = new Series("t");
        int[] done = {0};
        assertTrue(si.openPort());
        // From 10 to 20 in three points gives 10, 15 and 20 MHz. The callback records max once i
        // reaches it, and the wait below depends on that.
        si.startscan(10, 20, 3, model == 1000 ? null : new DataPoint.Impedance(0, Complex.z), "N", false, s,
                (i, max) -> { if (i == max) done[0] = max; }, false);
        assertTrue(Harness.waitFor(() -> done[0] == 3, 10000));
        assertEquals(3, s.size());
        // the stand-in's series R = 25, L = 1 uH, C = 100 pF
        for (int i = 0; i < 3; i++) {
            DataPoint.Impedance z = (DataPoint.Impedance) s.get(i);
            // At 15 MHz, for example, the reactance is 94.2 - 106.1, about -11.9 ohm.
            double w = 2 * Math.PI * (10 + 5 * i) * 1e6;
            assertEquals(10 + 5 * i, z.f, 1e-9);
            assertEquals(25, z.z.r, 1e-3);
            assertEquals(w * 1e-6 - 1 / (w * 100e-12), z.z.i, 1e-3);
        }
        si.closePort();
    }

    @Test
    public void discoversTheUnitAndSweeps() throws Exception {
        discoverAndSweep(3000);
    }

    @Test
    public void aModel1000SweepIsStoredToo() throws Exception {
        discoverAndSweep(1000);
    }

    @Test
    public void aPortThatCannotBeOpenedIsPassedOver() throws Exception {
        Harness.startStandIn(3000, "rlc");
        SerialInterface si = new SerialInterface(gui, brain);
        si.updatePortList();
        // The port handle is taken while the device exists, and stopping the process then removes
        // the device before discover tries it.
        SerialPort unplugged = SerialPort.getCommPort(Harness.PORT);
        Harness.stopStandIn();
        si.discover(unplugged);
        // The unopenable port is expected to be skipped, leaving no unit detected.
        assertEquals("no unit detected", gui.connectionstatus.getText());
    }
}
