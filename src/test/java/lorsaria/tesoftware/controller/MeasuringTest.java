/*
 * Starts an analyser process through Harness as model 3002 with the rlc load, then drives the left
 * panel and the Chart menu. It covers single readings, linear, logarithmic and repeating sweeps,
 * the four-parameter mode, trace editing, input errors, and the charts with their difference and
 * marker readouts. Measured reflection is compared with gamma(), computed from the load's known
 * parts. All tests share one Brain, so each first selects the mode it needs and puts back fields
 * it leaves unusual, such as the start frequency.
 */
package lorsaria.tesoftware.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;
import lorsaria.tesoftware.view.TranslatedChart;

/** The left panel and the Chart menu against a stand-in TE3002 measuring the series RLC load. */
public class MeasuringTest {

    static Brain brain;
    static GUI gui;

    @BeforeClass
    public static void start() throws Exception {
        // The analyser's port must exist before Brain starts, because the connection status
        // checked later is expected to come from postInit finding it.
        Harness.startStandIn(3002, "rlc");
        brain = new Brain();
        gui = brain.gui;
        brain.postInit();
    }

    @AfterClass
    public static void stop() throws Exception {
        Harness.stopStandIn();
    }

    /** The reflection of the stand-in's load (25 ohm, 1 uH, 100 pF) against 50 ohm. */
    static Complex gamma(double mhz) {
        // At 10 MHz, w is about 6.283e7 rad/s, so the coil gives +62.8 ohm and the capacitor
        // -159.2 ohm, a net reactance of about -96.3 ohm.
        double w = 2 * Math.PI * mhz * 1e6;
        Complex z = new Complex(25, w * 1e-6 - 1 / (w * 100e-12));
        // Gamma is (Z - 50) / (Z + 50), so at 10 MHz it is (-25 - 96.3j) / (75 - 96.3j).
        return z.sub(new Complex(50)).div(z.add(new Complex(50)));
    }

    static Series sweep(String start, String stop, String samples, boolean log) throws Exception {
        (log ? gui.logarithmic : gui.linear).setSelected(true);
        gui.startfreq.setText(start);
        gui.stopfreq.setText(stop);
        gui.samples.setText(samples);
        Harness.press(gui.go);
        assertTrue(Harness.waitFor(() -> gui.go.isEnabled() && !gui.progress.isVisible(), 20000));
        return (Series) gui.seriesbox.getSelectedItem();
    }

    @Test
    public void connectShowsTheUnitAndEnablesItsControls() {
        assertEquals("TE3002 V12.0 on ttyUSB7", gui.connectionstatus.getText());
        assertTrue(gui.go.isEnabled() && gui.modesel.isEnabled() && gui.menu_calreadwrite.isEnabled());
        assertEquals(3, gui.modesel.getItemCount());
    }

    @Test
    public void singleReadingAddsOnePoint() throws Exception {
        Harness.edt(() -> gui.modesel.setSelectedIndex(0));
        Harness.press(gui.single);
        // Single mode reads only the start frequency, so stop is left empty; Sweep is pressed
        // afterwards so later tests sweep again.
        Series s = sweep("12.5", "", "1", false);
        Harness.press(gui.sweep);
        assertEquals(1, s.size());
        DataPoint.Reflection p = (DataPoint.Reflection) s.get(0);
        assertEquals(12.5, p.f, 1e-9);
        assertEquals(gamma(12.5).r, p.g.r, 1e-5);
        assertEquals(gamma(12.5).i, p.g.i, 1e-5);
    }

    @Test
    public void linearAndLogSweepsFillTheTrace() throws Exception {
        Harness.edt(() -> gui.modesel.setSelectedIndex(0));
        Series s = sweep("1", "100", "3", false);
        // A linear sweep of three samples from 1 to 100 puts the middle point at (1 + 100) / 2 =
        // 50.5.
        assertEquals(50.5, s.get(1).getElement(0), 1e-6);
        // Logarithmic spacing puts the middle point at sqrt(1 * 100) = 10.
        s = sweep("1", "100", "3", true);
        assertEquals(3, s.size());
        DataPoint.Reflection p = (DataPoint.Reflection) s.get(1);
        assertEquals(10, p.f, 1e-6);
        assertEquals(gamma(10).r, p.g.r, 1e-5);
        assertEquals(gamma(10).i, p.g.i, 1e-5);
    }

    @Test
    public void repeatRunsUntilStop() throws Exception {
        Harness.edt(() -> gui.modesel.setSelectedIndex(0));
        Harness.edt(() -> gui.linear.setSelected(true));
        gui.samples.setText("5");
        Harness.edt(() -> gui.repeat.setSelected(true));
        Harness.press(gui.go);
        Series s = (Series) gui.seriesbox.getSelectedItem();
        // Repeat refills the same trace. Once five points are in, a different first point object
        // shows that a second pass has begun.
        assertTrue(Harness.waitFor(() -> s.size() == 5, 10000));
        DataPoint first = s.get(0);
        assertTrue(Harness.waitFor(() -> s.get(0) != first, 5000));
        Harness.press(gui.stop);
        Harness.edt(() -> gui.repeat.setSelected(false));
        assertTrue(gui.go.isEnabled());
        // A restart begun before Stop still sends its commands; it must end before the next test.
        assertTrue(Harness.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(st ->
                java.util.Arrays.stream(st).anyMatch(f -> f.getMethodName().equals("sendSweepCommand"))), 20000));
    }

    @Test
    public void badInputAndUncalibratedRangeGiveTheirMessages() throws Exception {
        Harness.edt(() -> gui.modesel.setSelectedIndex(0));
        // An empty start frequency is expected to give Bad input and leave the port closed, and
        // Stop then resets the controls.
        gui.startfreq.setText("");
        Harness.press(gui.go);
        assertEquals("Bad input", Harness.answer(JOptionPane.OK_OPTION));
        assertTrue(Harness.waitFor(() -> brain.si.port == null, 5000));
        Harness.press(gui.stop);
        // A start of 0.1 is expected to lie outside the calibrated range.
        gui.startfreq.setText("0.1");
        Harness.press(gui.go);
        // The warning does not hold the sweep up.
        assertTrue(Harness.waitFor(() -> gui.go.isEnabled(), 20000));
        assertEquals("Scan goes outside calibrated range", Harness.answer(JOptionPane.OK_OPTION));
        // Puts back a start frequency the calibration covers, since the repeat test sets no start
        // of its own.
        gui.startfreq.setText("0.3");
    }

    @Test
    public void fourParameterSweepFillsFourTraces() throws Exception {
        int before = gui.data.size();
        // This mode adds four traces per sweep. Mode index 0 is restored straight after, so a
        // failed assertion cannot leave it set for later tests.
        Harness.edt(() -> gui.modesel.setSelectedItem("S-Parameters"));
        sweep("10", "20", "2", false);
        Harness.edt(() -> gui.modesel.setSelectedIndex(0));
        assertEquals(before + 4, gui.data.size());
        // The second of the four new traces is expected to be S21 and to hold Transmission points.
        Series s21 = gui.data.get(before + 1);
        assertTrue(s21.name.endsWith(" S21"));
        assertEquals(2, s21.size());
        assertTrue(s21.get(0) instanceof DataPoint.Transmission);
    }

    @Test
    public void tracesAreAddedRenamedHiddenAndDeleted() throws Exception {
        int before = gui.data.size();
        Harness.press(gui.newseries);
        Series s = (Series) gui.seriesbox.getSelectedItem();
        // A new trace is expected to be named trace followed by the new count.
        assertEquals("trace" + (before + 1), s.name);
        JTextField editor = (JTextField) gui.seriesbox.getEditor().getEditorComponent();
        editor.setText("dut");
        // Typing in the editor alone renames nothing. The combo's action event, fired on the event
        // thread, commits the text to the selected Series.
        Harness.edt(() -> gui.seriesbox.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "")));
        assertEquals("dut", s.name);
        Harness.press(gui.displayseries);
        assertTrue(!s.display);
        Harness.press(gui.delete);
        assertEquals(before, gui.data.size());
    }

    @Test
    public void everyChartOpensAndShowsDifferences() throws Exception {
        // Both traces share the reactance 5, and a's resistance is three times b's. At point 1 (i
        // = 2) that is 60 for a, and 60 - 20 = 40 as a difference.
        Series a = new Series("a"), b = new Series("b");
        for (int i = 1; i <= 3; i++) {
            a.add(new DataPoint.Impedance(i, new Complex(30 * i, 5)));
            b.add(new DataPoint.Impedance(i, new Complex(10 * i, 5)));
        }
        Harness.edt(() -> gui.seriesbox.addItem(b));
        // a is added last, and the plot's last dataset series is expected to be a.
        Harness.edt(() -> gui.seriesbox.addItem(a));
        // Every item of both chart menus must open a chart that is showing.
        for (JMenu menu : new JMenu[] {gui.chartmenu_with_frequency, gui.chartmenu_without_freq})
            for (int i = 0; i < menu.getItemCount(); i++) {
                Harness.press(menu.getItem(i));
                assertNotNull(gui.chart);
                assertTrue(gui.chart.isShowing());
            }
        Harness.edt(() -> brain.setChartTranslator("WithFrequency.Impedance"));
        // In this view the plotted Y of a at point 1 is expected to be its resistance, 60.
        Harness.press(brain.getChartTranslatorByName("WithFrequency.Impedance").selecters()[1]); // Rect.
        TranslatedChart chart = (TranslatedChart) gui.chart;
        XYPlot plot = chart.cp[0].getChart().getXYPlot();
        int series = plot.getDataset().getSeriesCount() - 1;
        assertEquals(60, plot.getDataset().getYValue(series, 1), 1e-9);
        // Choosing b as the difference is expected to replot a minus b at once.
        Harness.edt(() -> gui.diffsel.setSelectedItem(b));
        assertEquals(40, plot.getDataset().getYValue(series, 1), 1e-9);
        // null selects the leading empty slot, which turns the difference off.
        Harness.edt(() -> gui.diffsel.setSelectedItem(null));
        // Asking the difference selector for its size changes nothing, so laying it out ends.
        int[] changes = {0};
        ListDataListener counter = new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {}
            public void intervalRemoved(ListDataEvent e) {}
            public void contentsChanged(ListDataEvent e) { changes[0]++; }
        };
        Harness.edt(() -> {
            gui.diffsel.getModel().addListDataListener(counter);
            gui.diffsel.getModel().getSize();
            gui.diffsel.getModel().removeListDataListener(counter);
        });
        assertEquals(0, changes[0]);

        // Markers at 1 and 2.5 are 1.5 apart, and updatediff is expected to show the gap with six
        // decimals in the first difference panel.
        plot.addDomainMarker(new ValueMarker(1), Layer.FOREGROUND);
        plot.addDomainMarker(new ValueMarker(2.5), Layer.FOREGROUND);
        Harness.edt(() -> brain.updatediff());
        assertTrue(gui.diff[0].isVisible());
        assertEquals("\u0394X = 1.500000", gui.difflabel[0][4].getText());

        // 75 is accepted as the reference impedance. 5000 is expected to be refused and the field
        // reset to the stored value, printed as a double.
        gui.z0.setText("75");
        Harness.edt(() -> gui.z0.postActionEvent());
        assertEquals(75, brain.z0, 0);
        gui.z0.setText("5000");
        Harness.edt(() -> gui.z0.postActionEvent());
        assertEquals("75.0", gui.z0.getText());
    }
}
