package lorsaria.tesoftware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.controller.Parts;

/** Q factor against a stand-in TE3002 measuring the series RLC load (25 ohm, 1 uH, 100 pF). */
public class QFactorTest {

    static Brain brain;

    @BeforeClass
    public static void start() throws Exception {
        Harness.startStandIn(3002, "rlc");
        brain = new Brain();
        brain.postInit();
    }

    @AfterClass
    public static void stop() throws Exception {
        Harness.stopStandIn();
    }

    @Test
    public void qFactorOfTheSeriesResonance() throws Exception {
        Harness.press(Parts.gui(brain).menu_qfactor);
        QFactorCalculator q = Harness.window(QFactorCalculator.class);
        Harness.edt(() -> q.parameter.setSelectedIndex(1)); // S21: a band pass loaded by both ports
        q.measurefreqbox.setText("15");
        q.measured.setText("");
        Harness.press(q.go);
        assertTrue(Harness.waitFor(() -> !q.measured.getText().isEmpty() && q.go.isEnabled(), 60000));
        // omega0 L / (R + 2 Z0) = 100 / 125
        assertEquals(0.8, Misc.parseD(q.measured.getText()), 0.01);
        q.dispose();
    }
}
