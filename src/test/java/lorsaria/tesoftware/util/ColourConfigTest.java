/*
 * Changes a trace colour and the chart background through their dialogs, checks that the
 * JFreeChart plot draws the new colours, then closes the main window through its GUIListener so
 * the settings are saved to the config file. A second Brain is then built and must read those
 * settings back. The config file is deleted before and after the test, so each run starts from
 * defaults and leaves none behind.
 */
package lorsaria.tesoftware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.WindowListener;
import java.io.File;

import org.jfree.chart.plot.XYPlot;
import org.junit.After;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.controller.GUIListener;
import lorsaria.tesoftware.controller.Parts;
import lorsaria.tesoftware.view.GUI;
import lorsaria.tesoftware.view.TranslatedChart;

/** Trace and chart colours change what the chart draws; the config file keeps them across a restart. */
public class ColourConfigTest {

    /**
     * Relative to the working directory. The test deletes it so that a file from an earlier run
     * cannot already hold the colours the restart checks.
     */
    static final File CONFIG = new File("target/classes/ImpedanceAnalyser.conf");

    @After
    public void removeConfig() {
        CONFIG.delete();
    }

    @Test
    public void coloursChangeTheChartAndOutliveARestart() throws Exception {
        CONFIG.delete();
        Brain brain = new Brain();
        GUI gui = Parts.gui(brain);
        brain.postInit();
        Series s = new Series("load");
        s.add(new DataPoint.Impedance(1e6, new Complex(50, 0)));
        Harness.edt(() -> gui.seriesbox.addItem(s));
        XYPlot plot = ((TranslatedChart) gui.chart).cp[0].getChart().getXYPlot();

        Harness.press(gui.menu_traces);
        TraceConfigurator t = Harness.window(TraceConfigurator.class);
        // The series' index in gui.data serves both as the row of its colour button and as the
        // renderer's series index, so the check below needs the renderer to keep the order of
        // gui.data.
        int row = gui.data.indexOf(s);
        Harness.click(t.change_color[row]);
        Harness.chooseColor(new Color(0x123456));
        // The chosen colour reaches the series some time after the chooser closes, so this polls
        // for up to 5 s.
        assertTrue(Harness.waitFor(() -> new Color(0x123456).equals(s.color), 5000));
        assertEquals(s.color, plot.getRenderer().getSeriesPaint(row));
        t.dispose();

        ColorConfigurator c = new ColorConfigurator(gui, brain);
        Harness.click(c.background_button);
        Harness.chooseColor(new Color(0xabcdef));
        assertTrue(Harness.waitFor(() -> new Color(0xabcdef).equals(plot.getBackgroundPaint()), 5000));
        c.dispose();
        // Toggles the quoted-fields option, which must come back selected after the restart.
        Harness.press(gui.menu_quoted);

        // Calls windowClosing directly with a null event, so the GUIListener's close handling runs
        // without a real window event.
        for (WindowListener l : gui.window.getWindowListeners())
            if (l instanceof GUIListener) l.windowClosing(null);
        gui.window.dispose();
        Brain again = new Brain();
        again.postInit();
        assertEquals(new Color(0xabcdef), again.graph_background_color);
        // The grid colour was never changed, so this checks that untouched settings also survive
        // the restart.
        assertEquals(brain.grid_line_color, again.grid_line_color);
        assertTrue(again.use_quoted_fields && Parts.gui(again).menu_quoted.isSelected());
    }
}
