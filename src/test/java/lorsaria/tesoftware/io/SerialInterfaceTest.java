package lorsaria.tesoftware.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

/** Discovery and one sweep against the stand-in analyser. */
public class SerialInterfaceTest {

    static SerialInterface si;
    static GUI gui;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn(3000, "rlc");
        Brain brain = new Brain();
        gui = new GUI();
        si = new SerialInterface(gui, brain);
    }

    @AfterClass
    public static void stop() throws Exception {
        Harness.stopStandIn();
    }

    @Test
    public void discoversTheUnitAndSweeps() throws Exception {
        si.discover(null);
        assertEquals(3000, si.model);
        assertEquals(12.0, si.version, 0);
        assertTrue(gui.connectionstatus.getText().startsWith("TE3000 V12.0 on "));

        Series s = new Series("t");
        int[] done = {0};
        assertTrue(si.openPort());
        si.startscan(10, 20, 3, new DataPoint.Impedance(0, Complex.z), "N", false, s,
                (i, max) -> { if (i == max) done[0] = max; }, false);
        assertTrue(Harness.waitFor(() -> done[0] == 3, 10000));
        assertEquals(3, s.size());
        // the stand-in's series R = 25, L = 1 uH, C = 100 pF
        for (int i = 0; i < 3; i++) {
            DataPoint.Impedance z = (DataPoint.Impedance) s.get(i);
            double w = 2 * Math.PI * (10 + 5 * i) * 1e6;
            assertEquals(10 + 5 * i, z.f, 1e-9);
            assertEquals(25, z.z.r, 1e-3);
            assertEquals(w * 1e-6 - 1 / (w * 100e-12), z.z.i, 1e-3);
        }
    }
}
