/*
 * Drives the calculators that take readings from the unit (velocity factor, distance to fault,
 * electrical length and characteristic impedance) against a simulated TE3001. The Brain and GUI
 * are built once and shared. Each test opens its calculator from the menu, presses Go and reads
 * the result label through result, which polls until the label holds a number. The characteristic
 * impedance test switches the simulated load to the bare resistor partway through and then
 * restores the line, so the other tests still measure the line.
 */
package lorsaria.tesoftware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.controller.Parts;
import lorsaria.tesoftware.view.GUI;

/**
 * The calculators that take readings, against a stand-in TE3001 measuring 10 m of 50 ohm line
 * (velocity factor 0.66) ended in 100 ohm.
 */
public class UnitCalculatorsTest {

    static Brain brain;
    static GUI gui;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn(3001, "line");
        brain = new Brain();
        gui = Parts.gui(brain);
        brain.postInit();
    }

    @AfterClass
    public static void stop() throws Exception {
        Harness.stopStandIn();
    }

    /**
     * Polls for up to 60 s until the label parses to something other than NaN, then parses it
     * again to get the value.
     */
    static double result(JLabel measured) throws Exception {
        assertTrue(Harness.waitFor(() -> !Double.isNaN(Misc.parseD(measured.getText())), 60000));
        return Misc.parseD(measured.getText());
    }

    @Test
    public void velocityFactorOfTheLine() throws Exception {
        Harness.press(gui.menu_vfact);
        VelocityFactorCalculator v = Harness.window(VelocityFactorCalculator.class);
        v.length.setText("10");
        // Cleared first so that a result left in the label is not taken.
        v.measured.setText("");
        // Go takes no second press while the first one's measurement starts.
        Harness.edt(() -> { v.go.doClick(); assertTrue(!v.go.isEnabled()); });
        // The line's velocity factor of 0.66, shown as a percentage.
        assertEquals(66, result(v.measured), 0.1);
        v.dispose();
    }

    @Test
    public void distanceToTheFault() throws Exception {
        Harness.press(gui.menu_distfault);
        DistanceToFaultCalculator d = Harness.window(DistanceToFaultCalculator.class);
        d.maxdist.setText("20");
        d.vfactor.setText("66");
        // Fires the field's action listeners as Enter would, so the calculator takes the 66.
        d.vfactor.postActionEvent();
        // Counted before Go so the wait can tell when the impulse series is added.
        int listed = gui.seriesbox.getItemCount();
        Harness.press(d.go);
        // The result is final once its impulse series is listed; "0.000" stands there before it.
        assertTrue(Harness.waitFor(() -> gui.seriesbox.getItemCount() > listed, 60000));
        // The fault is the resistor at the line's end, 10 m away.
        assertEquals(10, result(d.measured), 0.5);
        d.dispose();
    }

    @Test
    public void electricalLengthOfTheLine() throws Exception {
        Harness.press(gui.menu_eleclength);
        ElectricalLengthCalculator e = Harness.window(ElectricalLengthCalculator.class);
        e.measurefreqbox.setText("10");
        e.measured.setText("");
        Harness.press(e.go);
        // At 10 MHz the wavelength in the line is 0.66 × 299792458 / 1e7 ≈ 19.79 m, so 10 m is
        // 0.505 wavelengths, about 181.9 degrees.
        assertEquals(181.8, result(e.measured), 2);
        e.dispose();
    }

    @Test
    public void characteristicImpedanceFromCableAndLoad() throws Exception {
        Harness.press(gui.menu_characimpd);
        CharacteristicImpdCalc c = Harness.window(CharacteristicImpdCalc.class);
        Harness.edt(() -> { c.measurecable.doClick(); assertTrue(!c.measurecable.isEnabled()); });
        // "waiting" shows that the cable reading is done and the calculator now wants the load.
        assertTrue(Harness.waitFor(() -> "waiting".equals(c.measured.getText()), 60000));
        Harness.startStandIn(3001, "resistor");
        Harness.press(c.measureload);
        // Matches the 50 ohm line that the cable reading was taken on.
        assertEquals(50, result(c.measured), 0.5);
        // Restores the line load for any test that runs after this one.
        Harness.startStandIn(3001, "line");
        c.dispose();
    }
}
