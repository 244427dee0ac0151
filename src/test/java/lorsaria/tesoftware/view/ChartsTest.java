package lorsaria.tesoftware.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

import lorsaria.tesoftware.Harness;
import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.controller.Parts;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.GeneralisedCircle;
import lorsaria.tesoftware.util.Misc;
import lorsaria.tesoftware.util.MobiusTransform;

/** The drawn charts (Smith, polar, Riemann) and the geometry they are drawn with. */
public class ChartsTest {

    static Brain brain;
    static GUI gui;

    @BeforeClass
    public static void start() {
        brain = new Brain();
        gui = Parts.gui(brain);
        brain.postInit();
    }

    /** Opens charts from the Chart menus until one of the kind is shown. */
    static <T> T show(Class<T> kind) throws Exception {
        for (JMenu menu : new JMenu[] {gui.chartmenu_with_frequency, gui.chartmenu_without_freq})
            for (int i = 0; i < menu.getItemCount(); i++) {
                Harness.press(menu.getItem(i));
                if (kind.isInstance(gui.chart)) return kind.cast(gui.chart);
            }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    static void paint(Component chart) throws Exception {
        Harness.edt(() -> chart.paint(new BufferedImage(chart.getWidth(), chart.getHeight(),
                BufferedImage.TYPE_INT_RGB).getGraphics()));
    }

    static double centreX(AffineTransform transform, Rectangle2D viewport) {
        return transform.transform(new Point2D.Double(viewport.getCenterX(), viewport.getCenterY()), null).getX();
    }

    /** A Smith or polar chart, which the program builds for their translators, at 400 by 300. */
    static <T extends Component> T build(T chart) throws Exception {
        new JPanel(null).add(chart);
        chart.setSize(400, 300);
        paint(chart);
        return chart;
    }

    @Test
    public void smithAndPolarChartsAreCentredInTheirPlotArea() throws Exception {
        SmithChart smith = build(new SmithChart(gui, brain));
        assertEquals((smith.drawsize.width - 2 * smith.margin) / 2.0, centreX(smith.gtoscreen, smith.viewport), 1);
        PolarZChart polar = build(new PolarZChart(gui, brain));
        assertEquals((polar.drawsize.width - 2 * polar.margin) / 2.0, centreX(polar.ztoscreen, polar.viewport), 1);
    }

    @Test
    public void aChartImageThatCannotBeSavedIsReported() throws Exception {
        SmithChart smith = build(new SmithChart(gui, brain));
        for (Component item : smith.rightclickmenu.getComponents())
            if (item instanceof JMenuItem && "Save as...".equals(((JMenuItem) item).getText()))
                Harness.click((JMenuItem) item);
        Harness.choose(new File("/no/such/folder/smith.png"));
        assertEquals("Could not save the image.", Harness.answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void removingTheLastAnnotationWhenThereIsNoneDoesNothing() throws Exception {
        RiemannChart riemann = show(RiemannChart.class);
        Field item = RiemannChart.class.getDeclaredField("menu_remove_annotation");
        item.setAccessible(true);
        Harness.press((JMenuItem) item.get(riemann));
    }

    /** Traces for the plotting chart that the Riemann chart draws on, all in red. */
    static class Traces implements ArbitraryPlottingChart.DataModel {
        final List<List<Point2D>> traces = new ArrayList<>();
        public int getSeriesCount() { return traces.size(); }
        public String getSeriesLabel(int s) { return "t" + s; }
        public int getElementCount(int s) { return traces.get(s).size(); }
        public Point2D getElement(int s, int e) { return traces.get(s).get(e); }
        public String getElementTooltip(int s, int e) { return ""; }
        public boolean isVisible(int s) { return true; }
        public Color getColor(int s) { return Color.RED; }
        public Stroke getStroke(int s) { return new BasicStroke(3); }
    }

    /** Whether the colour is painted in the middle of the image, away from title and legend. */
    static boolean showsInTheMiddle(ArbitraryPlottingChart chart, Color colour) {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        chart.paint(image.getGraphics());
        for (int x = 170; x < 230; x++)
            for (int y = 100; y < 200; y++)
                if (image.getRGB(x, y) == colour.getRGB()) return true;
        return false;
    }

    @Test
    public void plottingChartDrawsWhatItCanAndKeepsItsViewAfterPrinting() throws Exception {
        ArbitraryPlottingChart chart = new ArbitraryPlottingChart();
        chart.setSize(400, 300);
        chart.setVisibleArea(new Rectangle2D.Double(-1, -1, 2, 2));
        Traces data = new Traces();
        data.traces.add(new ArrayList<>()); // a trace with no points yet
        data.traces.add(Arrays.asList(new Point2D.Double(Double.NaN, 0), new Point2D.Double(-0.5, 0),
                new Point2D.Double(0.5, 0)));
        chart.setDataModel(data);
        assertTrue(showsInTheMiddle(chart, Color.RED)); // drawn from its first finite point

        ArbitraryPlottingChart.GridModel.GridLine line = new ArbitraryPlottingChart.GridModel.GridLine();
        line.line = new Line2D.Double(0, -1, 0, 1);
        line.line_color = Color.BLUE;
        line.stroke = new BasicStroke(3);
        chart.addGridDrawer(area -> new ArbitraryPlottingChart.GridModel.GridLine[] {line});
        assertTrue(showsInTheMiddle(chart, Color.BLUE));
        chart.clearGridDrawers();
        assertTrue(!showsInTheMiddle(chart, Color.BLUE));

        // printing on a page of another shape leaves the window's view as it was
        Rectangle2D shown = (Rectangle2D) chart.getVisibleArea().clone();
        chart.print(new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).getGraphics(), new PageFormat(), 0);
        showsInTheMiddle(chart, Color.RED);
        assertEquals(shown.getWidth(), chart.getVisibleArea().getWidth(), 1e-9);
        assertEquals(shown.getHeight(), chart.getVisibleArea().getHeight(), 1e-9);
    }

    @Test
    public void geometryKeepsToFiniteAnswers() {
        // a ray that starts beyond the drawing radius is still drawn, across it
        Line2D ray = (Line2D) GeneralisedCircle.createFromRay(5, 1, 0).toShape(2);
        assertEquals(-2, ray.getX1(), 1e-9);
        assertEquals(2, ray.getX2(), 1e-9);
        // the point at infinity goes to a/c, or stays at infinity when c is zero
        assertEquals(2, new MobiusTransform(new Complex(2), Complex.z, Complex.u, Complex.u)
                .transformPoint(Complex.inf).r, 1e-12);
        assertTrue(new MobiusTransform(Complex.u, Complex.u, Complex.z, Complex.u).transformPoint(Complex.inf).isInf());
        // a horizontal line wholly below the box is dropped
        assertNull(Misc.truncateLine(new Line2D.Double(0, -1, 1, -1), new Rectangle2D.Double(0, 0, 1, 1)));
        // an outline that leaves the box and closes inside it stays one piece
        Path2D loop = new Path2D.Double();
        loop.moveTo(2, 2);
        loop.lineTo(20, 2);
        loop.lineTo(20, 8);
        loop.lineTo(2, 8);
        loop.closePath();
        assertEquals(1, Misc.truncatePath(loop, new Rectangle2D.Double(0, 0, 10, 10)).length);
        // an empty path has no midpoint, and a jump between subpaths adds no length
        assertNull(Misc.calculateMidpointOfPath(new Path2D.Double()));
        Path2D two = new Path2D.Double();
        two.moveTo(0, 0);
        two.lineTo(10, 0);
        two.moveTo(100, 100);
        two.lineTo(130, 100);
        Misc.Orientation2D middle = Misc.calculateMidpointOfPath(two);
        assertEquals(110, middle.x, 1e-9);
        assertEquals(100, middle.y, 1e-9);
    }
}
