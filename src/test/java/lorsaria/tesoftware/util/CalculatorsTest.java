/*
 * Tests three calculators from the Utilities menu on traces added through the event thread: curve
 * smoothing, type conversion and linear phase deviation. In each test, Go is expected to add a new
 * selected trace named after its source. A bad entry is then expected to raise the calculator's
 * error dialog, and the window is disposed at the end.
 */
package lorsaria.tesoftware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.controller.Parts;
import lorsaria.tesoftware.view.GUI;

/** The calculators of the Utilities menu that work on traces. */
public class CalculatorsTest {

    static Brain brain;
    static GUI gui;

    @BeforeClass
    public static void start() {
        brain = new Brain();
        gui = Parts.gui(brain);
        brain.postInit();
    }

    /**
     * Adds the points as a new trace in the series combo on the event thread and returns it for
     * the checks.
     */
    static Series trace(String name, DataPoint... points) throws Exception {
        Series s = new Series(name);
        for (DataPoint p : points) s.add(p);
        Harness.edt(() -> gui.seriesbox.addItem(s));
        return s;
    }

    @Test
    public void curveSmoothingAveragesOverTheWindow() throws Exception {
        // no is created first and used only later, as a trace whose name is the start of noisy's.
        Series no = trace("no", new DataPoint.Spectrum(1, 6), new DataPoint.Spectrum(2, 6), new DataPoint.Spectrum(3, 6));
        Series s = trace("noisy", new DataPoint.Spectrum(1, 0), new DataPoint.Spectrum(2, 3),
                new DataPoint.Spectrum(3, 0), new DataPoint.Spectrum(4, 3), new DataPoint.Spectrum(5, 0));
        Harness.press(gui.menu_filter);
        MeanCalculator m = Harness.window(MeanCalculator.class);
        // With a window of 3 and alpha 0, the point at 2 averages 0, 3 and 0 to 1, and the point
        // at 3 averages 3, 0 and 3 to 2.
        m.window.setText("3");
        m.alpha.setText("0");
        Harness.press(m.go);
        Series out = (Series) gui.seriesbox.getSelectedItem();
        assertEquals("noisy filtered", out.name);
        assertEquals(2, out.get(1).getElement(0), 0);
        assertEquals(1, out.get(1).getElement(1), 1e-12);
        assertEquals(2, out.get(2).getElement(1), 1e-12);

        // A trace whose name begins that one's gets its own result, and the first stays as it was.
        Harness.edt(() -> m.series.setSelectedItem(no));
        Harness.press(m.go);
        assertEquals("no filtered", ((Series) gui.seriesbox.getSelectedItem()).name);
        assertEquals("noisy filtered", out.name);
        assertEquals(2, out.get(2).getElement(1), 1e-12);

        m.window.setText("4");
        // The even window is rejected with a dialog, so the click must not wait.
        Harness.click(m.go);
        assertEquals("Window Size must be an odd integer between 3 and 100", Harness.answer(JOptionPane.OK_OPTION));
        m.dispose();
    }

    @Test
    public void typeConverterTurnsImpedanceIntoReflection() throws Exception {
        // The result 0.5 = (150 - 50) / (150 + 50) requires the converter's reference impedance to
        // start at 50.
        trace("z", new DataPoint.Impedance(10, new Complex(150, 0)));
        Harness.press(gui.menu_typeconverter);
        TypeConverter t = Harness.window(TypeConverter.class);
        assertEquals("Reflection", t.result_type.getText());
        Harness.press(t.convert_button);
        Series out = (Series) gui.seriesbox.getSelectedItem();
        assertEquals("z converted", out.name);
        assertEquals(0.5, ((DataPoint.Reflection) out.get(0)).g.r, 1e-12);

        // 0 is below the accepted range of 1 to 1000.
        t.conversion_z0.setText("0");
        Harness.click(t.convert_button);
        assertEquals("z0 must be a valid number between 1.0 and 1000.0", Harness.answer(JOptionPane.OK_OPTION));
        t.dispose();
    }

    @Test
    public void linearPhaseDeviationRemovesTheFittedLine() throws Exception {
        // a 1 ns delay: -0.36 degrees per MHz, plus 5 degrees at 4 MHz
        double[] extra = {0, 0, 0, 5};
        DataPoint[] p = new DataPoint[4];
        // Unit-magnitude points at 1 to 4 MHz have phases of -0.36, -0.72 and -1.08 degrees, and
        // -1.44 + 5 = 3.56 degrees at 4 MHz.
        for (int i = 0; i < 4; i++)
            p[i] = new DataPoint.Transmission(i + 1, Complex.pol(1, Math.toRadians(-0.36 * (i + 1) + extra[i])));
        trace("delay", p);
        Harness.press(gui.menu_lineardeviation);
        LinearDeviationCalculator l = Harness.window(LinearDeviationCalculator.class);
        Harness.press(l.fit);
        l.slope.setText("1");
        l.offset.setText("0");
        // Fit runs first and the slope and offset are then set by hand. The deviation is expected
        // to be 0 at 1 MHz and to keep the added 5 degrees at 4 MHz.
        Harness.press(l.go);
        Series out = (Series) gui.seriesbox.getSelectedItem();
        assertEquals("delay lin. ph. dev.", out.name);
        assertEquals(0, ((DataPoint.Phase) out.get(0)).p, 1e-9);
        assertEquals(5, ((DataPoint.Phase) out.get(3)).p, 1e-9);

        // x cannot be read as a number, so Go reports an error instead of making a trace.
        l.offset.setText("x");
        Harness.click(l.go);
        assertEquals("Invalid numbers", Harness.answer(JOptionPane.OK_OPTION));
        l.dispose();
    }
}
