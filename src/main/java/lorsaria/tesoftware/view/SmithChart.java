/*
 * Renders an interactive Smith chart as a Swing component. paint derives the gamma-to-screen
 * transform from the viewport. When the displayed gamma rectangle has changed, it rebuilds three
 * off-screen ARGB layers (grid arcs, series polylines, text annotations), then composites them
 * inside bordered margins with a title and legend. Mouse wheel, drag selection and a right-click
 * menu change the viewport, edit annotations, copy, save or print, and mouse motion shows a
 * tooltip for the nearest data point. The transforms, disprect, drawsize and margins are shared
 * state, so viewportToTransform must run before any layer builder or coordinate conversion.
 */
package lorsaria.tesoftware.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.model.Translator;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Formatter;
import lorsaria.tesoftware.util.Misc;
import lorsaria.tesoftware.util.Series;

/**
 * The component acts as its own mouse, menu-action and Printable handler; the constructor
 * registers it for all three.
 */
public class SmithChart extends JComponent implements MouseWheelListener,
        MouseMotionListener, MouseListener, ChartCommon, ActionListener, Printable {

    Brain brain; //the brain
    /**
     * Width and height can go negative: a drag selection stores endY - startY with endY below
     * startY. viewportToTransform and zoom therefore take absolute values, while Auto Range and
     * zooming out fully restore (-1, -1, 2, 2).
     */
    Rectangle2D.Double viewport = new Rectangle2D.Double(-1, -1, 2, 2); //gamma corrdinates of the viewport
    /**
     * Recomputed on every viewportToTransform call. Screen y grows downward while gamma y grows
     * upward, so its height comes out negative: getMinY is the top edge and getMaxY the bottom
     * edge.
     */
    Rectangle2D.Double disprect = null;//gamma coordinates of the display

    Color bg = Color.black;
    /**
     * Each row is one grid band. Columns 0 and 1 bound the values the band covers, column 2 is the
     * main line step and column 3 the subdivision step. gridFix rescales the two steps by view
     * size, and updateGrid skips bands that miss the visible range.
     */
    double gridLines[][] = new double[][]{
        {0, .2, .05, .05},
        {.2, 0.5, .1, .1},
        {0.5, 1, .1, .1},
        {1, 2, .2, .2},
        {2, 5, 1, 1},
        {5, 10, 5, 5},
        {10, 20, 10, 10},
        {20, 50, 50, 10},
        {50, 100, 500, 100},
        {100, 200, 1000, 100},
        {200, 500, 5000, 1000},
        {500, 1000, 10000, 5000},
        {1000, 2000, 50000, 10000},
        {2000, 5000, 100000, 50000}
    };
    /**
     * All grid arcs use fgGrid; drawRGA labels in fgGridTextR and drawXGA labels in fgGridTextX.
     */
    Color fgGrid = new Color(0x404040);
    Color fgGridTextR = new Color(0xa08080);
    Color fgGridTextX = new Color(0x8080a0);
    /**
     * The minor stroke is for subdivision arcs, the main stroke for arcs at each whole step and
     * for the unit circle and real axis.
     */
    BasicStroke strokeGridMinor = new BasicStroke(.5f);
    BasicStroke strokeGridMain = new BasicStroke(1f);
    Font fontGrid = new Font(Font.DIALOG, Font.PLAIN, 12);

    /**
     * Series colours are picked by compatible-series index modulo the length, both in
     * updateDataLine and paintLegend, so lines and legend samples match. With 15 entries, the 16th
     * series reuses the first colour.
     */
    Color[] fgData = {
        new Color(0xff5555),
        new Color(0x5555ff),
        new Color(0x55ff55),
        new Color(0xffff55),
        new Color(0xff55ff),
        new Color(0x55ffff),
        new Color(0xffafaf),
        //spectra o' grey
        new Color(0x808080),
        //spectra o dark red
        new Color(0xc00000),
        //spectra o' dark blu
        new Color(0x0000c0),
        new Color(0x00c000),
        new Color(0xc0c000),
        new Color(0xc000c0),
        new Color(0x00c0c0),
        new Color(0x404040),};
    Color fgDataSel = Color.white;
    BasicStroke strokeData = new BasicStroke(1f);

    /**
     * The selection rectangle is drawn in XOR mode while dragging, so drawing the previous
     * rectangle again erases it.
     */
    Color fgSelRect = Color.white;
    BasicStroke strokeSelRect = new BasicStroke(1f);
    //transforms between graph coordinates and screen coordinates relative to top left corner of grid layer
    AffineTransform gtoscreen, screentog, altgtoscreen;
    /**
     * Set in viewportToTransform. updateGrid, drawRGA and drawXGA multiply gamma radii by it to
     * get pixel radii.
     */
    double scale; //scale factor of grid to screen

    /**
     * Each layer is sized to the area inside the margins and drawn at (margin, topmargin);
     * transparent ARGB lets data and annotations overlay the grid.
     */
    BufferedImage gridlayer;
    BufferedImage datalayer;
    BufferedImage annolayer;

    /**
     * Only the Graphics of the first paint call gets the antialiasing hint here; each layer sets
     * its own hint.
     */
    boolean firstpaint;

    /**
     * The last brain.z0 seen. update() rebuilds the grid when it changes, because gridTextFmt
     * scales every label by it.
     */
    double oldz0;
    int olddatasize = 0;

    GUI gui;

    /**
     * Gamma point of the selected data point, drawn as a crosshair into annolayer on each paint;
     * null means no selection.
     */
    java.awt.geom.Point2D selection = null;

    Dimension olddimension = new Dimension(0, 0);
    Rectangle2D.Double oldviewport = new Rectangle2D.Double();
    /**
     * An empty rectangle at start differs from any disprect of nonzero size, so the first paint
     * builds all three layers.
     */
    Rectangle2D.Double olddisprect = new Rectangle2D.Double();

    Font fontanno = new Font(Font.DIALOG, Font.PLAIN, 12);
    Color fganno = Color.white;
    Color fgCrosshair = Color.white;
    Font fontlegend = new Font(Font.DIALOG, Font.PLAIN, 12);
    Color fglegend = Color.black;
    Color bglegend = Color.white;
    /**
     * Length of the colour sample line per legend entry. legendspace pads around entries, and
     * three of them plus one text height form the extra bottom margin in viewportToTransform.
     */
    double legendline = 15;
    double legendspace = 4;
    /**
     * margin is the left, right and base bottom border, and topmargin leaves room for the title.
     * botmargin is recomputed by every viewportToTransform call.
     */
    int margin = 12;
    int topmargin = 36;
    int botmargin;


    Color bgborder = Color.white;
    Color fgborder = new Color(0x7F7F7F);

    /**
     * actionPerformed matches items by their label text, so a label changed here must change there
     * too.
     */
    JPopupMenu rightclickmenu;

    Color fgtitle = Color.black;
    Font fonttitle = new Font(Font.DIALOG, Font.BOLD, 20);
    /**
     * Title baseline sits titledrop plus 0.6 of the title's text height below the top edge.
     */
    int titledrop = 5;

    final Class type = DataPoint.Impedance.class;
    /**
     * Passed to gui.data to select compatible series, and used by setSelected to test a point's
     * class.
     */
    Translator tr = null;
    /**
     * Size the layers, borders and legend are laid out for: the component size in paint, the
     * page's imageable area during print.
     */
    Dimension drawsize = null;

    /**
     * Takes oldz0 from the brain argument so the first update() does not see a change. All menu
     * items pass through handle, which routes their clicks to actionPerformed.
     */
    public SmithChart(GUI gui, Brain brain) {
        this.gui = gui;
        oldz0 = brain.z0;
        this.brain = brain;
        tr = brain.new trSC();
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
        new ButtonGroup();
    }

    /**
     * Layers are rebuilt only when disprect differs from the last painted one, so repainting an
     * unchanged view just composites cached images.
     */
    public void paint(java.awt.Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // The hint applies only to this Graphics object.
        if (firstpaint) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            firstpaint = false;
        }
        // Nothing is drawn before layout; layer images need positive dimensions.
        drawsize = this.getSize();
        if (drawsize.width <= 0 || drawsize.height <= 0)
            return; //minimum display size

        // Must run first: it sets botmargin, scale, both transforms and disprect, which every
        // layer builder reads.
        viewportToTransform(g2);

        //if anything moved
        if (!olddisprect.equals(disprect)) {
            // The wait cursor covers the full rebuild, then the parent's cursor is restored.
            this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            updateGrid();
            updateDataLine();
            updateAnnotations();
            this.setCursor(getParent().getCursor());
        }
        // Remember which view the cached layers were built for.
        olddisprect = disprect;

        // The crosshair is drawn into annolayer itself and persists there until updateAnnotations
        // recreates the layer, which is why setSelected rebuilds annolayer first.
        if (selection != null) {
            drawCrosshair(selection);
        }

        // Layers go in order grid, data, annotations at the inner corner (margin, topmargin), the
        // same origin that shift subtracts from mouse points.
        g2.drawImage(gridlayer, margin, topmargin, null);
        g2.drawImage(datalayer, margin, topmargin, null);
        g2.drawImage(annolayer, margin, topmargin, null);
        // Margins are filled after the layers; the title and legend are then drawn over them.
        g2.setColor(bgborder);
        //top
        g2.fillRect(0, 0, drawsize.width, topmargin);
        //left
        g2.fillRect(0, 0, margin, drawsize.height);
        //right
        g2.fillRect(drawsize.width - margin, 0, margin, drawsize.height);
        //bottom
        g2.fillRect(0, drawsize.height - this.botmargin, drawsize.width, botmargin);
        g2.setColor(fgborder);
        g2.setStroke(new BasicStroke(1));
        g2.drawRect(margin, topmargin, drawsize.width - 2 * margin,
                drawsize.height - botmargin - topmargin);

        java.awt.font.FontRenderContext frc = g2.getFontRenderContext();
        g2.setColor(fgtitle);
        g2.setFont(fonttitle);
        // Centred horizontally. For bounds 24 pixels high, the baseline is at 5 + 0.6 * 24 = 19.4.
        java.awt.geom.Rectangle2D titledim = fonttitle.getStringBounds(brain.titlename + " - SmithChart", frc);
        g2.drawString(brain.titlename + " - SmithChart", .5f * (float) (drawsize.width - titledim.getWidth()), (float) (titledrop + 0.6 * titledim.getHeight()));

        // Drawn last so the legend box sits over the bottom border.
        paintLegend(g2);

    }


    /**
     * Derives scale, gtoscreen, screentog and disprect from viewport, drawsize and the margins,
     * fitting the whole viewport into the inner area while keeping circles round.
     */
    void viewportToTransform(Graphics2D g) {
        /*GRAPHICS CONVENTION
         * XLU = 0,0
         * +X to the right, +Y to the bottom
         */
        /*ALGORITHM CONVENTION
         * CCS = origin of center circle, left right center of smith chart
         * +X to the right, +Y upwards
         */
        gtoscreen = new AffineTransform();
        // The bottom margin grows only when a compatible series exists. For a legend text height
        // of 15, botmargin becomes 12 + 15 + 3 * 4 = 39 pixels.
        botmargin = margin;
        if (gui.data.countCompatible(tr) != 0) {
            java.awt.font.FontRenderContext frc = g.getFontRenderContext();
            double charheight = fontlegend.getStringBounds("J", frc).getHeight();
            botmargin += charheight + legendspace * 3;
        }
        int dwsm = drawsize.width - 2 * margin;
        // dwsm by dhsm is the pixel area the transform maps the viewport onto.
        int dhsm = drawsize.height - botmargin - topmargin;
        // The tighter fit wins, so the whole viewport stays visible. Example: a 2x2 viewport on a
        // 600x400 area gives av = 1 > as ≈ 0.667, so scale = 400 / 2 = 200 pixels per unit, and
        // the shown width is 600 / 200 = 3 units, wider than the viewport.
        double as = (double) dhsm / (double) dwsm; //aspect ratio of screen
        double av = Math.abs(viewport.height / viewport.width); //aspect ratio of viewport
        scale = 0; //pixels per number
        if (av > as)//viewport considerably taller than screen, size by height
            scale = dhsm / (viewport.height);
        else
            scale = dwsm / (viewport.width);
        // Absolute value because a drag-selected viewport has negative height.
        scale = Math.abs(scale);
        //the displayed part of the viewport is just the part of the viewport
        //  contained in the disprect
        //the disprect can be smaller or bigger than the viewport due to aspect ratio constraints

        /* *********************************************************************
         * TRANSFORM
         *
         * The transform that determines the layout of the grid, data lines and annotations
         * It goes from smith chart gamma coords to their coordinates on the grid layer
         *
         * ex. normal manual viewport would be -1  to 1 on real and imaginary
         *
         * The user specified viewport can be any arbitrary rectangle specified via
         *  auto ranging viewport, mouse scrolling in and out, and mouse region selection
         * This viewport is NOT ALWAYS THE SAME AS THE DISPLAYED AREA
         *
         * this viewport size, viewport center, dwsm, and dhsm determine the transform
         * ********************************************************************/
        //transform from gamma coord to centered screen
        gtoscreen.translate(dwsm * 0.5, dhsm * 0.5);
        // * gamma screen coord -> centered screen coord
        gtoscreen.scale(scale, -scale);
        // * centered screen coord -> gamma screen coord
        gtoscreen.translate(-viewport.getCenterX(), -viewport.getCenterY());
        // * gamma coord -> centered gamma coord
        try {
            // The inverse maps grid-layer pixels back to gamma, and mouse handlers feed it
            // shift()ed points. If inversion fails, the exception is logged and screentog keeps
            // its previous value.
            screentog = gtoscreen.createInverse();
        } catch (NoninvertibleTransformException ex) {
            Logger.getLogger(SmithChart.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Mapping the layer's corners back to gamma gives the rectangle actually on screen, which
        // can be larger than the viewport on one axis.
        Point2D.Double ul = (Point2D.Double) screentog.transform(new Point2D.Double(0, 0), new Point2D.Double());
        Point2D.Double lr = (Point2D.Double) screentog.transform(new Point2D.Double(dwsm, dhsm), new Point2D.Double());

        // paint compares this against olddisprect, so any zoom, resize or margin change triggers a
        // full layer rebuild.
        disprect = new Rectangle2D.Double(ul.x, ul.y, lr.x - ul.x, lr.y - ul.y);

    }

    /**
     * Inclusive a <= x <= b; gives false whenever a > b, so callers must pass the bounds in order.
     */
    boolean range(double a, double b, double x) {
        return (a <= x && x <= b);
    }

    /**
     * Returns positive infinity when called with no arguments; max below likewise returns negative
     * infinity.
     */
    double min(double... d) {
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < d.length; i++)
            min = min < d[i] ? min : d[i];
        return min;
    }

    double max(double... d) {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < d.length; i++)
            max = max > d[i] ? max : d[i];
        return max;
    }

    /**
     * The 1e-9 tolerance absorbs rounding from the repeated += steps in updateGrid. For example,
     * adding 0.1 ten times yields 0.9999999999999999, which prox still matches to 1.
     */
    boolean prox(double x, double y) {
        return (Math.abs(x - y) < 1e-9);
    }

    /**
     * Moves an angle in radians into 0..2π by whole turns, e.g. -π/2 becomes 3π/2; exactly 2π is
     * left unchanged.
     */
    double pp(double t) {
        //bring the arctangent result into the range 0..2pi
        while (t > 2 * Math.PI) t -= 2 * Math.PI;
        while (t < 0) t += 2 * Math.PI;
        return t;
    }

    /**
     * Rebuilds gridlayer in three steps. It estimates which Misc.GtoZ values are visible in
     * disprect and draws the unit circle and real axis. Then, for each gridLines band overlapping
     * that range, it draws main and subdivision arcs through drawRGA and drawXGA, with labels.
     */
    void updateGrid() {
        gridlayer = new BufferedImage(drawsize.width - 2 * margin, drawsize.height - botmargin - topmargin, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gridlayer.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //determine largest resistance and reactance to be shown
        double ll = disprect.getMinX();
        // The visible rectangle is clamped to the square -1..1. Its right edge stays 1e-11 below
        // 1, so no sample point lands exactly on 1.
        ll = ll < -1 ? -1 : ll;
        double uu = disprect.getMinY();
        uu = uu > 1 ? 1 : uu;
        double rr = disprect.getMaxX();
        rr = rr > 1 - 1e-11 ? 1 - 1e-11 : rr;
        double dd = disprect.getMaxY();
        dd = dd < -1 ? -1 : dd;
        // Sample points whose Misc.GtoZ images bound the visible ranges: the four clamped corners,
        // the two real-axis ends, and the points where the lines y = x - 1 and y = 1 - x cross the
        // top, bottom, left and right edges.
        Complex[] dispBound = {
                new Complex(ll, uu), new Complex(ll, dd),
                new Complex(rr, uu), new Complex(rr, dd),
                new Complex(rr, 0), new Complex(ll, 0),
                new Complex(1 + dd, dd), new Complex(1 - dd, dd),
                new Complex(1 + uu, uu), new Complex(1 - uu, uu),
                new Complex(ll, 1 - ll), new Complex(ll, ll - 1),
                new Complex(rr, 1 - rr), new Complex(rr, rr - 1),
        };
        double minR = Double.POSITIVE_INFINITY, maxR = Double.NEGATIVE_INFINITY;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        // Only samples inside the clamped rectangle count. If none lies inside, all four ranges
        // keep their infinite starting values.
        for (int i = 0; i < dispBound.length; i++) {
            Complex p = dispBound[i];
            if (range(ll, rr, p.r) && range(dd, uu, p.i)) {
                Complex pZ = Misc.GtoZ(p);
                minR = min(minR, pZ.r);
                maxR = max(maxR, pZ.r);
                minX = min(minX, pZ.i);
                maxX = max(maxX, pZ.i);
            }
        }
        // minR is floored at 0, so resistance bands never start below zero.
        minR = max(0, minR);
        g.setPaint(bg);
        g.fillRect(0, 0, drawsize.width, drawsize.height);
        // Screen positions of gamma 0 and of -1 and 1 on the real axis; the unit circle has radius
        // scale around mccs.
        Point2D.Double mccs = new Point2D.Double();
        gtoscreen.transform(new Point2D.Double(0, 0), mccs);
        Point2D.Double mls = new Point2D.Double();
        Point2D.Double mle = new Point2D.Double();
        gtoscreen.transform(new Point2D.Double(-1, 0), mls);
        gtoscreen.transform(new Point2D.Double(1, 0), mle);
        g.setPaint(fgGrid);
        g.setStroke(strokeGridMain);
        //draw auxilliary parts, the unit circle and the horizontal line
        g.draw(new Ellipse2D.Double(mccs.x - scale, mccs.y - scale, 2 * scale, 2 * scale));
        g.draw(new Line2D.Double(mls, mle));

        //find coord of range in z
        double minMagX, maxMagX;
        // Reactance lines come in mirrored pairs, so the range is taken in magnitude. A span of
        // -3..2 crosses 0 and becomes 0..3, while 1..4 and -4..-1 both become 1..4.
        if (range(minX, maxX, 0)) {
            minMagX = 0;
            maxMagX = max(Math.abs(maxX), Math.abs(minX));
        } else {
            minMagX = min(Math.abs(maxX), Math.abs(minX));
            maxMagX = max(Math.abs(maxX), Math.abs(minX));
        }
        for (int i = 0; i < gridLines.length; i++) {
            // A band is kept if it holds the lower ends of both ranges, holds their upper ends, or
            // starts at or above both lower ends and ends within an upper end.
            double[] grid = gridLines[i];
            //keep grids that contain the lower end of the range, the upper end, or lie inside it
            if (!((!(grid[0] >= minR) || !(grid[0] >= minMagX)) && grid[1] > minR && grid[1] > minMagX
                    || (!(grid[0] >= maxR) || !(grid[0] >= maxMagX)) && grid[1] > maxR && grid[1] > maxMagX
                    || grid[0] >= minR && grid[0] >= minMagX && (grid[1] <= maxR || grid[1] <= maxMagX)))
                continue;
            // If the visible |X| range starts below this band, the band's R arcs run to its own
            // upper bound instead of to the visible maximum. An infinite max leaves grid[1]
            // untouched in gridFix. The same holds for X against minR.
            double maxRgl = minMagX < grid[0] ? Double.POSITIVE_INFINITY : maxR;
            double maxXgl = minR < grid[0] ? Double.POSITIVE_INFINITY : maxMagX;
            // Each result is {start, end, step, substep} for the band, trimmed to the visible
            // range rounded outward to whole steps.
            double[] gridR = gridFix(grid, minR, maxRgl);
            double[] gridX = gridFix(grid, minMagX, maxXgl);

            double gminR = gridR[0], gmaxR = gridR[1], gminX = gridX[0], gmaxX = gridX[1];
            // gridFix scales steps by view size only, so gridR and gridX share inc and subinc. A
            // band whose end does not exceed one step is skipped: at the full chart nothing is
            // rescaled, so the 20..50 row with step 50 is dropped.
            double inc = gridR[2], subinc = gridR[3];
            //rule out figures that are too small anyway
            if (grid[1] < (inc + 1e-9))
                continue;
            //impedance at the center of the display
            Complex CZ = Misc.GtoZ(new Complex(disprect.getCenterX(), disprect.getCenterY()));
            //if true, labels are drawn near the center of the display
            boolean dtc = (!(grid[0] >= CZ.r) || !(grid[0] >= CZ.i)) && grid[1] > CZ.r && grid[1] > CZ.i;
            // CZ is the Misc.GtoZ image of disprect's centre, and dtc is true when the band
            // contains it. CR and CX round CZ to whole steps: CZ.r = 1.37 with inc 0.2 gives CR ≈
            // 1.4, so X labels sit where their arcs meet the R = 1.4 circle.
            double CR = Math.round(CZ.r / inc) * inc, CX = Math.round(CZ.i / inc) * inc;
            //draw resistance circles
            for (double j = 0; j < gmaxR + 1e-9; j += inc) {
                // Below the band start gminR, an R arc begins at gminX instead of 0, and lowlim
                // never goes below minMagX.
                double lowlim = j < gminR - 1e-9 ? gminX : 0;
                lowlim = max(lowlim, minMagX);
                // Each resistance is drawn as two arcs, for positive and mirrored negative
                // reactance. Subdivision arcs fill each gap except beyond the last main line.
                drawRGA(j, lowlim, gmaxX, true, dtc, CX, g);
                drawRGA(j, -lowlim, -gmaxX, true, dtc, CX, g);
                if (!prox(j, gmaxR)) {
                    for (double k = subinc; k < inc - 1e-9; k += subinc) {
                        drawRGA(j + k, lowlim, gmaxX, false, false, 0, g);
                        drawRGA(j + k, -lowlim, -gmaxX, false, false, 0, g);
                    }
                }

            }

            //draw reactance circles
            for (double j = 0; j < gmaxX + 1e-9; j += inc) {
                // Same scheme with roles swapped: below gminX an X arc begins at gminR, and never
                // below minR.
                double lowlim = j < gminX - 1e-9 ? gminR : 0;
                lowlim = max(lowlim, minR);
                // Passing j and -j draws each reactance value above and below the real axis.
                drawXGA(j, lowlim, gmaxR, true, dtc, CR, g);
                drawXGA(-j, lowlim, gmaxR, true, dtc, CR, g);
                if (!prox(j, gmaxX)) {
                    for (double k = subinc; k < inc - 1e-9; k += subinc) {
                        drawXGA(j + k, lowlim, gmaxR, false, false, 0, g);
                        drawXGA(-j - k, lowlim, gmaxR, false, false, 0, g);
                    }
                }
            }
        }
    }

    /**
     * Draws the constant-R arc from reactance minX to maxX. The circle's centre c is the midpoint
     * of m = Misc.ZtoG(R) and Complex.u, and its radius is |m - c|. gtoscreen flips y with equal
     * scale on both axes, so angles measured about c in gamma space match Arc2D's on-screen
     * degrees.
     */
    void drawRGA(double R, double minX, double maxX, boolean ismain, boolean drwtxtctr, double CX, Graphics2D g) {
        Complex m = Misc.ZtoG(new Complex(R));
        Complex min = Misc.ZtoG(new Complex(R, minX));
        Complex max = Misc.ZtoG(new Complex(R, maxX));
        Point2D.Double pmin = new Point2D.Double(), pmax = new Point2D.Double();
        gtoscreen.transform(min.pt2D(), pmin);
        gtoscreen.transform(max.pt2D(), pmax);
        // c is halfway between m and Complex.u, so the circle passes through both points.
        Complex c = m.add(Complex.u).mul(.5);
        //counter clockwise never needed because quarter turns
        double amin = pp(min.sub(c).arg()) * (180 / Math.PI);
        double amax = pp(max.sub(c).arg()) * (180 / Math.PI);
        Point2D.Double cs = new Point2D.Double();
        gtoscreen.transform(new Point2D.Double(c.r, c.i), cs);
        double r = m.sub(c).mag();
        double rs = r * scale;
        g.setPaint(fgGrid);
        g.setStroke((ismain) ? strokeGridMain : strokeGridMinor);
        // The arc starts at max's angle and sweeps amin - amax degrees to min's angle.
        g.draw(new Arc2D.Double(cs.x - rs, cs.y - rs, 2 * rs, 2 * rs, amax, amin - amax, Arc2D.OPEN));
        //draw text
        if (ismain && !prox(R, 0)) {
            Complex tp = Misc.ZtoG(new Complex(R, CX));
            Point2D.Double tps = new Point2D.Double();
            gtoscreen.transform(tp.pt2D(), tps);
            double atp = Math.PI / 2 - tp.sub(c).arg();
            amin = Math.PI / 2 - min.sub(c).arg();
            amax = Math.PI / 2 - max.sub(c).arg();

            //turn labels on the lower half around
            atp += CX < 0 ? Math.PI : 0;
            amin += minX < 0 ? Math.PI : 0;
            amax += minX < 0 ? Math.PI : 0;

            // Without a centre label, the label goes at the arc's minX end, and only if that end
            // lies within drawsize.
            g.setPaint(fgGridTextR);
            //just draw one value, the extremity
            if (!drwtxtctr && range(0, drawsize.width, pmin.x) && range(0, drawsize.height, pmin.y)) {
                Font f = fontGrid.deriveFont(AffineTransform.getRotateInstance(amin));
                g.setFont(f);
                g.drawString(gridTextFmt(R), (float) pmin.x, (float) pmin.y);

            }
            //if drawTextCenter, only draw the center
            else if (drwtxtctr && range(0, drawsize.width, tps.x) && range(0, drawsize.height, tps.y)) {
                Font f = fontGrid.deriveFont(AffineTransform.getRotateInstance(atp));
                g.setFont(f);
                g.drawString(gridTextFmt(R), (float) tps.x, (float) tps.y);

            }
        }
    }

    /**
     * Draws the constant-X arc from resistance minR to maxR; X = 0 is the straight real axis,
     * drawn as a line.
     */
    void drawXGA(double X, double minR, double maxR, boolean ismain, boolean drwtxtctr, double CR, Graphics2D g) {
        //constant reactance line
        Complex min = Misc.ZtoG(new Complex(minR, X));
        Complex max = Misc.ZtoG(new Complex(maxR, X));
        Point2D.Double pmin = new Point2D.Double(), pmax = new Point2D.Double();
        gtoscreen.transform(min.pt2D(), pmin);
        gtoscreen.transform(max.pt2D(), pmax);
        if (prox(X, 0)) {
            g.setPaint(fgGrid);
            g.setStroke((ismain) ? strokeGridMain : strokeGridMinor);
            g.draw(new Line2D.Double(pmin, pmax));
            return;
        }
        Misc.ZtoG(new Complex(0, X));
        // The circle is centred at Complex(1, 1/X) with radius |1/X|. X = 0.5 gives centre (1, 2)
        // and radius 2, and negative X puts the centre below the axis.
        double r = 1 / X;
        double rs = Math.abs(r) * scale;

        //find center
        Complex c = new Complex(1, r);
        //find arc
        double amin = pp(min.sub(c).arg()) * (180 / Math.PI);
        double amax = pp(max.sub(c).arg()) * (180 / Math.PI);

        Point2D.Double cs = new Point2D.Double();
        gtoscreen.transform(new Point2D.Double(c.r, c.i), cs);
        g.setPaint(fgGrid);
        g.setStroke((ismain) ? strokeGridMain : strokeGridMinor);
        g.draw(new Arc2D.Double(cs.x - rs, cs.y - rs, 2 * rs, 2 * rs, amax, amin - amax, Arc2D.OPEN));
        //labels only on primary gridlines
        if (!ismain)
            return;

        // The label sits where this arc meets the R = CR circle, the rounded resistance at the
        // display centre.
        Complex tp = Misc.ZtoG(new Complex(CR, X));
        Point2D.Double tps = new Point2D.Double();
        gtoscreen.transform(tp.pt2D(), tps);
        // Tangent angle as in drawRGA, but offset by -π/2 because these circles are centred off
        // the axis.
        double atp = -Math.PI / 2 - tp.sub(c).arg();
        amin = -Math.PI / 2 - min.sub(c).arg();
        amax = -Math.PI / 2 - max.sub(c).arg();

        //turn labels for negative reactance around
        atp += (X < 0) ? Math.PI : 0;
        amin += (X < 0) ? Math.PI : 0;
        amax += (X < 0) ? Math.PI : 0;


        g.setPaint(fgGridTextX);
        //if drawTextCenter, only draw the center
        //otherwise just draw one value, the extremity
        if (!drwtxtctr && range(0, drawsize.width, pmin.x) && range(0, drawsize.height, pmin.y)) {
            Font f = fontGrid.deriveFont(AffineTransform.getRotateInstance(amin));
            g.setFont(f);
            g.drawString(gridTextFmt(X), (float) pmin.x, (float) pmin.y);

        } else if (drwtxtctr && range(0, drawsize.width, tps.x) && range(0, drawsize.height, tps.y)) {
            Font f = fontGrid.deriveFont(AffineTransform.getRotateInstance(atp));
            g.setFont(f);
            g.drawString(gridTextFmt(X), (float) tps.x, (float) tps.y);
        }
    }

    /**
     * Rebuilds datalayer. Each displayed compatible series becomes a polyline through its getG
     * points mapped by gtoscreen, and a one-point series a 6x6 square centred on the point; empty
     * series draw nothing.
     */
    void updateDataLine() {
        // Nothing can be placed before the first viewportToTransform.
        if (gtoscreen == null) return;
        datalayer = new BufferedImage(drawsize.width - 2 * margin, drawsize.height - botmargin - topmargin, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = datalayer.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(strokeData);
        for (int j = 0; j < gui.data.countCompatible(tr); j++) {
            g.setPaint(fgData[j % fgData.length]);
            Series series = gui.data.getCompatible(j, tr);
            if (!series.display)
                continue;
            // A single point has no segment to draw, so it is marked with a filled square.
            if (series.size() == 1) {
                Point2D.Double dp = new Point2D.Double();
                gtoscreen.transform(getG(series.get(0)).pt2D(), dp);
                g.fill(new Rectangle2D.Double(dp.x - 3, dp.y - 3, 6, 6));
            }
            // Segments join consecutive points in stored order, so the series order decides the
            // line's path.
            for (int i = 1; i < series.size(); i++) {
                //grab gamma, transform gamma to g
                Point2D.Double dp0 = new Point2D.Double();
                gtoscreen.transform(getG(series.get(i - 1)).pt2D(), dp0);
                Point2D.Double dp1 = new Point2D.Double();
                gtoscreen.transform(getG(series.get(i)).pt2D(), dp1);
                g.draw(new Line2D.Double(dp0, dp1));
            }
        }
    }

    /**
     * Draws one entry per displayed series in a box centred at the bottom. The width is one
     * legendspace plus legendline + 2 * legendspace + text width per entry: names 40 and 60 wide
     * give 4 + 63 + 83 = 150 pixels.
     */
    void paintLegend(Graphics2D g) {
        if (gui.data.countCompatibleDisplayable(tr) == 0) return;
        double w = drawsize.getWidth(), h = drawsize.getHeight();
        java.awt.font.FontRenderContext frc = g.getFontRenderContext();
        double legendwidth = legendspace;
        double charheight = fontlegend.getStringBounds("J", frc).getHeight();
        double legendheight = charheight + 2 * legendspace;
        for (int i = 0; i < gui.data.countCompatible(tr); i++) {
            if (!gui.data.getCompatible(i, tr).display) continue;
            double stringwidth = fontlegend.getStringBounds(gui.data.getCompatible(i, tr).getNameCal(), frc).getWidth();
            legendwidth += legendline + 2 * legendspace + stringwidth;
        }
        g.setStroke(new BasicStroke(1f));
        g.setPaint(bglegend);
        // The box bottom sits legendspace above the component bottom.
        java.awt.geom.Rectangle2D legendrect = new Rectangle2D.Double(.5 * w - .5 * legendwidth, h - legendspace - legendheight, legendwidth, legendheight);
        g.fill(legendrect);
        g.setPaint(fglegend);
        g.draw(legendrect);
        double x = .5 * w - .5 * legendwidth + legendspace;
        // The row starts legendspace below the box top; the sample line is at half a text height
        // and the text baseline at 0.8 of it.
        double y = h - legendheight;
        for (int i = 0; i < gui.data.countCompatible(tr); i++) {
            if (!gui.data.getCompatible(i, tr).display) continue;
            g.setPaint(fgData[i % fgData.length]);
            g.draw(new Line2D.Double(x, y + .5 * charheight,
                    x + legendline, y + .5 * charheight));
            x += legendline + legendspace;
            g.setPaint(fglegend);
            g.setFont(fontlegend);
            String s = gui.data.getCompatible(i, tr).getNameCal();
            g.drawString(s, (float) x, (float) (y + 0.8 * charheight));
            x += fontlegend.getStringBounds(s, frc).getWidth() + legendspace;
        }
    }

    /**
     * Locations are gamma points, so annotations stay with the chart across zoom and resize. They
     * are drawn in insertion order, and Remove Last Annotation pops the end.
     */
    java.util.ArrayList<SCAnnotation> annotations = new java.util.ArrayList<SCAnnotation>();

    /**
     * Recreates annolayer from scratch, which also drops any crosshair drawn into the old image.
     */
    void updateAnnotations() {
        annolayer = new BufferedImage(drawsize.width - 2 * margin,
                drawsize.height - botmargin - topmargin, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = annolayer.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(fganno);
        g.setFont(fontanno);
        double charheight = fontanno.getStringBounds("J", g.getFontRenderContext()).getHeight();
        for (int i = 0; i < annotations.size(); i++) {
            SCAnnotation a = annotations.get(i);
            java.awt.geom.Point2D pt = gtoscreen.transform(a.location, new Point2D.Double());
            // Shifting the baseline down 0.8 of a text height puts the text's top near the
            // anchored point.
            g.drawString(a.text, (float) pt.getX(), (float) (pt.getY() + 0.8 * charheight));
        }
    }

    /**
     * Draws a cross with 5-pixel arms centred on the gamma point directly into annolayer.
     */
    void drawCrosshair(Point2D pt) {
        Point2D.Double p = (Point2D.Double) gtoscreen.transform(pt, new Point2D.Double());
        Graphics2D g2d = (Graphics2D) annolayer.getGraphics();
        g2d.setStroke(new BasicStroke(1f));
        g2d.setPaint(fgCrosshair);
        g2d.draw(new Line2D.Double(p.x, p.y - 5, p.x, p.y + 5));
        g2d.draw(new Line2D.Double(p.x - 5, p.y, p.x + 5, p.y));
    }

    /**
     * Paints a black disc of radius r in the top-right corner, with a vertical and a horizontal
     * white bar meeting at its centre.
     */
    void drawWaiting(Graphics2D g2d) {
        int r = 20;
        int hlb = 18;
        int hll = 14;
        int hw = 2;
        g2d.setComposite(java.awt.AlphaComposite.SrcOver);
        g2d.setPaint(Color.black);
        g2d.fillOval(drawsize.width - r * 2, 0, r * 2, r * 2);
        g2d.setPaint(Color.white);
        g2d.fillRect(drawsize.width - r - hw, r - hlb, 2 * hw, hlb + hw);
        g2d.fillRect(drawsize.width - r - hw, r - hw, hll + hw, 2 * hw);
    }

    /**
     * Adds this component as action listener when w is a button and returns w as given, so items
     * can be built, wired and added in one expression.
     */
    final <T> T handle(T w) {
        if (w instanceof AbstractButton)
            ((AbstractButton) w).addActionListener(this);
        return w;
    }

    /**
     * Text pinned to a gamma location; actionPerformed derives the location through screentog.
     */
    class SCAnnotation {
        Point2D location;
        String text;

        public SCAnnotation(Point2D location, String text) {
            this.location = location;
            this.text = text;
        }
    }

    void limitviewport() {
    }

    //input: the start min/max of the display
    //output: start, end, inc, and first subdivision
    double[] gridFix(double[] grid, double min, double max) {
        //the desired width, after opting for top or center range
        double r = .5 * max(disprect.width, viewport.width, disprect.height, viewport.height);
        //copy the array
        double[] rv = new double[4];
        // Copying leaves gridLines untouched; only rv gets rescaled.
        System.arraycopy(grid, 0, rv, 0, 4);
        // r is half the largest view extent. Steps shrink by 10 per decade below 0.1, then by 5
        // and 2. For r = 0.03: times 10 gives 0.3 (steps times 0.1), times 5 is skipped since 0.3
        // ≥ 0.2, and times 2 gives 0.6 (steps times 0.5), so a 0.1 step becomes 0.005.
        while (r < 0.1) {
            r *= 10;
            rv[2] *= .1;
            rv[3] *= .1;
        }
        if (r < 0.2) {
            r *= 5;
            rv[2] *= .2;
            rv[3] *= .2;
        }

        if (r < 0.5) {
            r *= 2;
            rv[2] *= 0.5;
            rv[3] *= 0.5;
        }

        //min rounded down to nearest inc, max rounded up to nearest inc
        min = Math.floor(min / rv[2]) * rv[2];
        // With step 0.2, min 0.37 floors to 0.2 and max 1.62 ceils to 1.8, up to rounding. An
        // infinite max stays infinite.
        max = Math.ceil(max / rv[2]) * rv[2];

        //mins and maxes never go past that of the given grid
        rv[0] = max(rv[0], min);
        rv[1] = min(rv[1], max);

        return rv;
    }

    /**
     * Labels show the grid value multiplied by brain.z0, formatted by Formatter.engFormatMZ.
     */
    String gridTextFmt(double d) {
        d *= brain.z0;
        return Formatter.engFormatMZ(d);
    }


    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Each notch toward the user (positive rotation) enlarges the viewport by zoomfactor, i.e.
        // zooms out; away zooms in.
        zoom(e.getWheelRotation(), e.getPoint());
    }

    double zoomfactor = 1.1;

    /**
     * Scales the viewport about the gamma point under screencoord, which keeps that point fixed.
     * With x = -1, width 2, p.x = 0.5 and zf = 1/1.1: x' ≈ -0.909 + 0.045 = -0.864 and width ≈
     * 1.818, and p stays at 0.75 of the width.
     */
    void zoom(int dir, Point2D screencoord) {
        //make it so that the point under the mouse stays the same
        //find gamma coord of screen coord
        Point2D.Double p = new Point2D.Double();
        screentog.transform(shift(screencoord), p);
        //scale components about that point
        double zf = Math.pow(zoomfactor, dir);
        double x = viewport.x * (zf) + p.x * (1 - zf);
        double y = viewport.y * (zf) + p.y * (1 - zf);
        double w = viewport.width * (zf);
        double h = viewport.height * (zf);
        //zooming out past the full chart resets to the full chart
        if (Math.abs(w) > 2 && Math.abs(h) > 2) {
            x = -1;
            y = -1;
            w = 2;
            h = 2;
        }
        viewport = new Rectangle2D.Double(x, y, w, h);
        limitviewport();
        // JComponent.update(Graphics) calls paint, which recomputes the transform and rebuilds the
        // layers because disprect changed.
        update(getGraphics());
    }

    /**
     * dragging is set by the first drag event, which only records dragStart. selRect is the
     * rectangle currently XOR-drawn on screen. rcmpoint is where the popup opened, used by its
     * zoom and annotation items.
     */
    boolean dragging = false;
    Point2D dragStart;
    Rectangle2D selRect;
    Point2D rcmpoint;

    /**
     * Converts component pixels to grid-layer pixels with origin (margin, topmargin), the space
     * gtoscreen and screentog work in.
     */
    Point2D.Double shift(Point2D p) {
        return new Point2D.Double(p.getX() - margin, p.getY() - topmargin);
    }

    Point2D.Double antishift(Point2D p) {
        return new Point2D.Double(p.getX() + margin, p.getY() + topmargin);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // The first drag event only records the start point; drawing begins on the next one.
        if (!dragging) {
            dragging = true;
            dragStart = e.getPoint();
            return;
        }
        Point2D dragEnd = e.getPoint();
        Graphics2D g = (Graphics2D) getGraphics();
        g.setStroke(strokeSelRect);
        g.setPaint(fgSelRect);
        double startX = dragStart.getX();
        double endX = dragEnd.getX();
        double startY = dragStart.getY();
        double endY = dragEnd.getY();
        // In XOR mode, drawing the old selRect again erases it before the new one is drawn. Only
        // rectangles dragged right and down have positive size and are shown.
        g.setXORMode(Color.black);
        if (selRect != null && selRect.getWidth() > 0 && selRect.getHeight() > 0)
            g.draw(selRect);
        selRect = new Rectangle2D.Double(startX, startY,
                endX - startX, endY - startY);
        if (selRect.getWidth() > 0 && selRect.getHeight() > 0)
            g.draw(selRect);
        g.setComposite(java.awt.AlphaComposite.SrcOver);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Checked on both press and release because platforms differ on which event is the popup
        // trigger.
        if (e.isPopupTrigger()) {
            rcmpoint = e.getPoint();
            rightclickmenu.show(this, e.getX(), e.getY());
        }

        if (!dragging) return;
        selRect = null;
        dragging = false;


        Point2D dragEnd = e.getPoint();
        double sdx = dragEnd.getX() - dragStart.getX();
        double sdy = dragEnd.getY() - dragStart.getY();
        // Drags shorter than 10 pixels (squared length under 100) change nothing; a 6 by 7 pixel
        // drag gives 85.
        if (sdx * sdx + sdy * sdy < 100)
            return;

        // Both ends are taken into gamma through shift and screentog.
        dragEnd = screentog.transform(shift(dragEnd), new Point2D.Double());
        dragStart = screentog.transform(shift(dragStart), new Point2D.Double());

        double startX = dragStart.getX();
        double endX = dragEnd.getX();
        double startY = dragStart.getY();
        double endY = dragEnd.getY();
        // Gamma y points up, so dragging right and down gives endX > startX and endY < startY,
        // leaving a viewport with negative height. Dragging left and up resets to the full chart;
        // other directions do nothing.
        if (endX > startX && endY < startY) {
            viewport = new Rectangle2D.Double(startX, startY,
                    endX - startX, endY - startY);
            limitviewport();
            update(getGraphics());
        } else if (endX < startX && endY > startY) {
            viewport = new Rectangle2D.Double(-1, -1, 2, 2);
            update(getGraphics());
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                return;
            case MouseEvent.BUTTON2:
                return;
            case MouseEvent.BUTTON3:
                return;
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            rcmpoint = e.getPoint();
            rightclickmenu.show(this, e.getX(), e.getY());
        }

    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Searches every point of every compatible series, hidden ones included, for the one
        // nearest the pointer in grid-layer pixels. The 1e6 start limits the search to 1000
        // pixels.
        Point2D mpt = shift(e.getPoint());
        DataPoint near = null;
        double minsq = 1e6;
        for (int i = 0; i < gui.data.countCompatible(tr); i++) {
            Series s = gui.data.getCompatible(i, tr);
            for (int j = 0; j < s.size(); j++) {
                DataPoint dp = s.get(j);
                Point2D dppt = gtoscreen.transform(getG(dp).pt2D(), new Point2D.Double());
                if (dppt.distanceSq(mpt) < minsq) {
                    minsq = dppt.distanceSq(mpt);
                    near = dp;
                }
            }
        }
        // A tooltip appears only within 5 pixels (squared distance 25), and this also covers no
        // point being found.
        if (minsq > 25) {
            this.setToolTipText(null);
        } else {
            Complex g = getG(near), z = getZ(near);
            String s = "";
            // Shows the getF value labelled MHz, then getZ and getG, each as magnitude and angle
            // in degrees.
            s += String.format("F = %.6f MHz, ", getF(near));
            s += String.format("Z = %.3f" + '\u03a9' + " \u2220 %.3f" + '\u00b0' + ", ", z.mag(), z.arg() * (180 / Math.PI));
            s += String.format("" + '\u0393' + " = %.3f \u2220 %.3f" + '\u00b0', g.mag(), g.arg() * (180 / Math.PI));
            this.setToolTipText(s);
        }
    }

    /**
     * Shared ToolTipManager delays saved on entry and restored on exit. Since the manager is
     * application-wide, the zero initial delay and 10-second dismiss apply everywhere while the
     * pointer is over the chart.
     */
    int initialdelay = 0;
    int dismissdelay = 0;

    @Override
    public void mouseEntered(MouseEvent e) {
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

    @Override
    public void update() {
        // Rebuilds the grid and annotations only when brain.z0 changed, always rebuilds the data
        // layer, then paints. paint may rebuild everything again if disprect moved.
        Dimension d = this.getSize();
        if (d.width <= 0 || d.height <= 0)
            return; //minimum display size
        // Grid labels depend on brain.z0 through gridTextFmt, so a change needs a new grid.
        if (oldz0 != brain.z0) {
            oldz0 = brain.z0;
            updateGrid();
            updateAnnotations();
        }
        updateDataLine();
        this.paint(getGraphics());
    }

    @Override
    public void updateColors() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateTitle() {
        // The title is drawn on every paint, so repainting is enough.
        this.paint(getGraphics());
    }

    @Override
    public void updateStructure() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Rebuilds annolayer first to erase the old crosshair, then clears the selection. A new one is
     * recorded only if the first point's class passes tr.canUse and index is not negative.
     */
    @Override
    public void setSelected(Series series, int index) {
        updateAnnotations();
        selection = null;
        if (series == null) return;
        if (!tr.canUse(series.get(0).getClass())) return;
        // A negative index leaves the selection cleared, so the repaint shows no crosshair.
        if (index >= 0)
            selection = getG(series.get(index)).pt2D();
        this.paint(getGraphics());
    }

    @Override
    public void removeSelected() {
        if (selection != null) {
            selection = null;
            updateAnnotations();
            this.paint(getGraphics());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Branches are independent ifs keyed on the clicked button's label.
        if (!(e.getSource() instanceof AbstractButton)) return;
        String name = ((AbstractButton) e.getSource()).getText();
        if (name.equals("Copy")) {
            // Renders the whole chart off-screen at drawsize by calling paint on an RGB image,
            // then places the image on the system clipboard through an image-only Transferable.
            final java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(drawsize.width,
                    drawsize.height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            paint(im.createGraphics());
            java.awt.datatransfer.Transferable transfer = new java.awt.datatransfer.Transferable() {
                public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                    return new java.awt.datatransfer.DataFlavor[]{java.awt.datatransfer.DataFlavor.imageFlavor};
                }

                public boolean isDataFlavorSupported(final java.awt.datatransfer.DataFlavor flavor) {
                    return flavor.equals(java.awt.datatransfer.DataFlavor.imageFlavor);
                }

                public Object getTransferData(final java.awt.datatransfer.DataFlavor flavor) throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException {
                    if (!flavor.equals(java.awt.datatransfer.DataFlavor.imageFlavor))
                        throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
                    return im;
                }
            };
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transfer, null);
        }
        // Renders the same off-screen image and writes it as PNG to a file the user picks.
        if (name.equals("Save as...")) {
            final java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(drawsize.width,
                    drawsize.height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            paint(im.createGraphics());
            JFileChooser fc = new JFileChooser();
            javax.swing.filechooser.FileNameExtensionFilter fcfilter =
                    new FileNameExtensionFilter("PNG image (*.png)", "png");
            fc.setFileFilter(fcfilter);

            // Any result other than JFileChooser.APPROVE_OPTION, such as cancel, aborts the save.
            if (JFileChooser.APPROVE_OPTION != fc.showSaveDialog(gui.window)) return;
            String filename = fc.getSelectedFile().getPath();
            // .png is appended unless the name already ends in .png or .PNG.
            if (!filename.endsWith(".png") && !filename.endsWith(".PNG"))
                filename += ".png";
            try {
                javax.imageio.ImageIO.write(im, "png", new File(filename));
            } catch (IOException ex) {
                javax.swing.JOptionPane.showMessageDialog(gui.window, "Could not save the image.", "Error",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(SmithChart.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (name.equals("Print...")) {
            // The job uses the format chosen in the page dialog and prints only if the print
            // dialog is confirmed; a failure shows a message and is logged.
            PrinterJob pj = PrinterJob.getPrinterJob();
            PageFormat pf = pj.pageDialog(pj.defaultPage());
            pj.setPrintable(this, pf);
            if (pj.printDialog())
                try {
                    pj.print();
                } catch (PrinterException ex) {
                    javax.swing.JOptionPane.showMessageDialog(gui.window, "Could not print.", "Error",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(SmithChart.class.getName()).log(Level.SEVERE, null, ex);
                }

        }

        // Zooms about the point where the menu was opened: -1 shrinks the viewport by 1.1, and 1
        // enlarges it.
        if (name.equals("Zoom In"))
            zoom(-1, rcmpoint);
        if (name.equals("Zoom Out"))
            zoom(1, rcmpoint);
        if (name.equals("Auto Range")) {
            // Restores the full chart; the new viewport makes paint rebuild all layers.
            viewport = new Rectangle2D.Double(-1, -1, 2, 2);
            update(getGraphics());
        }
        if (name.equals("Clear Annotations")) {
            annotations.clear();
            updateAnnotations();
            this.paint(getGraphics());
        }
        if (name.equals("Remove Last Annotation")) {
            if (!annotations.isEmpty())
                annotations.remove(annotations.size() - 1);
            updateAnnotations();
            this.paint(getGraphics());
        }

        if (name.equals("Add Annotation...")) {
            String s = javax.swing.JOptionPane.showInputDialog(this, "Annotation Text");
            if (s != null) {
                // Anchors the text at the gamma point under the click that opened the menu.
                Point2D apt = screentog.transform(shift(rcmpoint), new Point2D.Double());
                annotations.add(new SCAnnotation(apt, s));
                updateAnnotations();
                this.paint(getGraphics());
            }
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Any index above 0 reports no such page, so every job has exactly one page.
        if (pageIndex > 0)
            return Printable.NO_SUCH_PAGE;
        Graphics2D gpage = (Graphics2D) graphics;
        gpage.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        drawsize = new Dimension((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
        BufferedImage printbuf = new BufferedImage(drawsize.width, drawsize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) printbuf.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        viewportToTransform(g);
        updateGrid();
        updateDataLine();
        updateAnnotations();
        olddisprect = disprect;
        if (selection != null) {
            drawCrosshair(selection);
        }
        g.drawImage(gridlayer, margin, topmargin, null);
        g.drawImage(datalayer, margin, topmargin, null);
        g.drawImage(annolayer, margin, topmargin, null);
        g.setColor(bgborder);
        //top
        g.fillRect(0, 0, drawsize.width, topmargin);
        //left
        g.fillRect(0, 0, margin, drawsize.height);
        //right
        g.fillRect(drawsize.width - margin, 0, margin, drawsize.height);
        //bottom
        g.fillRect(0, drawsize.height - this.botmargin, drawsize.width, botmargin);
        g.setColor(fgborder);
        g.setStroke(new BasicStroke(1));
        g.drawRect(margin, topmargin, drawsize.width - 2 * margin,
                drawsize.height - botmargin - topmargin);
        java.awt.font.FontRenderContext frc = g.getFontRenderContext();
        g.setColor(fgtitle);
        g.setFont(fonttitle);
        java.awt.geom.Rectangle2D titledim = fonttitle.getStringBounds(brain.titlename + " - SmithChart", frc);
        g.drawString(brain.titlename + " - SmithChart", .5f * (float) (drawsize.width - titledim.getWidth()), (float) (titledrop + 0.6 * titledim.getHeight()));
        paintLegend(g);
        // gpage is already translated to the imageable origin.
        gpage.drawImage(printbuf, 0, 0, this);
        // Restores the on-screen size that paint and update lay out for.
        drawsize = this.getSize();
        updateGrid();
        updateDataLine();
        updateAnnotations();
        return Printable.PAGE_EXISTS;
    }

    /**
     * Returns the point to plot. Impedance values are divided by brain.z0 and passed through
     * Misc.ZtoG, Reflection and Transmission values are used as stored, and any other type yields
     * Complex.z.
     */
    Complex getG(DataPoint dp) {
        if (dp instanceof DataPoint.Impedance)
            return Misc.ZtoG(((DataPoint.Impedance) dp).z.div(brain.z0));
        if (dp instanceof DataPoint.Reflection)
            return ((DataPoint.Reflection) dp).g;
        if (dp instanceof DataPoint.Transmission)
            return ((DataPoint.Transmission) dp).t;
        return Complex.z;
    }

    /**
     * Counterpart used by the tooltip: Reflection and Transmission values go through Misc.GtoZ and
     * are multiplied by brain.z0, Impedance is returned as stored, and any other type yields
     * Complex.z.
     */
    Complex getZ(DataPoint dp) {
        if (dp instanceof DataPoint.Reflection)
            return Misc.GtoZ(((DataPoint.Reflection) dp).g).mul(brain.z0);
        if (dp instanceof DataPoint.Impedance)
            return ((DataPoint.Impedance) dp).z;
        if (dp instanceof DataPoint.Transmission)
            return Misc.GtoZ(((DataPoint.Transmission) dp).t).mul(brain.z0);
        return Complex.z;
    }

    /**
     * The first element of the data point, which the tooltip labels in MHz.
     */
    double getF(DataPoint dp) {
        return dp.getElement(0);
    }

}
