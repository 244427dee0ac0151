/*
 * Plots impedance data as a polar chart: magnitude arcs and angle rays over the right half of the
 * complex plane, with each series drawn as joined points. On each paint the viewport is chosen
 * (automatically from the largest magnitude, or as set by zoom and drag), viewportToTransform
 * turns it into the model-to-pixel transform and grid ranges, and the grid, data and annotation
 * layers are rendered into off-screen images and composited inside the margins before the border,
 * title and legend. Mouse and popup-menu handlers change the viewport, selection or annotations
 * and then repaint. Layer builders read ztoscreen, drawsize, botmargin and the grid arrays, so
 * viewportToTransform must run first.
 */
package lorsaria.tesoftware.view;

import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.sin;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.model.Translator;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Misc;
import lorsaria.tesoftware.util.Series;

@SuppressWarnings("serial")
public class PolarZChart extends JComponent implements
        MouseWheelListener,
        MouseMotionListener,
        MouseListener,
        ChartCommon, ActionListener,
	Printable {

    /**
     * Supplies the title name and z0, which scales reflection points into impedance in getZ.
     */
    Brain brain;

    /*
     * viewport - subset of coordinate space currently displayed
     * disprect - smallest rectangle guaranteed to contain the entire viewport
     */
    Rectangle2D.Double viewport = null;
    /**
     * Set by viewportToTransform from the plot area's corners mapped back to model space; because
     * y is flipped its height comes out negative. paint compares it with olddisprect to decide
     * whether grid and annotation layers need rebuilding.
     */
    Rectangle2D.Double disprect = null;

    /* is the viewport being automatically managed,
     * or has it been modified by the user?
     */

    boolean autoview = true;

    /*
     * the grid
     */

    double[] basegridmag = null;
    /**
     * basegridmag and this array each hold {start, stop, step} as returned by makegrid; angle
     * values are in degrees.
     */
    double[] basegridangle = null;

    /*
     * data drawing parameters
     */

    Color bg = Color.black;
    double[][] gridLines = new double[][]{
	{0, .2, .1, .01},
	{.2, .5, .1, .02},
	{.5, 1, .1, .05},
	{1, 2, .2, .1},
	{2, 5, 1, .5},
	{5, 10, 5, 1},
	{10, 20, 10, 5},
	{20, 50, 50, 10},
	{50, 100, 500, 100},
	{100, 200, 1000, 100},
	{200, 500, 5000, 1000},
	{500, 1000, 10000, 5000},
	{1000, 2000, 50000, 10000},
	{2000, 5000, 100000, 50000},
    };
    Color fgGrid = new Color(0x404040);
    /**
     * Magnitude labels use the M colour, angle labels the A colour.
     */
    Color fgGridTextM = new Color(0xA08080);
    Color fgGridTextA = new Color(0x8080A0);
    BasicStroke strokeGridMinor = new BasicStroke(0.5f);
    BasicStroke strokeGridMain = new BasicStroke(1);
    Font fontGrid = new Font("Dialog", Font.PLAIN, 12);
    /**
     * Series j is drawn in fgData[j % fgData.length], so colours repeat after 15 series;
     * paintLegend uses the same index so legend samples match the lines.
     */
    Color fgData[] = {
	new Color(0xFF5555),
	new Color(0x5555FF),
	new Color(0x55FF55),
	new Color(0xFFFF55),
	new Color(0xFF55FF),
	new Color(0x55FFFF),
	new Color(0xFFAFAF),
	new Color(0x808080),
	new Color(0xC00000),
	new Color(0x0000C0),
	new Color(0x00C000),
	new Color(0xC0C000),
	new Color(0xC000C0),
	new Color(0x00C0C0),
	new Color(0x404040),};
    Color fgDataSel = Color.white;
    BasicStroke strokeData = new BasicStroke(1);

    /**
     * Used with XOR mode while dragging a zoom rectangle.
     */
    Color fgSelRect = Color.white;
    BasicStroke strokeSelRect = new BasicStroke(1f);

    /*
     * zoomed down coordinate space.  This is handled by
     * a java AffineTransform, which handles all the transformation magic
     * for scaling.  Besides being accurate, its far easier to work with.
     */

    AffineTransform ztoscreen;
    /**
     * ztoscreen maps model coordinates (real right, imaginary up) to pixels of the plot area,
     * whose origin is its own top-left corner rather than the component's; screentoz is its
     * inverse, so mouse points must pass through shift before it.
     */
    AffineTransform screentoz;
    /**
     * Pixels per model unit, the same on both axes so circles stay round.
     */
    double scale;
    /**
     * Each layer is sized to the plot area and drawn at (margin, topmargin); the grid layer is
     * opaque, the others transparent ARGB.
     */
    BufferedImage gridlayer;
    BufferedImage datalayer;
    BufferedImage annolayer;

    boolean firstpaint;

    double oldz0;

    /* parent window. Forced to know about this, but it helps
     * avoid things like popup boxes that won't parent
     * properly.
     */
    GUI gui;

    /**
     * Model-space point of the selected data point, or null; paint draws a crosshair there.
     */
    Point2D selection = null;

    Dimension olddimension = new Dimension(0, 0);
    /**
     * Starts as an all-zero rectangle so the first real disprect differs and the layers get built.
     */
    Rectangle2D.Double olddisprect = new Rectangle2D.Double();

    Font fontanno = new Font("Dialog", Font.PLAIN, 12);
    Color fganno = Color.white;

    Color fgCrosshair = Color.white;

    Font fontlegend = new Font("Dialog", Font.PLAIN, 12);
    Color fglegend = Color.black;
    Color bglegend = Color.white;

    double legendline = 15; // length of sample line
    double legendspace = 4; // length of spaces in legend box

    int margin = 12;
    int topmargin = 36;
    /**
     * Recomputed by viewportToTransform on every paint: margin plus one legend line and spacing
     * when compatible series exist.
     */
    int botmargin;
    Color bgborder = Color.white;
    Color fgborder = new Color(0x7F7F7F);

    JPopupMenu rightclickmenu;

    /*
     * used to draw the chart title in the margin.
     */
    Color fgtitle = Color.black;
    Font fonttitle = new Font("Dialog", Font.BOLD, 20);
    /**
     * Offset from the top used to place the title baseline.
     */
    int titledrop = 5;

    Translator tr;

    final Class type = DataPoint.Impedance.class;

    /**
     * Every popup item passes through handle, which registers this chart as its listener;
     * actionPerformed dispatches on the item text, so these labels must match the strings tested
     * there exactly.
     */
    public PolarZChart(GUI gui, Brain brain) {
	this.brain = brain;
	// Every gui.data query below passes tr to select the series this chart can show.
	this.tr = brain.new trPZC();

	this.gui = gui;

	this.oldz0 = brain.z0;

	firstpaint = true;

	addMouseWheelListener(this);
	addMouseMotionListener(this);
	addMouseListener(this);

	rightclickmenu = new JPopupMenu();
	rightclickmenu.add(handle(new JMenuItem("Copy")));
	rightclickmenu.add(handle(new JMenuItem("Save as...")));
	rightclickmenu.addSeparator();
	rightclickmenu.add(handle(new JMenuItem("Print...")));
	rightclickmenu.addSeparator();
	rightclickmenu.add(handle(new JMenuItem("Zoom In")));
	rightclickmenu.add(handle(new JMenuItem("Zoom Out")));
	rightclickmenu.addSeparator();
	rightclickmenu.add(handle(new JMenuItem("Auto Range")));
	rightclickmenu.addSeparator();
	rightclickmenu.add(handle(new JMenuItem("Clear Annotations")));
	rightclickmenu.add(handle(new JMenuItem("Remove Last Annotation")));
	rightclickmenu.add(handle(new JMenuItem("Add Annotation...")));

    }

    /**
     * Order matters: drawsize, then viewport and transform, then layers, then compositing, since
     * each step reads the state left by the one before.
     */
    @Override
    public void paint(Graphics g) {

	/*
	 * Nothing is drawn while the component has no area.
	 */

	Graphics2D g2 = (Graphics2D) g;

	if (firstpaint) {
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON);
	    firstpaint = false;
	}

	// A zero-sized component would make the layer images impossible to create, so painting stops
	// here.
	drawsize = getSize();
	if (drawsize.width <= 0 || drawsize.height <= 0) {
	    return;
	}

	/*
	 * Now we make sure the viewport parameters match the
	 * displayed data.
	 */

	if (autoview)
	    pickAutoViewPort();
	// Also sets botmargin, scale, disprect and the grid arrays used by every later step.
	viewportToTransform(g2);

	/*
	 * prepare the graphics layers ahead
	 * of time and assemble them with
	 * composite later.
	 */

	if (!olddisprect.equals(disprect)) {
	    // Grid and annotations are rebuilt only when the visible region changed; the data layer
	    // below is rebuilt every time.
	    Cursor oldcursor = getCursor();
	    setCursor(new Cursor(Cursor.WAIT_CURSOR));
	    updateGrid();
	    updateAnnotations();
	    setCursor(oldcursor);
	}
	// disprect is replaced by a new object on each transform, so keeping this reference still lets
	// the next equals test detect changes.
	updateDataLine();
	olddisprect = disprect;

	// The crosshair goes into annolayer itself and stays there until updateAnnotations rebuilds
	// that image.
	if (selection != null)
	    drawCrosshair(selection);
	
	g2.drawImage(gridlayer, margin, topmargin, null);
	g2.drawImage(datalayer, margin, topmargin, null);
	g2.drawImage(annolayer, margin, topmargin, null);

	/* draw the border around the data */
	g2.setColor(bgborder);
	// These four fills repaint the margin strips around the plot area; the bottom strip is
	// botmargin tall so the legend has a clean background.
	g2.fillRect(0, 0, drawsize.width, topmargin);
	g2.fillRect(0, 0, margin, drawsize.height);
	g2.fillRect(drawsize.width - margin, 0, margin, drawsize.height);
	g2.fillRect(0, drawsize.height - botmargin, drawsize.width, botmargin);
	g2.setColor(fgborder);
	g2.setStroke(new BasicStroke(1));
	g2.drawRect(margin, topmargin, drawsize.width - 2 * margin, drawsize.height - botmargin - topmargin);

	/* title bar */
	FontRenderContext frc = g2.getFontRenderContext();
	g2.setColor(fgtitle);
	g2.setFont(fonttitle);
	// The title is centred horizontally, with its baseline titledrop plus 60% of the text height
	// below the top.
	Rectangle2D titledim = fonttitle.getStringBounds(brain.titlename + " - Polar Impedance", frc);
	g2.drawString(brain.titlename + " - Polar Impedance",
		0.5f * (float) (drawsize.width - titledim.getWidth()),
		(float) (titledrop + 0.6 * titledim.getHeight()));

	paintLegend(g2);

    }

    /**
     * Scans the displayable compatible series for the largest squared magnitude, floors the radius
     * at 1, and rounds it up to a grid line. Example: a largest magnitude of 73 gives makegrid(0,
     * 73, 8) a step of 5 and a stop of 75, so the viewport becomes x 0..75, y -75..75.
     */
    void pickAutoViewPort() {
	double maxradsq = 0;
	Series s;
	for (int i = 0; i < gui.data.countCompatibleDisplayable(tr); i++) {
	    s = gui.data.getCompatibleDisplayable(i, tr);
	    for (int j = 0; j < s.size(); j++)
		maxradsq = max(maxradsq, getZ(s.get(j)).sqmag());
	}
	// With no data maxradsq stays 0, so the radius is 1 and the viewport is x 0..1, y -1..1.
	double maxrad = max(1, Math.sqrt(maxradsq));
	basegridmag = makegrid(
		0, maxrad, 8,
		new double[]{.1, .2, .25, .5, 1});
	// Index 1 is the rounded-up stop, so the outer arc reaches the viewport edge.
	maxrad = basegridmag[1];

	/* set viewport to the right half-plane out to the rounded radius. */
	viewport = new Rectangle2D.Double(0, -maxrad, maxrad, 2 * maxrad);
    }
    /**
     * Component size during paint; print swaps in the page size and then restores it.
     */
    Dimension drawsize = null;

    /**
     * Builds ztoscreen and screentoz from viewport and drawsize, records the visible model
     * rectangle, and picks magnitude and angle grids that cover it.
     */
    void viewportToTransform(Graphics2D g) {

	/*
	 * Step 1.  Start from an identity transform.
	 */

	ztoscreen = new AffineTransform();

	/*
	 * 2: figure out how much room is at the bottom
	 */

	botmargin = margin;
	// Room for one line of legend text plus three legendspace gaps.
	if (gui.data.countCompatible(tr) != 0) {
	    FontRenderContext frc = g.getFontRenderContext();
	    double charheight = fontlegend.getStringBounds("J", frc).getHeight();
	    botmargin += charheight + 3 * legendspace;
	}

	/*
	 * 3: find out what scaling to apply based on the
	 *    size of margins and viewport.
	 */

	int dwsm = drawsize.width - 2 * margin;
	int dhsm = drawsize.height - botmargin - topmargin;
	// as is the plot area's height/width ratio and av the viewport's; the dimension that is
	// relatively larger decides the scale. Example: a 400x300 area (as 0.75) and a 75x150 viewport
	// (av 2) gives scale 300/150 = 2, so the viewport is 150 pixels wide.
	double as = ((double) dhsm) / dwsm;
	double av = Math.abs(viewport.height / viewport.width);
	scale = 0;
	if (av > as) {
	    scale = dhsm / viewport.height;
	} else {
	    scale = dwsm / viewport.width;
	}
	scale = Math.abs(scale);

	/*
	 * 4: Generate the magic transformation matrix
	 */

	ztoscreen.translate(0.5 * dwsm, 0.5 * dhsm);
	// Points undergo these steps in reverse: move the viewport centre to the origin, scale with y
	// negated so model up is screen up, then move to the middle of the area, so the viewport
	// centre lands at (dwsm/2, dhsm/2).
	ztoscreen.scale(scale, -scale);
	ztoscreen.translate(-viewport.getCenterX(), -viewport.getCenterY());
	// If inversion fails the error is only logged and screentoz keeps its earlier value.
	try {
	    screentoz = ztoscreen.createInverse();
	} catch (NoninvertibleTransformException ex) {
	    Logger.getLogger(PolarZChart.class.getName()).
		    log(Level.SEVERE, null, ex);
	}
	/*
	 * 5) find the four corners of the display rectangle, used
	 * for drawing and picking the grid.  Recall screen +y is down
	 * and we want to put real +y up.
	 */
	Point2D.Double ul, lr;
	// ul is the model point under the area's top-left pixel and lr the one under (dwsm, dhsm);
	// with y flipped, ul.y is above lr.y.
	ul = (Point2D.Double) screentoz.transform(new Point2D.Double(0, 0), new Point2D.Double());
	lr = (Point2D.Double) screentoz.transform(new Point2D.Double(dwsm, dhsm), new Point2D.Double());
	disprect = new Rectangle2D.Double(ul.x, ul.y, lr.x - ul.x, lr.y - ul.y);

	/*
	 * 6: Since its trickier than a Cartesian grid,
	 *    we need to pick an *angular* range that fills
	 *    up the viewport as well as a radial range.
	 *
	 *    Radial range is easier in that we know it must
	 *    clip to (0,(0,0)) on the viewport if the viewport
	 *    includes this point, or to the smallest radial
	 *    extent of the viewport otherwise.
	 */

	Point2D.Double ur = new Point2D.Double(lr.x, ul.y);
	Point2D.Double ll = new Point2D.Double(ul.x, lr.y);
	Point2D corners[] = {ul, ur, ll, lr};

	double minangle = POSITIVE_INFINITY;
	double minmag = POSITIVE_INFINITY;
	double maxangle = NEGATIVE_INFINITY;
	double maxmag = NEGATIVE_INFINITY;
	// Angles (converted to degrees) and magnitudes over the four corners bound the polar range.
	for (int i = 0; i < corners.length; i++) {
	    Complex c = new Complex(corners[i]);
	    double angle = c.arg() * (180 / Math.PI);
	    double mag = c.mag();
	    minangle = min(angle, minangle);
	    maxangle = max(angle, maxangle);
	    minmag = min(mag, minmag);
	    maxmag = max(mag, maxmag);
	}

	// Check to see if 0 is in there.
	if ((ul.y >= 0 && 0 >= lr.y)) {
	    // When the real axis crosses the visible rows, the nearest point to the origin lies on
	    // that axis at the left edge, or is the origin itself if the left edge is at or left of
	    // it.
	    minmag = max(0, ul.x);
	} else if ((ul.x <= 0 && 0 <= lr.x)) {
	    // When only the imaginary axis crosses the visible columns, the nearest point is on the
	    // closer of the top and bottom edges.
	    minmag = min(abs(ul.y), abs(lr.y));
	}

	/*
	 * Now we pick a grid.
	 */
	minangle = max(-90, minangle);
	// Angles are clamped to -90..90 so only the right half-plane gets rays.
	maxangle = min(90, maxangle);
	basegridmag = makegrid(
		minmag, maxmag, 8,
		new double[]{.1, .2, .25, .5, 1});
	// Example: -90..90 gives a period of 36, normalised 0.36, rounded down to 0.3, so rays every
	// 30 degrees from -90 to 90.
	basegridangle = makegrid(
		minangle, maxangle, 5,
		new double[]{.1, .2, .3, .5, .6, .9, 1});
    }

    boolean range(double a, double b, double x) {
	return a <= x && x <= b;
    }

    /**
     * Smallest of any number of arguments; with none it returns positive infinity. max below
     * mirrors it.
     */
    double min(double... d) {
	double min = POSITIVE_INFINITY;
	for (int i = 0; i < d.length; i++) {
	    min = (min < d[i]) ? min : d[i];
	}
	return min;
    }

    double max(double... d) {
	double max = NEGATIVE_INFINITY;
	for (int i = 0; i < d.length; i++) {
	    max = (max > d[i]) ? max : d[i];
	}
	return max;
    }

    boolean prox(double x, double y) {
	return (abs(x - y) < 1e-9);
    }

    double pp(double t) {
	for (; t > 2 * PI; t -= 2 * PI);
	for (; t < 0; t += 2 * PI);
	return t;
    }

    /**
     * Redraws the whole grid layer: background, one arc per magnitude step and one ray per angle
     * step, each labelled.
     */
    void updateGrid() {
	gridlayer = new BufferedImage(
		drawsize.width - 2 * margin,
		drawsize.height - botmargin - topmargin,
		BufferedImage.TYPE_INT_ARGB);
	Graphics2D g = gridlayer.createGraphics();
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		RenderingHints.VALUE_ANTIALIAS_ON);
	g.setPaint(bg);
	g.fillRect(0, 0, drawsize.width, drawsize.height);

	g.setStroke(strokeGridMain);

	double a0 = basegridangle[0];
	double a1 = basegridangle[1];
	double m0 = basegridmag[0];
	double m1 = basegridmag[1];
	// Midpoints place labels: magnitude labels along the middle ray, angle labels at the middle
	// radius.
	double ac = (a0 + a1) * .5;
	double mc = (m0 + m1) * .5;

	/*
	 * generate the magnitude arcs and their labels
	 */

	for (double mag = m0; mag <= m1; mag += basegridmag[2]) {
	    Point2D.Double ul = new Point2D.Double();
	    Point2D.Double lr = new Point2D.Double();
	    ztoscreen.transform(new Point2D.Double(-mag, mag), ul);
	    ztoscreen.transform(new Point2D.Double(mag, -mag), lr);
	    g.setPaint(fgGrid);
	    // The arc's frame is the circle of radius mag mapped to pixels; because the y flip
	    // preserves the sense of rotation, Arc2D's degrees match model angles here.
	    g.draw(new Arc2D.Double(
		    ul.x, ul.y,
		    lr.x - ul.x, lr.y - ul.y,
		    a0, a1 - a0, Arc2D.OPEN));

	    double acc, acs;
	    acc = cos(ac * (PI / 180));
	    acs = sin(ac * (PI / 180));

	    Point2D.Double txtpt = new Point2D.Double(mag * acc, mag * acs);
	    ztoscreen.transform(txtpt, txtpt);
	    g.setPaint(fgGridTextM);
	    // The rotation vector (sin ac, cos ac) is perpendicular to the ray's screen direction (cos
	    // ac, -sin ac), so magnitude labels run along the arc.
	    g.setFont(fontGrid.deriveFont(AffineTransform.getRotateInstance(acs, acc)));
	    g.drawString(gridTextFmt(mag), (float) txtpt.x,
		    (float) txtpt.y);
	}

	// Each ray runs from radius m0 to m1; its label is rotated by (cos, -sin), the ray's screen
	// direction, so the text runs outward along it.
	for (double angle = a0; angle <= a1; angle += basegridangle[2]) {
	    Point2D.Double p0, p1;
	    p0 = new Point2D.Double();
	    p1 = new Point2D.Double();
	    double c = cos(angle * (PI / 180.0));
	    double s = sin(angle * (PI / 180.0));
	    ztoscreen.transform(new Point2D.Double(m0 * c, m0 * s), p0);
	    ztoscreen.transform(new Point2D.Double(m1 * c, m1 * s), p1);
	    g.setPaint(fgGrid);
	    g.draw(new Line2D.Double(p0, p1));
	    Point2D.Double txtpt = new Point2D.Double(mc * c, mc * s);
	    ztoscreen.transform(txtpt, txtpt);
	    g.setPaint(fgGridTextA);
	    g.setFont(fontGrid.deriveFont(AffineTransform.getRotateInstance(c, -s)));
	    g.drawString(gridTextFmt(angle), (float) txtpt.x,
		    (float) txtpt.y);
	}



    }

    /**
     * Returns {start, stop, step}: a step of the form subdiv × power of ten giving at least about
     * mindiv divisions, with start and stop widened outward to multiples of it. Expects stop above
     * start so the period is positive.
     */
    double[] makegrid(double start, double stop, int mindiv, double[] subdiv) {
	/* the lowest normalized power of 10 that bounds the number */
	double period = (stop - start) / mindiv;
	double ex = 1;
	// The two loops leave ex as the smallest power of ten strictly above period, so np falls in
	// [0.1, 1). Example: period 9.125 gives ex 10 and np 0.9125.
	while (period < ex) {
	    ex = ex * .1;
	}
	while (period >= ex) {
	    ex = ex * 10;
	}
	/* now the normalized period */
	double np = period / ex;
	/* need to break into mindiv divisions */
	for (int i = subdiv.length - 1; i >= 0; i--) {
	    // Picks the largest allowed value not above np, so the step never exceeds the raw period;
	    // 0.9125 becomes 0.5, a step of 5.
	    if (subdiv[i] <= np) {
		np = subdiv[i];
		break;
	    }
	}
	period = np * ex;
	/* lower and upper bounds to nearest grid */
	start = floor(start / period) * period;
	// Example: stop 73 with step 5 becomes 75.
	stop = ceil(stop / period) * period;
	return new double[]{start, stop, period};
    }

    /**
     * Rebuilds the data layer from every displayed compatible series, converting each point to
     * impedance and then to pixels.
     */
    void updateDataLine() {

	/*
	 * 1. draw the continuous data lines.
	 * 2. draw as rectangles if unconnected
	 */

	if (ztoscreen == null)
	    return;

	datalayer = new BufferedImage(
		drawsize.width - 2 * margin,
		drawsize.height - botmargin - topmargin,
		BufferedImage.TYPE_INT_ARGB);

	Graphics2D g = datalayer.createGraphics();
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		RenderingHints.VALUE_ANTIALIAS_ON);

	g.setStroke(strokeData);

	// Hidden series still take up a colour index, keeping colours tied to position in the
	// compatible list.
	for (int j = 0; j < gui.data.countCompatible(tr); j++) {
	    g.setPaint(fgData[j % fgData.length]);
	    Series series = gui.data.getCompatible(j, tr);
	    if (!series.display)
		continue;

	    // A lone point has no segment to draw, so it is marked by a 6x6 square centred on it.
	    if (series.size() == 1) {
		Point2D.Double dp = new Point2D.Double();
		ztoscreen.transform(getZ(series.get(0)).pt2D(), dp);
		g.fill(new Rectangle2D.Double(
			dp.x - 3, dp.y - 3,
			6, 6));
	    }

	    // Consecutive points are joined; an empty series draws nothing.
	    for (int i = 1; i < series.size(); i++) {
		Point2D.Double dp0, dp1;
		dp0 = new Point2D.Double();
		ztoscreen.transform(getZ(series.get(i - 1)).pt2D(), dp0);
		dp1 = new Point2D.Double();
		ztoscreen.transform(getZ(series.get(i)).pt2D(), dp1);
		g.draw(new Line2D.Double(dp0, dp1));
	    }
	}

    }

    /**
     * Draws a boxed row of sample line plus name for each displayed series, centred horizontally
     * just above the bottom edge of the component.
     */
    void paintLegend(Graphics2D g) {
	if (this.gui.data.countCompatibleDisplayable(tr) == 0)
	    return;

	double w = drawsize.getWidth();
	double h = drawsize.getHeight();

	/*
	 * Get legend size.
	 */
	FontRenderContext frc = g.getFontRenderContext();

	// Width starts with one leading gap, and each entry adds its line, two gaps and its text
	// width, the same amounts the drawing loop advances x by.
	double legendwidth = legendspace;
	double charheight = fontlegend.getStringBounds("J", frc).getHeight();
	double legendheight = charheight + 2 * legendspace;

	for (int i = 0; i < gui.data.countCompatible(tr); i++) {
	    if (gui.data.getCompatible(i, tr).display) {
		double stringwidth = fontlegend.getStringBounds(gui.data.getCompatible(i, tr).getNameCal(), frc).getWidth();
		legendwidth += legendline + 2 * legendspace + stringwidth;
	    }
	}

	g.setStroke(new BasicStroke(1));
	g.setPaint(bglegend);
	// The box's top sits legendspace plus legendheight above the bottom edge.
	Rectangle2D legendrect = new Rectangle2D.Double(.5 * w - .5 * legendwidth, h - legendspace - legendheight, legendwidth, legendheight);
	g.fill(legendrect);
	g.setPaint(fglegend);
	g.draw(legendrect);

	/*
	 * Draw the legend text.
	 */

	double x = .5 * w - .5 * legendwidth + legendspace;
	// Row top is one legendspace below the box top; lines sit at half a character height and
	// baselines at 0.8 of it.
	double y = h - legendheight;

	for (int i = 0; i < gui.data.countCompatible(tr); i++) {
	    if (gui.data.getCompatible(i, tr).display) {
		g.setPaint(fgData[i % fgData.length]);
		g.draw(new Line2D.Double(x, y + .5 * charheight, x + legendline, y + .5 * charheight));
		x += legendline + legendspace;
		g.setPaint(fglegend);
		g.setFont(fontlegend);
		String s = gui.data.getCompatible(i, tr).getNameCal();
		g.drawString(s, (float) x, (float) (y + 0.8 * charheight));
		x += fontlegend.getStringBounds(s, frc).getWidth() + legendspace;
	    }
	}
    }

    /**
     * Text pinned to a model-space location, so it follows zoom and pan.
     */
    class Annotation {

	Point2D location;
	String text;

	public Annotation(Point2D location, String text) {
	    this.location = location;
	    this.text = text;
	}
    }
    ArrayList<Annotation> annotations = new ArrayList<Annotation>();

    /**
     * Creates a fresh transparent layer, which also erases any crosshair drawn earlier, then draws
     * each annotation with the top of its text near its point.
     */
    void updateAnnotations() {

	annolayer = new BufferedImage(
		drawsize.width - 2 * margin,
		drawsize.height - botmargin - topmargin,
		BufferedImage.TYPE_INT_ARGB);

	Graphics2D g = annolayer.createGraphics();
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		RenderingHints.VALUE_ANTIALIAS_ON);

	g.setPaint(fganno);
	g.setFont(fontanno);
	double charheight = fontanno.getStringBounds(
		"J", g.getFontRenderContext()).getHeight();
	for (int i = 0; i < annotations.size(); i++) {
	    Annotation a = annotations.get(i);
	    Point2D pt = ztoscreen.transform(a.location, new Point2D.Double());
	    g.drawString(a.text, (float) pt.getX(),
		    (float) (pt.getY() + 0.8 * charheight));
	}
    }

    /**
     * Draws an 11-pixel cross at the model point into annolayer, not onto the screen; it shows on
     * the next composite.
     */
    void drawCrosshair(Point2D pt) {
	Point2D.Double p = (Point2D.Double) ztoscreen.transform(pt, new Point2D.Double());
	Graphics2D g2d = (Graphics2D) annolayer.getGraphics();
	g2d.setStroke(new BasicStroke(1));
	g2d.setPaint(fgCrosshair);
	g2d.draw(new Line2D.Double(p.x, p.y - 5, p.x, p.y + 5));
	g2d.draw(new Line2D.Double(p.x - 5, p.y, p.x + 5, p.y));
    }

    void drawWaiting(Graphics2D g2d) {
	int cr = 20;
	int hlb = 18;
	int hll = 14;
	int hw = 2;
	g2d.setComposite(AlphaComposite.SrcOver);
	g2d.setPaint(Color.black);
	g2d.fillOval(drawsize.width - 2 * cr, 0, 2 * cr, 2 * cr);
	g2d.setPaint(Color.white);
	g2d.fillRect(drawsize.width - cr - hw, cr - hlb, 2 * hw, hlb + hw);
	g2d.fillRect(drawsize.width - cr - hw, cr - hw, hll + hw, 2 * hw);
    }

    /**
     * Returns its argument unchanged so it can wrap a constructor call inline; only buttons get
     * this chart as action listener.
     */
    final <T> T handle(T w) {
	if (w instanceof AbstractButton) {
	    ((AbstractButton) w).addActionListener(this);
	}
	return w;
    }

    /**
     * Prints six decimals, then strips trailing zeros and a bare point: 0.25 gives "0.25", 30
     * gives "30".
     */
    String gridTextFmt(double d) {
	String s = String.format("%.6f", d);
	while (s.endsWith("0"))
	    s = s.substring(0, s.length() - 1);
	if (s.endsWith("."))
	    s = s.substring(0, s.length() - 1);
	return s;
    }

    double zoomfactor = 1.1;

    /**
     * Scales the viewport by 1.1^dir about the model point under the cursor, keeping that point at
     * the same relative position. Example: viewport x 0..10, point 5, dir -1: zf is about 0.909,
     * new x is about 0.4545 and width about 9.09, so 5 stays centred.
     */
    void zoom(int dir, Point2D screencoord) {

	Point2D.Double p = new Point2D.Double();
	screentoz.transform(shift(screencoord), p);

	// Positive dir enlarges the viewport (zoom out); negative shrinks it (zoom in).
	double zf = Math.pow(zoomfactor, dir);
	// x' = x·zf + p·(1 − zf) keeps (p − x)/width unchanged.
	double x = viewport.x * zf + p.x * (1 - zf);
	double y = viewport.y * zf + p.y * (1 - zf);
	double w = viewport.width * zf;
	double h = viewport.height * zf;
	autoview = false;
	viewport = new Rectangle2D.Double(x, y, w, h);
	update(getGraphics());

    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
	// Wheel rotation toward the user is positive and zooms out.
	zoom(e.getWheelRotation(), e.getPoint());
    }

    /*
     * Dragging allows the user to zoom in.
     */
    boolean dragging = false;
    Point2D dragStart;
    Rectangle2D selRect;
    Point2D rcmpoint;

    /**
     * Converts component pixels to plot-area pixels, the space ztoscreen targets.
     */
    Point2D.Double shift(Point2D p) {
	return new Point2D.Double(p.getX() - margin, p.getY() - topmargin);
    }

    Point2D.Double antishift(Point2D p) {
	return new Point2D.Double(p.getX() + margin, p.getY() + topmargin);
    }

    /**
     * The first drag event only records the start; later ones redraw the rubber-band rectangle.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
	if (!dragging) {
	    dragging = true;
	    dragStart = e.getPoint();
	    return;
	}
	double startX, endX, startY, endY;
	Point2D dragEnd = e.getPoint();
	Graphics2D g = (Graphics2D) getGraphics();
	g.setStroke(strokeSelRect);
	g.setPaint(fgSelRect);
	startX = dragStart.getX();
	endX = dragEnd.getX();
	startY = dragStart.getY();
	endY = dragEnd.getY();
	// In XOR mode drawing the same rectangle twice restores the pixels, so the old rectangle is
	// erased by redrawing it before the new one is drawn; only right-and-down drags have positive
	// size and get drawn.
	g.setXORMode(Color.black);
	if (selRect != null
		&& selRect.getWidth() > 0
		&& selRect.getHeight() > 0) {
	    g.draw(selRect);
	}
	selRect = new Rectangle2D.Double(
		startX, startY, endX - startX, endY - startY);
	if (selRect.getWidth() > 0
		&& selRect.getHeight() > 0) {
	    g.draw(selRect);
	}

	g.setComposite(AlphaComposite.SrcOver); // go back, recover sanity
    }

    /**
     * Releasing a drag either zooms to the dragged rectangle or returns to automatic range,
     * depending on direction.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
	if (e.isPopupTrigger()) {
	    rcmpoint = e.getPoint();
	    rightclickmenu.show(this, e.getX(), e.getY());
	}

	if (!dragging) {
	    return;
	}
	selRect = null;
	dragging = false;
	double startX, endX, startY, endY;

	double sdx, sdy;
	Point2D dragEnd = e.getPoint();
	sdx = dragEnd.getX() - dragStart.getX();
	sdy = dragEnd.getY() - dragStart.getY();
	// Drags shorter than 10 pixels (squared distance below 100) count as clicks and change
	// nothing.
	if (sdx * sdx + sdy * sdy < 100) {
	    return;
	}
	dragEnd = screentoz.transform(shift(dragEnd), new Point2D.Double());
	dragStart = screentoz.transform(shift(dragStart), new Point2D.Double());
	startX = dragStart.getX();
	endX = dragEnd.getX();
	startY = dragStart.getY();
	endY = dragEnd.getY();

	// With y flipped, a drag right and down on screen gives rising model x and falling model y.
	if (endX > startX && endY < startY) {
	    autoview = false;
	    // The height is negative here; viewportToTransform copes by taking absolute values.
	    viewport = new Rectangle2D.Double(
		    startX, startY, endX - startX, endY - startY);
	    update(getGraphics());
	} else if (endX < startX && endY > startY) {
	    // A drag up and to the left restores automatic ranging; other directions do nothing.
	    autoview = true;
	    update(getGraphics());
	}
    }

    /**
     * Popup triggers are checked on both press and release because platforms report them on
     * different events.
     */
    @Override
    public void mousePressed(MouseEvent e) {
	if (e.isPopupTrigger()) {
	    rcmpoint = e.getPoint();
	    rightclickmenu.show(this, e.getX(), e.getY());
	}

    }

    /**
     * Finds the data point nearest the pointer, in plot-area pixels, over all compatible series,
     * including hidden ones.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
	Point2D mpt = shift(e.getPoint());
	DataPoint near = null;
	// Starting at 10^6 ignores points more than 1000 pixels away.
	double minsq = 1000000;
	for (int i = 0; i < gui.data.countCompatible(tr); i++) {
	    Series s = gui.data.getCompatible(i, tr);
	    for (int j = 0; j < s.size(); j++) {
		DataPoint dp = s.get(j);
		Point2D dppt = ztoscreen.transform(
			getZ(dp).pt2D(), new Point2D.Double());
		if (dppt.distanceSq(mpt) < minsq) {
		    minsq = dppt.distanceSq(mpt);
		    near = dp;
		}
	    }
	}
	// A tooltip is shown only within 5 pixels (squared distance 25).
	if (minsq > 25) {
	    setToolTipText(null);
	} else {
	    String s = "";
	    Complex z = getZ(near);
	    // Frequency with a MHz label, then impedance magnitude and angle in degrees.
	    s += String.format("F = %.6f MHz, ", getF(near));
	    s += String.format("Z = %.3f" + '\u03A9' + " " + '\u2220' + " %.3f" + '\u00B0' + ", ",
		    z.mag(), z.arg() * (180 / Math.PI));
	    setToolTipText(s);
	}
    }
    /**
     * Shared tooltip delays saved on entry so exit can restore them.
     */
    int initialdelay = 0;
    int dismissdelay = 0;

    @Override
    public void mouseEntered(MouseEvent e) {
	/*
	 * Show tooltips at once while the pointer is over the chart;
	 * the previous delays are restored on exit.
	 */
	initialdelay = ToolTipManager.sharedInstance().getInitialDelay();
	dismissdelay = ToolTipManager.sharedInstance().getDismissDelay();
	ToolTipManager.sharedInstance().setInitialDelay(0);
	ToolTipManager.sharedInstance().setDismissDelay(10000);
    }

    @Override
    public void mouseExited(MouseEvent e) {
	ToolTipManager.sharedInstance().setInitialDelay(initialdelay);
	ToolTipManager.sharedInstance().setDismissDelay(dismissdelay);
    }

    /**
     * Repaints at once on the component's own Graphics rather than scheduling a repaint.
     */
    @Override
    public void update() {
	paint(getGraphics());
    }

    @Override
    public void updateTitle() {
	paint(getGraphics());
    }

    /**
     * Moves the crosshair to the given point, or removes it when series is null, unusable, or
     * index is negative.
     */
    @Override
    public void setSelected(Series series, int index) {
	// Rebuilding the annotation layer first erases the previous crosshair.
	updateAnnotations();

	selection = null;

	if (series == null) {
	    return;
	}
	// Only the first point's class is checked against the translator.
	if (!this.tr.canUse(series.get(0).getClass())) {
	    return;
	}

	if (index >= 0) {
	    selection = getZ(series.get(index)).pt2D();
	}

	paint(getGraphics());
    }

    @Override
    public void removeSelected() {
	if (selection != null) {
	    selection = null;
	    updateAnnotations();
	    paint(getGraphics());
	}
    }

    /**
     * Dispatches popup-menu commands by the clicked item's text.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

	if (!(e.getSource() instanceof AbstractButton))
	    return;

	String name = ((AbstractButton) e.getSource()).getText();

	if (name.equals("Copy")) {
	    // Copy and save render the whole component, margins and title included, into an opaque
	    // image through paint.
	    BufferedImage im = new BufferedImage(
		    drawsize.width,
		    drawsize.height,
		    BufferedImage.TYPE_INT_RGB);
	    paint(im.createGraphics());
	    // Offers the image only as an image flavour; other requested flavours throw.
	    Transferable transfer = new Transferable() {

		public DataFlavor[] getTransferDataFlavors() {
		    return new DataFlavor[]{DataFlavor.imageFlavor};
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
		    return flavor.equals(DataFlavor.imageFlavor);
		}

		public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		    if (!flavor.equals(DataFlavor.imageFlavor))
			throw new UnsupportedFlavorException(flavor);
		    return im;
		}
	    };
	    Toolkit.getDefaultToolkit().getSystemClipboard()
		    .setContents(transfer, null);
	}

	if (name.equals("Save as...")) {
	    BufferedImage im = new BufferedImage(
		    drawsize.width,
		    drawsize.height,
		    BufferedImage.TYPE_INT_RGB);
	    paint(im.createGraphics());
	    JFileChooser fc = new JFileChooser();
	    FileNameExtensionFilter fcfilter
		    = new FileNameExtensionFilter(
			    "PNG image (*.png)", new String[]{"png"});
	    fc.setFileFilter(fcfilter);
	    // Cancel or error leaves without writing.
	    if (JFileChooser.APPROVE_OPTION != fc.showSaveDialog(gui.window)) {
		return; // Note: must exit!
	    }
	    String filename = fc.getSelectedFile().getPath();
	    // .png is appended unless the name already ends with it in all lower or all upper case.
	    if (!filename.endsWith(".png")
		    && !filename.endsWith(".PNG")) {
		filename = filename + ".png";
	    }
	    try {
		ImageIO.write(im, "png", new File(filename));

	    } catch (IOException ex) {
		JOptionPane.showMessageDialog(gui.window, "Could not save the image.", "Error", JOptionPane.ERROR_MESSAGE);
		Logger.getLogger(PolarZChart.class.getName()).
			log(Level.SEVERE, null, ex);
	    }
	}

	if (name.equals("Print...")) {
	    PrinterJob pj = PrinterJob.getPrinterJob();
	    // The page dialog's format is used for the printable, then the print dialog decides
	    // whether to print.
	    PageFormat pf = pj.pageDialog(pj.defaultPage());
	    pj.setPrintable(this, pf);
	    if (pj.printDialog()) {
		try {
		    pj.print();
		} catch (PrinterException ex) {
			    JOptionPane.showMessageDialog(
				    gui.window,
				    "Could not print.",
				    "Error",
				    JOptionPane.ERROR_MESSAGE);
		    Logger.getLogger(SmithChart.class.getName()).
			    log(Level.SEVERE, null, ex);
		}
	    }
	}

	if (name.equals("Zoom In")) {
	    // Zooms about the point where the popup was opened.
	    zoom(-1, rcmpoint);
	}
	
	if (name.equals("Zoom Out")) {
	    zoom(1, rcmpoint);
	}

	if (name.equals("Auto Range")) {
	    // Clearing viewport is enough because paint recomputes it while autoview is true.
	    autoview = true;
	    viewport = null;
	    update(getGraphics());
	}

	if (name.equals("Clear Annotations")) {
	    annotations.clear();
	    updateAnnotations();
	    paint(getGraphics());
	}

	if (name.equals("Remove Last Annotation")) {
	    if (!annotations.isEmpty()) {
		annotations.remove(annotations.size() - 1);
	    }
	    updateAnnotations();
	    paint(getGraphics());
	}

	if (name.equals("Add Annotation...")) {
	    String s = JOptionPane.showInputDialog(this, "Annotation Text");
	    if (s != null) {
		// The right-click point is stored in model space so the annotation keeps its place after
		// zooming.
		Point2D apt = screentoz.transform(shift(rcmpoint),
			new Point2D.Double());
		annotations.add(new Annotation(apt, s));
		updateAnnotations();
		paint(getGraphics());
	    }
	}
    }

    /**
     * Renders the chart once for page 0 into an image sized from the page, then draws that image
     * on the page.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

	// 1 is Printable.NO_SUCH_PAGE, ending the job after one page.
	if (pageIndex > 0) {
	    return 1;
	}

	Graphics2D gpage = (Graphics2D) graphics;
	gpage.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
	drawsize = new Dimension(
		(int)pageFormat.getImageableWidth(),
		(int)pageFormat.getImageableHeight());

	BufferedImage printbuf = new BufferedImage(
		drawsize.width,
		drawsize.height,
		BufferedImage.TYPE_INT_ARGB);
	Graphics2D g = (Graphics2D) printbuf.getGraphics();

	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		RenderingHints.VALUE_ANTIALIAS_ON);

	/*
	 * prepare the graphics layers ahead
	 * of time and assemble them with
	 * composite later.
	 */

	viewportToTransform(g);
	// Unlike paint, every layer is rebuilt unconditionally because drawsize now differs from the
	// screen.
	updateGrid();
	updateDataLine();
	updateAnnotations();
	olddisprect = disprect;

	if (selection != null)
	    drawCrosshair(selection);

	g.drawImage(gridlayer, margin, topmargin, null);
	g.drawImage(datalayer, margin, topmargin, null);
	g.drawImage(annolayer, margin, topmargin, null);

	/* draw the border around the data */
	g.setColor(bgborder);
	g.fillRect(0, 0, drawsize.width, topmargin);
	g.fillRect(0, 0, margin, drawsize.height);
	g.fillRect(drawsize.width - margin, 0, margin, drawsize.height);
	g.fillRect(0, drawsize.height - botmargin, drawsize.width, botmargin);
	g.setColor(fgborder);
	g.setStroke(new BasicStroke(1));
	g.drawRect(margin, topmargin, drawsize.width - 2 * margin, drawsize.height - botmargin - topmargin);

	/* title bar */
	FontRenderContext frc = g.getFontRenderContext();
	g.setColor(fgtitle);
	g.setFont(fonttitle);
	Rectangle2D titledim = fonttitle.getStringBounds(brain.titlename + " - Polar Impedance", frc);
	g.drawString(brain.titlename + " - Polar Impedance",
		0.5f * (float) (drawsize.width - titledim.getWidth()),
		(float) (titledrop + 0.6 * titledim.getHeight()));

	paintLegend(g);

	// gpage is already translated to the imageable origin.
	gpage.drawImage(printbuf, 0, 0, this);

	// Restores the component size and rebuilds the layers so the next screen paint uses images of
	// the right size.
	drawsize = getSize();
	updateGrid();
	updateDataLine();
	updateAnnotations();

	return PAGE_EXISTS;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void updateStructure() { 
	throw new UnsupportedOperationException("Not supported yet.");
    }

    Complex getG(DataPoint dp) {
	if (dp instanceof DataPoint.Impedance) {
	    return Misc.ZtoG(
		    ((DataPoint.Impedance) dp).z.div(brain.z0));
	}
	if (dp instanceof DataPoint.Reflection) {
	    return ((DataPoint.Reflection) dp).g;
	}
	return Complex.z;
    }

    /**
     * Impedance of either point type: reflection values are converted and scaled by brain.z0,
     * impedance values used directly, and other types fall back to the constant Complex.z.
     */
    Complex getZ(DataPoint dp) {
	if (dp instanceof DataPoint.Reflection) {
	    return Misc.GtoZ(((DataPoint.Reflection) dp).g).mul(brain.z0);
	}
	if (dp instanceof DataPoint.Impedance) {
	    return ((DataPoint.Impedance) dp).z;
	}
	return Complex.z;
    }

    /**
     * Frequency of either point type; 0 for other types.
     */
    double getF(DataPoint dp) {
	if (dp instanceof DataPoint.Reflection) {
	    return ((DataPoint.Reflection) dp).f;
	}
	if (dp instanceof DataPoint.Impedance) {
	    return ((DataPoint.Impedance) dp).f;
	}
	return 0;
    }

    @Override
    public void updateColors() {
	throw new UnsupportedOperationException("Not supported yet.");
    }
}
