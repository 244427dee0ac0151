/*
 * Plots measured points on a complex plane as impedance, admittance, reflection, transmission or
 * one of three Smith chart forms, with one class serving all seven types through chart_type. Each
 * DataPoint becomes a reflection (or transmission) value in getReflectionCoefficient, and
 * reflection_to_domain then maps that value into the plotting domain. Every grid model composes
 * its own grid transform with that same transform, which keeps the grid and the data aligned. Grid
 * models call calculateBoundingInfo to fill the shared bound fields and then narrow those fields
 * in place. Annotations are kept both in the annotation model and in the trRC translator, and the
 * event handler changes both together.
 */
package lorsaria.tesoftware.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileNameExtensionFilter;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.model.Translator;
import lorsaria.tesoftware.model.TranslatorPrototype;
import lorsaria.tesoftware.util.ColorConfigurator;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Formatter;
import lorsaria.tesoftware.util.GeneralisedCircle;
import lorsaria.tesoftware.util.MobiusTransform;
import lorsaria.tesoftware.util.Series;

/**
 * Swing chart whose plotting surface, zoom, painting and printing come from
 * ArbitraryPlottingChart; this class supplies the data, grid and annotation models and the popup
 * menu. Everything type specific is chosen from chart_type, which the constructor copies from the
 * translator and nothing later reassigns, so a different chart type needs a new instance.
 */
public class RiemannChart extends ArbitraryPlottingChart implements ChartCommon {
    // Reference to the GUI class
    GUI gui;
    /**
     * Supplies the color scheme, the title prefix and the z0 value used in every impedance and
     * admittance conversion below. Each use reads brain afresh, so a changed z0 takes effect on
     * the next conversion or grid build that reads it.
     */
    Brain brain;

    // Stroke to draw data with
    Stroke data_stroke = new BasicStroke(1);

    // Supplies the data points in the plotting domain
    RiemannChartDataModel data_model = null;

    // Transform from the reflection coefficient (Gamma) plane to the plotting domain.
    // The grid models compose their own grid transforms with this one, so each chart
    // type differs only in this transform and the grid drawn.
    MobiusTransform reflection_to_domain;

    // Color scheme - defaults, replaced by the values from Brain in the constructor
    Color grid_color = new Color(0x404040);
    /**
     * grid_label_color_1 labels constant-real lines and magnitude circles; grid_label_color_2
     * labels constant-imaginary lines and angle lines.
     */
    Color grid_label_color_1 = new Color(0xA08080);
    Color grid_label_color_2 = new Color(0x8080A0);
    Color annotation_color = Color.white;

    // All the possible types that could be used in this chart
    public static final int IMPEDANCE = 0;
    /**
     * These codes are stored in trRC.chart_type and matched by every switch in this file;
     * trRC.toString, title and getReferenceName each map the same seven codes to names.
     */
    public static final int ADMITTANCE = 1;
    public static final int REFLECTION = 2;
    public static final int TRANSMISSION = 3;
    public static final int SMITH_IMPEDANCE = 4;
    public static final int SMITH_ADMITTANCE = 5;
    public static final int SMITH_QFACTOR = 6;
    // Variable indicating which one we are
    private int chart_type = IMPEDANCE;

    // Reference to the master translator that created this chart
    private trRC tr;

    // The right click menu
    private JPopupMenu right_click_menu;

    // All the menu items, kept for the event handler to compare against
    private JMenuItem menu_properties;
    /**
     * Menu items are matched by object identity in RiemannChartEventHandler.actionPerformed, so
     * each field must hold the very instance that was added to the popup menu.
     */
    private JMenuItem menu_copy;
    private JMenuItem menu_save;
    private JMenuItem menu_print;
    private JMenuItem menu_zoom_in;
    private JMenuItem menu_zoom_out;
    private JMenuItem menu_zoom_auto;
    private JMenuItem menu_clear_annotations;
    private JMenuItem menu_remove_annotation;
    private JMenuItem menu_add_annotation;

    // Annotation model of this chart
    private RiemannChartAnnotationModel annotation_model;


    /**
     * Builds the chart for the translator's chart type, and the order of steps matters. gui, brain
     * and tr must be set before updateTitle runs. tr and chart_type must be set before
     * updateGridSelection reads the translator's radio buttons. The annotation model must exist
     * before the stored annotations are copied into it and before setSelected can run.
     */
    public RiemannChart(GUI gui, Brain brain, trRC translator) {
        super();

        this.gui = gui;
        this.brain = brain;
        tr = translator;
        chart_type = translator.chart_type;

        // Frame title
        updateTitle();

        // Set limits in visible area.  It begins zoomed to the default location
        setVisibleAreaLimit(new Rectangle2D.Double(-1,-1,2,2));
        // The visible area, its limit and its default all start as the square from -1 to 1 on both
        // axes; update later replaces the limit and the default with bounds fitted to the data.
        setVisibleArea(new Rectangle2D.Double(-1,-1,2,2));
        setDefaultVisibleArea(new Rectangle2D.Double(-1,-1,2,2));

        // Data model supplies the plotted points
        setDataModel(data_model = new RiemannChartDataModel());

        // Set up the transform from reflection coefficient to plotting domain
        switch(chart_type) {
            // Impedance and admittance charts get their own coefficients. The reflection,
            // transmission and three Smith types all use identical coefficients, so those five
            // plot in the same plane and differ only in grid and tooltip.
            case IMPEDANCE: {reflection_to_domain = new MobiusTransform(Complex.u, Complex.u, Complex.nu, Complex.u);} break;
            case ADMITTANCE: {reflection_to_domain = new MobiusTransform(Complex.nu, Complex.u, Complex.u, Complex.u);} break;
            case REFLECTION: {reflection_to_domain = new MobiusTransform(Complex.u, Complex.z, Complex.z, Complex.u);} break;
            case TRANSMISSION: {reflection_to_domain = new MobiusTransform(Complex.u, Complex.z, Complex.z, Complex.u);} break;
            case SMITH_IMPEDANCE: {reflection_to_domain = new MobiusTransform(Complex.u, Complex.z, Complex.z, Complex.u);} break;
            case SMITH_ADMITTANCE: {reflection_to_domain = new MobiusTransform(Complex.u, Complex.z, Complex.z, Complex.u);} break;
            case SMITH_QFACTOR: {reflection_to_domain = new MobiusTransform(Complex.u, Complex.z, Complex.z, Complex.u);} break;
        }

        // Event handler for mouse and menu
        RiemannChartEventHandler handler = new RiemannChartEventHandler(this);
        // One handler object serves the mouse events and every menu item, and it records the press
        // position that the zoom and annotation commands use later.
        addMouseListener(handler);
        addMouseMotionListener(handler);

        // Build the right click menu
        right_click_menu = new JPopupMenu();
        // null entries in this array stand for separators: the loop below adds a separator for
        // each null and registers the handler on every real item.
        JMenuItem[] right_click_menu_items = {
            menu_properties = new JMenuItem("Properties..."),
            null,
            menu_copy = new JMenuItem("Copy"),
            menu_save = new JMenuItem("Save as..."),
            menu_print = new JMenuItem("Print..."),
            null,
            menu_zoom_in = new JMenuItem("Zoom In"),
            menu_zoom_out = new JMenuItem("Zoom Out"),
            menu_zoom_auto = new JMenuItem("Auto Zoom"),
            null,
            menu_clear_annotations = new JMenuItem("Clear Annotations"),
            menu_remove_annotation = new JMenuItem("Remove Last Annotation"),
            menu_add_annotation = new JMenuItem("Add Annotation...")
        };
        for(int i = 0; i < right_click_menu_items.length; i++) {
            JMenuItem menu_item = right_click_menu_items[i];
            if( null == menu_item ) {
                right_click_menu.addSeparator();
            } else {
                menu_item.addActionListener(handler);
                right_click_menu.add(menu_item);
            }
        }

        // Setup annotations
        annotation_model = new RiemannChartAnnotationModel();
        // The same instance is kept in annotation_model, so setSelected and the menu commands
        // change what the base class draws.
        setAnnotationModel(annotation_model);

        // Colors
        grid_color = brain.grid_line_color;
        // Colors are copied from brain here and again in updateColors; the grid builders read
        // these fields every time they create lines, so a change shows after the next grid
        // rebuild.
        grid_label_color_1 = brain.grid_label_color_1;
        grid_label_color_2 = brain.grid_label_color_2;
        annotation_color = brain.annotation_color;
        setGraphBackgroundColor(brain.graph_background_color);

        // Set default grid model based on the selection in the translator (polar/rect)
        updateGridSelection();

        // Load the annotations stored in the translator
        Translator.Annotation[] translator_annotations = tr.getAnnotations(0,0);
        // Annotations saved in the translator under indices 0,0 are replayed in order, with
        // domain_value as x and range_value as y. This matches how actionPerformed stores new
        // annotations, so a chart built from an existing translator shows its earlier annotations.
        for(int i = 0; i < translator_annotations.length; i++) {
            Translator.Annotation annotation = translator_annotations[i];
            annotation_model.addAnnotation(annotation.label, new Point2D.Double(annotation.domain_value,annotation.range_value));
        }
        forceAnnotationUpdate();
    }

    /**
     * Replaces all grid drawers with the one matching the chart type and the translator's selected
     * radio button. Each button pair shares a ButtonGroup, so at most one branch adds a drawer.
     * The Q-factor type tests impedance and admittance because only those buttons exist for it,
     * while polar and rectangular stay null.
     */
    private void updateGridSelection() {
        clearGridDrawers();
        // Grid objects
        switch(chart_type) {
            case IMPEDANCE:
                {
                    if(tr.polar.isSelected()) {addGridDrawer(new PolarImpedanceGridModel());}
                    if(tr.rectangular.isSelected()) {addGridDrawer(new RectImpedanceGridModel());}
                } break;
            case ADMITTANCE:
                {
                    if(tr.polar.isSelected()) {addGridDrawer(new PolarAdmittanceGridModel());}
                    if(tr.rectangular.isSelected()) {addGridDrawer(new RectAdmittanceGridModel());}
                } break;
            case REFLECTION:
                {
                    if(tr.polar.isSelected()) {addGridDrawer(new PolarReflectionGridModel());}
                    if(tr.rectangular.isSelected()) {addGridDrawer(new RectReflectionGridModel());}
                } break;
            case TRANSMISSION:
                {
                    if(tr.polar.isSelected()) {addGridDrawer(new PolarTransmissionGridModel());}
                    // Rectangular transmission reuses the reflection grid, since both plot the
                    // same plane; only the polar case has its own model, which keeps circles and
                    // rays beyond magnitude 1.
                    if(tr.rectangular.isSelected()) {addGridDrawer(new RectReflectionGridModel());}
                } break;
            case SMITH_IMPEDANCE:
                {
                    if(tr.polar.isSelected()) {addGridDrawer(new PolarImpedanceGridModel());}
                    if(tr.rectangular.isSelected()) {addGridDrawer(new RectImpedanceGridModel());}
                } break;
            case SMITH_ADMITTANCE:
                {
                    if(tr.polar.isSelected()) {addGridDrawer(new PolarAdmittanceGridModel());}
                    if(tr.rectangular.isSelected()) {addGridDrawer(new RectAdmittanceGridModel());}
                } break;
            case SMITH_QFACTOR:
                {
                    if(tr.impedance.isSelected()) {addGridDrawer(new QWithImpedanceGridModel());}
                    if(tr.admittance.isSelected()) {addGridDrawer(new QWithAdmittanceGridModel());}
                } break;
        }
    }

    /**
     * Fits the default view to the data. It starts from the square from -1.1 to 1.1 and grows it
     * to contain every visible point scaled by 1.1, so the unit region is always included and
     * points keep a 10% margin. For example, a single point at (3, 0) makes the box run from -1.1
     * to 3.3 in x.
     */
    public void update() {
        // Visible region
        Rectangle2D data_bounds = new Rectangle2D.Double(-1.1,-1.1,2.2,2.2);

        for(int i = 0; i < data_model.getSeriesCount(); i++) {
            if( !data_model.isVisible(i) ) {continue;}
            for(int j = 0; j < data_model.getElementCount(i); j++) {
                Point2D p = data_model.getElement(i,j);
                // Points with NaN in either coordinate are skipped, so they cannot stretch the box
                // to NaN.
                if(Double.isNaN(p.getX()) || Double.isNaN(p.getY())) {continue;}
                p = new Point2D.Double(p.getX()*1.1,p.getY()*1.1);
                data_bounds.add(p);
            }
        }
        // -- Maximum constraints
        setVisibleAreaLimit(null);
        // The constructor's fixed limit is dropped just above, and the fitted box becomes the
        // default view for Auto Zoom.
        setDefaultVisibleArea(data_bounds);
        forceUpdate();
    }

    /**
     * Runs after the grid selection changes: rebuilds the grid drawers from the translator's
     * buttons and redraws, without refitting the view as update does.
     */
    public void updateStructure() {
        updateGridSelection();
        forceUpdate();
    }

    /**
     * The title is brain.titlename plus the translator's long title; for example, a SMITH_QFACTOR
     * chart gets the suffix " - Q-factor Smith Chart".
     */
    public void updateTitle() {
        setTitle(brain.titlename + " - " + tr.title());
    }

    // Converts data to Reflection Coefficient which is what is used internally (hence "Smith
    // Chart").  Returns null for unsupported data types.
    private Complex getReflectionCoefficient(DataPoint dp) {
        // Reflection points pass through unchanged and transmission points pass their t value, so
        // on a transmission chart the value called g elsewhere is really the transmission value.
        // Impedance points are converted with (z - z0)/(z + z0) using brain.z0; z equal to z0
        // gives zero. Any other DataPoint subtype returns null, which callers treat as a point
        // that cannot be plotted or selected.
        if(dp instanceof DataPoint.Reflection) {return ((DataPoint.Reflection)dp).g;}
        if(dp instanceof DataPoint.Transmission) {return ((DataPoint.Transmission)dp).t;}
        if(dp instanceof DataPoint.Impedance) {
                Complex z = ((DataPoint.Impedance)dp).z;
                return z.sub(brain.z0).div(z.add(brain.z0)); // Mobius transform
        }
        return null;
    }

    // Gives a little marker to a point in the data set
    @Override
    public void setSelected(Series series, int index) {
        // Moves the cross-shaped cursor to point index of series. The point is converted the same
        // way the data model converts points, so the cursor lands on the drawn trace. A null
        // series, an index outside 0..size-1 or a point of unsupported type clears the cursor
        // instead.
        if(null == series) {removeSelected(); return;}
        if(0 <= index && index < series.size()) {
            DataPoint dp = series.get(index);
            Complex g = getReflectionCoefficient(dp);
            if(null == g) {removeSelected(); return;}

            // The cursor is stored in domain coordinates, the same space as getElement's points,
            // not in screen pixels.
            annotation_model.setCursor(reflection_to_domain.transformPoint(g).pt2D());
            forceAnnotationUpdate();
        } else {
            removeSelected();
        }
    }

    // Doesn't draw the little annotation marker
    @Override
    public void removeSelected() {
        // Clearing the cursor removes it from getCount, so annotation indices shift back down by
        // one.
        annotation_model.setCursor(null);
        forceAnnotationUpdate();
    }

    // Shifts the coin value, regardless of the scale in question
    private static double shiftCoinValue(double value, int shift) {
        // Returns a neighbour of value in the 1, 2, 5 sequence. value is normalised into about
        // (0.1, 1] while scale tracks its power of ten, the nearest coin_values entry is found,
        // and shift moves along the table. For 1e7 the normalised value is 1 with scale 1e7, the
        // nearest entry is index 4, and shift -1 gives 0.5*1e7. Repeated use therefore steps down
        // 1e7, 5e6, 2e6, 1e6, 5e5 and so on.
        double[] coin_values = {0.05,0.10,0.20,0.50,1,2};
        double scale = 1;
        // Together both loops leave value in (0.1, 1] up to rounding: 0.5 goes to 5 and back to
        // 0.5 with scale 1, and 0.1 becomes 1 with scale 0.1.
        while(value < 1) {value *= 10; scale *= 0.1;}
        while(value > 1) {value *= 0.1; scale *= 10;}
        int closest_index = 0;
        double closest_distance = Double.POSITIVE_INFINITY;
        for(int i = 0; i < coin_values.length; i++) {
            double candidate_distance = Math.abs(value-coin_values[i]);
            if(candidate_distance < closest_distance) {
                closest_index = i;
                closest_distance = candidate_distance;
            }
        }
        // Example: 2e6 normalises to 0.2 with scale 1e7, the nearest entry is index 2, and shift
        // -1 returns 0.10*1e7 = 1e6.
        return coin_values[closest_index+shift]*scale;
    }

    // Returns Nan if the division is too big for the range
    private static double niceDivisions(double range_size, double target_step) {
        // Picks a grid step for an interval of width range_size. It takes the smallest value from
        // the 5, 2, 1, ... table, scaled by the target's power of ten, that is at least the
        // normalised target and divides the range a whole number of times. NaN means no step fits,
        // which the grid loops read as nothing to draw at that level.
        if(target_step > range_size) {return Double.NaN;}
        // Largest first, so the smallest step that fits wins
        double[] nice_values = {5,2,1,0.5,0.2,0.1,0.05,0.02};
        // Apply scaling to target_step;
        double step_scale = 1;
        // After these loops target_step lies in (0.1, 1] and step_scale restores its size; for
        // example, 2e5 becomes 0.2 with step_scale 1e6.
        while(target_step < 1) {target_step *= 10; step_scale *= 0.1;}
        while(target_step > 1) {target_step *= 0.1; step_scale *= 10;}
        // Apply scaling to range size
        double range_scale = 1;
        while(range_size < 1) {range_size *= 10; range_scale *= 0.1;}
        while(range_size > 1) {range_size *= 0.1; range_scale *= 10;}
        // The normalised range is tested for 0.3 before range_size is scaled back. This lets the
        // thirds fallback below recognise widths such as 3e6, which is 5e6 - 2e6 in the coin
        // sequence.
        boolean range_is_3 = Math.abs(range_size - 0.3) < 1e-9;
        range_size *= range_scale;
        // Match each division number to the target step size
        double closest_step = Double.NaN;
        // Runs from the largest table value down, and each acceptable candidate overwrites the
        // last, so the result is the smallest one that still covers the target. Example: for range
        // 5e6 and target 2e5, the candidates 5e6, 1e6, 5e5 and 2e5 divide evenly (2e6 gives 2.5),
        // and 2e5 wins.
        for(int i = 0; i < nice_values.length; i++) {
            if(nice_values[i] < target_step) {continue;}
            double candidate_step = step_scale*nice_values[i];
            // Calculate quotient and make sure it's an integer.  This is the number of
            // steps relative to this objects scale
            double q = range_size / candidate_step;
            // The 1e-6 tolerance absorbs rounding in quotients such as 0.3/0.1, which floating
            // point gives as 2.9999999999999996 rather than 3.
            if( Math.abs(q-Math.round(q)) > 1e-6 ) {continue;}
            // OK, accept it
            closest_step = candidate_step;
        }
        target_step *= step_scale;
        // A range of 3 (scaled) with no fitting step may be split into thirds
        if(Double.isNaN(closest_step) && range_is_3 && target_step < range_size*0.5 && target_step > range_size*0.10) {closest_step = range_size*0.3333333333333333;}
        // Thirds fallback example: range 3e6 and target 1.2e6 normalise to 0.3 and 0.12 with
        // step_scale 1e7. The candidates 5e7, 2e7, 1e7, 5e6 and 2e6 give quotients 0.06, 0.15,
        // 0.3, 0.6 and 1.5, none of them whole. Since 1.2e6 lies between 3e5 and 1.5e6, the step
        // becomes 1e6.
        return closest_step;
    }

    /**
     * Bounds of the visible region in the current grid plane. calculateBoundingInfo writes them
     * and the calling grid model then clamps them in place. Angles are in degrees; magnitudes and
     * real/imaginary parts are in grid units. Because they are shared chart fields, they hold only
     * for the grid pass that just computed them.
     */
    double min_angle_bound;
    double max_angle_bound;
    double min_mag_bound;
    double max_mag_bound;
    double min_real_bound;
    double max_real_bound;
    double min_imag_bound;
    double max_imag_bound;
    /**
     * Finds the part of the grid plane that the visible domain rectangle can show. The rectangle
     * is replaced by its circumscribed circle, and mt maps that circle to a circle in the grid
     * plane. Whether mt's pole and zero lie inside the domain circle decides which of the four
     * cases below sets the bounds. Exactly one case applies and each writes all eight fields, so
     * no stale value survives.
     */
    private void calculateBoundingInfo(Rectangle2D visible_area, MobiusTransform mt) {
        Complex center = new Complex(visible_area.getCenterX(),visible_area.getCenterY());
        double w = visible_area.getWidth();
        double h = visible_area.getHeight();
        // radius is half the diagonal, so the circle passes through all four corners: a 2 by 2
        // area gives radius sqrt(2), about 1.414.
        double radius = 0.5*Math.sqrt(w*w + h*h);

        // Find radius of a circle that is big enough to enclose details on the visible area
        // Due to floating point errors, it might be so big as to be a line (distance from z to pole
        // which we reject)
        Shape _visible_circle = mt.transformCircle(GeneralisedCircle.createFromCircle(center.r, center.i, radius)).toShape(1e9);
        // A Line2D result means the mapped circle came out as a line rather than an ellipse; the
        // domain circle is enlarged by 10% and mapped again before the cast to Ellipse2D.
        if(_visible_circle instanceof Line2D) {
            radius = 1.1*radius;
            _visible_circle = mt.transformCircle(GeneralisedCircle.createFromCircle(center.r, center.i, radius)).toShape(1e9);
        }
        Ellipse2D visible_circle = (Ellipse2D)_visible_circle;
        // The pole and zero are the domain points that mt reports through getPole and getZero.
        // Both are tested against the same radius, enlarged if that was needed above.
        boolean contains_pole = mt.getPole().sub(center).mag() < radius;
        boolean contains_zero = mt.getZero().sub(center).mag() < radius;
        // Both pole and zero visible: no bounds
        if(contains_pole && contains_zero) {
            min_imag_bound = Double.NEGATIVE_INFINITY;
            min_real_bound = Double.NEGATIVE_INFINITY;
            max_imag_bound = Double.POSITIVE_INFINITY;
            max_real_bound = Double.POSITIVE_INFINITY;
            min_angle_bound = -180;
            max_angle_bound = 180;
            min_mag_bound = 0;
            max_mag_bound = Double.POSITIVE_INFINITY;
        }
        // Leaves an edge of the plot that is a circle which does not surround the pole
        if(contains_pole && !contains_zero) {
            min_imag_bound = Double.NEGATIVE_INFINITY;
            min_real_bound = Double.NEGATIVE_INFINITY;
            max_imag_bound = Double.POSITIVE_INFINITY;
            max_real_bound = Double.POSITIVE_INFINITY;
            min_angle_bound = -180;
            max_angle_bound = 180;
            // With only the pole inside, all angles and all large magnitudes stay possible.
            // min_mag_bound is the image circle's radius minus the distance of its centre from the
            // origin; for example, centre (3, 4) with r 7 gives 2.
            double cx = visible_circle.getCenterX();
            double cy = visible_circle.getCenterY();
            double r = 0.5*visible_circle.getWidth();
            min_mag_bound = r-Math.sqrt(cx*cx+cy*cy);
            max_mag_bound = Double.POSITIVE_INFINITY;
        }
        // Zero visible: all angles, magnitude up to the far edge of the circle
        if(!contains_pole && contains_zero) {
            // With only the zero inside, the image circle's bounding box gives the real and
            // imaginary limits. The farthest distance from the origin, r + |centre|, caps the
            // magnitude.
            min_real_bound = visible_circle.getMinX();
            min_imag_bound = visible_circle.getMinY();
            max_real_bound = visible_circle.getMaxX();
            max_imag_bound = visible_circle.getMaxY();
            min_angle_bound = -180;
            max_angle_bound = 180;
            double cx = visible_circle.getCenterX();
            double cy = visible_circle.getCenterY();
            double cm = Math.sqrt(cx*cx+cy*cy);
            double r = 0.5*visible_circle.getWidth();
            min_mag_bound = 0;
            max_mag_bound = r+cm;
        }
        // Neither visible: bounded in magnitude and angle
        if(!contains_pole && !contains_zero) {
            min_real_bound = visible_circle.getMinX();
            min_imag_bound = visible_circle.getMinY();
            max_real_bound = visible_circle.getMaxX();
            max_imag_bound = visible_circle.getMaxY();
            double cx = visible_circle.getCenterX();
            double cy = visible_circle.getCenterY();
            double cm = Math.sqrt(cx*cx+cy*cy);
            // The angular limits are the centre's angle plus or minus asin(r / |centre|). Example:
            // centre (3, 4) with r 2.5 gives |centre| 5, a centre angle of about 53.13 and a
            // half-angle of 30. That yields angles 23.13 to 83.13 and magnitudes 2.5 to 7.5.
            double ca = Math.atan2(cy,cx)*(180./Math.PI);
            double r = 0.5*visible_circle.getWidth();
            double da = Math.asin(r / cm)*(180./Math.PI);
            min_mag_bound = cm-r;
            max_mag_bound = cm+r;
            min_angle_bound = ca-da;
            max_angle_bound = ca+da;
        }
    }

    /**
     * Recopies the color scheme from brain; the grid and annotation classes read these fields when
     * they next build or draw.
     */
    public void updateColors() {
        grid_color = brain.grid_line_color;
        grid_label_color_1 = brain.grid_label_color_1;
        grid_label_color_2 = brain.grid_label_color_2;
        annotation_color = brain.annotation_color;
        setGraphBackgroundColor(brain.graph_background_color);
        forceUpdate();
    }

    /**
     * Holds a grid range in which start and stop are multiples of increment that enclose the
     * requested interval.
     */
    private static class GridRangeData {
        public double start;
        public double increment;
        public double stop;
        private GridRangeData(double start, double increment, double stop) {
            this.start = start;
            this.increment = increment;
            this.stop = stop;
        }
        public String toString() {
            return "GridRangeData(start = " + start + ", increment = " + increment + ", stop = " + stop + ")";
        }
    }

    /**
     * Chooses an increment from the 0.1, 0.2, 0.25, 0.5, 1 table, scaled to the decade of
     * span/desired_step_count, whose step count comes closest to the request. It then widens start
     * and stop outward to multiples of that increment. Example: -90..90 with 20 steps wants 9,
     * normalised to 0.9 with scale 10. Increments 1, 2, 2.5, 5 and 10 give 180, 90, 72, 36 and 18
     * steps, so 10 wins.
     */
    private static GridRangeData calculateGridRangeFromStepNumber(double start, double stop, int desired_step_count) {
        double[] available_increments = {0.1,0.2,0.25,0.5,1};
        double separation = stop-start;
        double desired_increment = (stop-start)/desired_step_count;
        // Add scaling to desired increment
        double scale = 1;
        while(desired_increment < 1) {desired_increment *= 10; scale *= 0.1;}
        while(desired_increment > 1) {desired_increment *= 0.1; scale *= 10;}
        // Select closest matching increment that is also reasonable
        double closest_increment = 0;
        double closest_steps = Double.POSITIVE_INFINITY;
        for(int i = 0; i < available_increments.length; i++) {
            // Calculate increment and number of steps between start and stop (independent of scaling)
            double candidate_increment = available_increments[i]*scale;
            double candidate_steps = separation/candidate_increment;
            // Is this increment closer to the desired number of steps than what we have?  Save it
            if(Math.abs(candidate_steps-desired_step_count) < Math.abs(closest_steps-desired_step_count)) {
                // The comparison is strict, so on a tie the earlier, smaller increment is kept.
                closest_increment = candidate_increment;
                closest_steps = candidate_steps;
            }
        }
        // Step up or down to next and previous increment
        start = closest_increment*Math.floor(start/closest_increment);
        // Full-circle example: -180..180 with 20 steps picks 20, because 18 steps beats 14.4 and
        // 36. Both ends are already multiples of 20, so the range is unchanged.
        stop = closest_increment*Math.ceil(stop/closest_increment);
        return new GridRangeData(start,closest_increment,stop);
    }

    /**
     * Snaps start down and stop up to multiples of step_size. The 1e-9 nudge, measured in steps,
     * stops rounding from adding an extra step. For example, start 0.3 with step 0.1 gives 0.3/0.1
     * = 2.9999999999999996, which floors to 2 without the nudge but to 3 with it.
     */
    private static GridRangeData calculateGridRangeFromStepSize(double start, double stop, double step_size) {
        // Step start down to nearest multiple of stepsize, small nudge to allow selecting things right on or near the grid increment boundary
        start = step_size*Math.floor(start/step_size+1e-9);
        stop = step_size*Math.ceil(stop/step_size-1e-9);
        return new GridRangeData(start,step_size,stop);
    }

    // -------------------------------------------------------------------------
    private class RiemannChartDataModel implements ArbitraryPlottingChart.DataModel {
        /**
         * Presents the translator's compatible series from gui.data as plottable points. Every
         * method looks the series up again by index through getCompatible, so an index refers to
         * whatever gui.data holds for tr at that moment.
         */
        public int getSeriesCount() {
            return gui.data.countCompatible(tr);
        }

        public int getElementCount(int series_index) {
            return gui.data.getCompatible(series_index,tr).size();
        }

        /**
         * Each point goes through the same two steps as the cursor in setSelected: DataPoint to
         * reflection (or transmission) value, then reflection_to_domain. Unsupported point types
         * come back as null.
         */
        public Point2D getElement(int series_index, int element_index) {
            DataPoint dp = gui.data.getCompatible(series_index,tr).get(element_index);
            Complex rv = getReflectionCoefficient(dp);
            if(null == rv) {return null;}
            return reflection_to_domain.transformPoint(rv).pt2D();
        }

        @Override
        public String getElementTooltip(int series_index, int element_index) {
            DataPoint dp = gui.data.getCompatible(series_index,tr).get(element_index);
            // Always display frequency
            double freq = dp.getElement(0);
            // Element 0 is scaled by 1e6 before formatting with the Hz unit, so a stored 2.5 is
            // formatted from 2,500,000.
            String rv = "<html>freq = " + Formatter.engFormatMZ(freq*1000000.)+"Hz<br>";
            // Calculate derivative complex elements
            Complex g = getReflectionCoefficient(dp);
            // z is (g + 1) divided by (Complex.u - g), times brain.z0, and y is Complex.u divided
            // by z. Both are computed for every chart type, even the reflection and transmission
            // cases that display only g.
            Complex z = g.add(1.0).div(Complex.u.sub(g)).mul(brain.z0);
            Complex y = Complex.u.div(z);

            // The quantities shown depend on the chart type and the selected radio button. The
            // Smith types add a second line with the magnitude and angle of g, and every angle is
            // converted from radians to degrees.
            switch(chart_type) {
                case IMPEDANCE: {
                        if(tr.rectangular.isSelected()) {
                            rv += "R = " + Formatter.engFormatMZ(z.r)+"\u03A9";
                            rv += ", X = " + Formatter.engFormatMZ(z.i)+"\u03A9";
                        } else {
                            rv += "|Z| = " + Formatter.engFormatMZ(z.mag())+"\u03A9";
                            rv += ", \u2220Z = " + Formatter.formatMinimumZeros(z.arg()*(180/Math.PI))+"\u00B0";
                        }
                    } break;
                case ADMITTANCE: {
                        if(tr.rectangular.isSelected()) {
                            rv += "G = " + Formatter.engFormatMZ(y.r)+"S";
                            rv += ", B = " + Formatter.engFormatMZ(y.i)+"S";
                        } else {
                            rv += "|Y| = " + Formatter.engFormatMZ(y.mag())+"S";
                            rv += ", \u2220Y = " + Formatter.formatMinimumZeros(y.arg()*(180/Math.PI))+"\u00B0";
                        }
                    } break;
                case REFLECTION: {
                        if(tr.rectangular.isSelected()) {
                            rv += "Real \u0393 = " + Formatter.formatMinimumZeros(g.r);
                            rv += ", Imag. \u0393 = " + Formatter.formatMinimumZeros(g.i);
                        }
                        if(tr.polar.isSelected()) {
                            rv += "|\u0393| = " + Formatter.formatMinimumZeros(g.mag());
                            rv += ", \u2220\u0393 = " + Formatter.formatMinimumZeros(g.arg()*(180/Math.PI))+"\u00B0";
                        }
                    } break;
                case TRANSMISSION: {
                        if(tr.rectangular.isSelected()) {
                            rv += "Real T = " + Formatter.formatMinimumZeros(g.r);
                            rv += ", Imag. T = " + Formatter.formatMinimumZeros(g.i);
                        }
                        if(tr.polar.isSelected()) {
                            rv += "|T| = " + Formatter.formatMinimumZeros(g.mag());
                            rv += ", \u2220T = " + Formatter.formatMinimumZeros(g.arg()*(180/Math.PI))+"\u00B0";
                        }
                    } break;
                case SMITH_IMPEDANCE: {
                        if(tr.rectangular.isSelected()) {
                            rv += "R = " + Formatter.engFormatMZ(z.r)+"\u03A9";
                            rv += ", X = " + Formatter.engFormatMZ(z.i)+"\u03A9";
                        } else {
                            rv += "|Z| = " + Formatter.engFormatMZ(z.mag())+"\u03A9";
                            rv += ", \u2220Z = " + Formatter.formatMinimumZeros(z.arg()*(180/Math.PI))+"\u00B0";
                        }
                        rv += "<br>";
                        rv += "|\u0393| = " + Formatter.formatMinimumZeros(g.mag());
                        rv += ", \u2220\u0393 = " + Formatter.formatMinimumZeros(g.arg()*(180/Math.PI))+"\u00B0";
                    } break;
                case SMITH_ADMITTANCE: {
                        if(tr.rectangular.isSelected()) {
                            rv += "G = " + Formatter.engFormatMZ(y.r)+"S";
                            rv += ", B = " + Formatter.engFormatMZ(y.i)+"S";
                        } else {
                            rv += "|Y| = " + Formatter.engFormatMZ(y.mag())+"S";
                            rv += ", \u2220Y = " + Formatter.formatMinimumZeros(y.arg()*(180/Math.PI))+"\u00B0";
                        }
                        rv += "<br>";
                        rv += "|\u0393| = " + Formatter.formatMinimumZeros(g.mag());
                        rv += ", \u2220\u0393 = " + Formatter.formatMinimumZeros(g.arg()*(180/Math.PI))+"\u00B0";
                    } break;
                case SMITH_QFACTOR: {
                        if(tr.impedance.isSelected()) {
                            rv += "|Z| = " + Formatter.engFormatMZ(z.mag())+"\u03A9";
                        } else {
                            rv += "|Y| = " + Formatter.engFormatMZ(y.mag())+"S";
                        }
                        // Q is the magnitude of Im z over Re z. A point whose real part is zero
                        // gives an infinite or NaN result from the double division, and that
                        // result is formatted as it is.
                        rv += ", Q = " + Formatter.formatMinimumZeros(Math.abs(z.i/z.r));
                        rv += "<br>";
                        rv += "|\u0393| = " + Formatter.formatMinimumZeros(g.mag());
                        rv += ", \u2220\u0393 = " + Formatter.formatMinimumZeros(g.arg()*(180/Math.PI))+"\u00B0";
                    } break;
            }
            return rv;
        }

        public boolean isVisible(int series_index) {
            return gui.data.getCompatible(series_index,tr).display;
        }

        public Color getColor(int series_index) {
            Color rv = gui.data.getCompatible(series_index,tr).color;
            // A series without a color is drawn white, so the plotter never receives null.
            if(null == rv) {rv = Color.white;}
            return rv;
        }

        public Stroke getStroke(int series_index) {
            // All series share one 1-pixel stroke.
            return data_stroke;
        }

        public String getSeriesLabel(int series_index) {
            return gui.data.getCompatible(series_index,tr).name;
        }
    }

    // -------------------------------------------------------------------------
    // Translator for the Impedance and Smith chart
    public static class trRC extends TranslatorPrototype {
        // Which chart is required
        public int chart_type = RiemannChart.IMPEDANCE;
        /**
         * The constructor creates these radio buttons: polar/rectangular for every type except
         * SMITH_QFACTOR, and impedance/admittance for that one. The other pair stays null, so code
         * must check chart_type before touching a pair.
         */
        JRadioButton polar = null; // If the grid can be selected, here are references to them
        JRadioButton rectangular = null;
        JRadioButton impedance = null;
        JRadioButton admittance = null;

        /**
         * Each pair sits in its own ButtonGroup, which makes the two choices mutually exclusive.
         * Rectangular starts selected for the ordinary types, and impedance for the Q-factor type.
         */
        public trRC(int chart_type) {
            this.chart_type = chart_type;
            if(RiemannChart.SMITH_QFACTOR != chart_type) {
                ButtonGroup bg = new ButtonGroup();
                bg.add(polar = new JRadioButton("Polar",false)); // polar defaults to false (rect=default=true)
                bg.add(rectangular = new JRadioButton("Rect.",true));
            } else {
                ButtonGroup bg = new ButtonGroup();
                bg.add(impedance = new JRadioButton("impedance",true));
                bg.add(admittance = new JRadioButton("admittance",false));
            }
        }
        /**
         * Returns the active pair; actionPerformed compares event sources against this array to
         * detect a grid change.
         */
        public JRadioButton[] selecters() {
            if(RiemannChart.SMITH_QFACTOR == chart_type) {
                return new JRadioButton[]{impedance, admittance};
            }
            return new JRadioButton[]{rectangular, polar};
        }
        /**
         * Short names; title below gives the longer names used in the window title.
         */
        public String toString() {
            switch(chart_type) {
                case IMPEDANCE: return "Impedance";
                case ADMITTANCE: return "Admittance";
                case REFLECTION: return "Reflection";
                case TRANSMISSION: return "Transmission";
                case SMITH_IMPEDANCE: return "Impd. Smith Chart";
                case SMITH_ADMITTANCE: return "Admt. Smith Chart";
                case SMITH_QFACTOR: return "Q Smith Chart";
            }
            return "";
        }
        public String title() {
            switch(chart_type) {
                case IMPEDANCE: return "Impedance";
                case ADMITTANCE: return "Admittance";
                case REFLECTION: return "Reflection";
                case TRANSMISSION: return "Transmission";
                case SMITH_IMPEDANCE: return "Impedance Smith Chart";
                case SMITH_ADMITTANCE: return "Admittance Smith Chart";
                case SMITH_QFACTOR: return "Q-factor Smith Chart";
            }
            return "";
        }
        // Use DataPoint.Impedance, DataPoint.Reflection and DataPoint.Transmissions as
        // appropriate
        public boolean canUse(Class c) {
            // A transmission chart accepts only DataPoint.Transmission. Every other type accepts
            // DataPoint.Impedance and DataPoint.Reflection, the two kinds getReflectionCoefficient
            // can turn into a reflection value. Classes are compared with equals, so a subclass of
            // these point types is not accepted.
            boolean is_transmission_type = TRANSMISSION == chart_type;
            if(c.equals(DataPoint.Impedance.class) && !is_transmission_type) {return true;}
            if(c.equals(DataPoint.Reflection.class) && !is_transmission_type) {return true;}
            if(c.equals(DataPoint.Transmission.class) && is_transmission_type) {return true;}
            return false;
        }

        // Reference name identifying this chart type
        public String getReferenceName() {
            // The name is "WithoutFrequency." plus a fixed tag per type, for example
            // "WithoutFrequency.QFactorSmithChart"; a code outside the seven yields
            // "WithoutFrequency.Unknown".
            String rv = "WithoutFrequency.";
            switch(chart_type) {
                case IMPEDANCE: {rv += "Impedance";} break;
                case ADMITTANCE: {rv += "Admittance";} break;
                case REFLECTION: {rv += "Reflection";} break;
                case TRANSMISSION: {rv += "Transmission";} break;
                case SMITH_IMPEDANCE: {rv += "ImpdedanceSmithChart";} break;
                case SMITH_ADMITTANCE: {rv += "AdmittanceSmithChart";} break;
                case SMITH_QFACTOR: {rv += "QFactorSmithChart";} break;
                default: {rv += "Unknown";}
            }
            return rv;
        }
    }
    // Returns one translator for each chart type
    public static Translator[] getTranslators() {
        // Seven translators, one per chart type constant in ascending order, each with its own
        // freshly created radio buttons.
        return new Translator[] {
            new trRC(IMPEDANCE), new trRC(ADMITTANCE), new trRC(REFLECTION), new trRC(TRANSMISSION),
            new trRC(SMITH_IMPEDANCE), new trRC(SMITH_ADMITTANCE), new trRC(SMITH_QFACTOR)
        };
    }


    /**
     * Serves the popup menu and the mouse. The press position is stored on every press, and the
     * menu opens on release when the event is a popup trigger, so menu commands act on the point
     * where the click happened.
     */
    private class RiemannChartEventHandler implements ActionListener, MouseListener, MouseMotionListener {
        RiemannChart chart_object = null;
        /**
         * Screen pixel coordinates of the last press; null until the first press.
         */
        Point2D press_position = null;

        public RiemannChartEventHandler(RiemannChart chart_object) {
            this.chart_object = chart_object;
        }

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // Opens the color dialog, placed relative to the menu item that fired.
            if(source == menu_properties) {
                new ColorConfigurator(gui, brain).setLocationRelativeTo(((Component)source));
            }
            if(source == menu_zoom_in || source == menu_zoom_out) {
                // Domain coordinates of the point where the mouse was pressed
                Point2D domain_coords = chart_object.transformScreenToDomain(press_position);
                if(null == domain_coords) {return;}
                // Zoom about that point
                double zoom_factor = source == menu_zoom_in ? 0.5 : 2;
                chart_object.zoom(zoom_factor,domain_coords);
            }
            if(source == menu_zoom_auto) {
                chart_object.zoomToDefault();
            }
            if(source == menu_clear_annotations) {
                // Annotations live in both the annotation model and the translator (indices 0,0).
                // Each command changes both in the same way, so the two lists stay in step and a
                // chart built from the translator shows the same set.
                annotation_model.clearAnnotations();
                tr.clearAnnotations(0,0);
                chart_object.forceAnnotationUpdate();
            }
            if(source == menu_add_annotation) {
                // A null result means the dialog was cancelled, and nothing is added. Otherwise
                // the text is placed at the domain point under the press that opened the menu.
                String s = JOptionPane.showInputDialog(chart_object,"Annotation Text");
                if(null != s) {
                    Point2D domain_coords = transformScreenToDomain(press_position);
                    annotation_model.addAnnotation(s, domain_coords);
                    tr.addAnnotation(0,0,domain_coords.getX(),domain_coords.getY(),s);
                    chart_object.forceAnnotationUpdate();
                }
            }
            if(source == menu_remove_annotation) {
                annotation_model.removeLastAnnotation();
                tr.removeLastAnnotation(0,0);
                chart_object.forceAnnotationUpdate();
            }
            if(source == menu_copy) {
                // This is the same code as used for saving the image, except that we
                // put it on the clipboard
                Dimension d = getSize();
                // The chart is painted into an RGB image of the component's current size. The
                // anonymous Transferable offers only the image flavor and hands out that same
                // image.
                BufferedImage im = new BufferedImage(d.width,d.height, BufferedImage.TYPE_INT_RGB);
                paint(im.createGraphics());

                Transferable transfer = new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] {DataFlavor.imageFlavor};
                    }
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return flavor.equals(DataFlavor.imageFlavor);
                    }
                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, java.io.IOException {
                        if(!flavor.equals(DataFlavor.imageFlavor)) {throw new UnsupportedFlavorException(flavor);}
                        return im;
                    }
                };
                // A null owner means no lostOwnership notice arrives when other content later
                // replaces this on the clipboard.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transfer, null);
            }
            if(source == menu_save) {
                Dimension d = getSize();
                BufferedImage im = new BufferedImage(d.width,d.height, BufferedImage.TYPE_INT_RGB);
                paint(im.createGraphics());

                JFileChooser fc = new JFileChooser();
                FileNameExtensionFilter fcfilter = new FileNameExtensionFilter("PNG image (*.png)", "png");
                fc.setFileFilter(fcfilter);
                // showSaveDialog returns APPROVE_OPTION only when the user approves, so a cancel or
                // an error returns before the file name is read or anything is written.
                if(JFileChooser.APPROVE_OPTION != fc.showSaveDialog(gui.window)) {return;}
                String filename = fc.getSelectedFile().getPath();
                // Append the extension if it is missing
                if(!filename.endsWith(".png") && !filename.endsWith(".PNG")) {filename += ".png";}
                try {
                    // A write failure is logged and shown to the user.
                    ImageIO.write(im, "png", new File(filename));
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(gui.window,"Could not save the image.","Error",JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(SmithChart.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if(source == menu_print) {
                PrinterJob pj = PrinterJob.getPrinterJob();
                // The page dialog runs first and its result is handed to setPrintable. Printing
                // happens only if the print dialog is confirmed, and a PrinterException produces
                // both a message box and a log entry.
                PageFormat pf = pj.pageDialog(pj.defaultPage());
                pj.setPrintable(chart_object,pf);
                if(pj.printDialog()) {
                    try {
                        pj.print();
                    } catch (PrinterException ex) {
                        JOptionPane.showMessageDialog(gui.window,"Could not print.","Error",JOptionPane.ERROR_MESSAGE);
                        Logger.getLogger(SmithChart.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            // Check we are changing grid - yes, valid against other selections than the one that just occurred
            // but this doesn't matter
            JRadioButton[] selecters = tr.selecters();
            // Every event, including the menu commands above, reaches this check; when the source
            // is one of the translator's current radio buttons, the grid drawers are rebuilt.
            for(int i = 0; i < selecters.length; i++) {
                if(source == selecters[i]) {
                    updateGridSelection();
                    break;
                }
            }
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
            // Stored in screen pixels and converted to domain coordinates only when a menu command
            // needs it.
            press_position = new Point2D.Double(e.getX(),e.getY());
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
            // The popup is opened only on release, and isPopupTrigger decides whether this release
            // is the platform's menu gesture.
            if(e.isPopupTrigger()) {right_click_menu.show(chart_object,e.getX(),e.getY());}
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }
    }

    // -------------------------------------------------------------------------
    // This class provides rectangular grid functionality to the grid model
    private abstract class RectGridModel implements ArbitraryPlottingChart.GridModel {
        /**
         * Draws constant-real and constant-imaginary lines of the grid plane, mapped into the
         * domain through grid_to_domain. The levels are squares from 1e7 down to 1e-7 following
         * shiftCoinValue, and niceDivisions chooses a step for each one. This keeps the on-screen
         * spacing near 3% of the view even where the transform stretches the grid strongly.
         * Subclasses only set the transforms and flags in updateTransforms.
         */
        Font label_font = new Font("Dialog",Font.PLAIN,12);
        Stroke ordinary_stroke = new BasicStroke(1);
        Stroke ray_stroke = new BasicStroke(2);

        // Mobius transforms
        public MobiusTransform grid_to_domain = null;
        /**
         * Both transforms are null until updateTransforms runs at the start of getGridLines;
         * domain_to_grid is the inverse used to find the visible grid region.
         */
        public MobiusTransform domain_to_grid = null;

        // Booleans to manage behavior
        // Does the algorithm draw only the upper half of the plot or the entire plot
        public boolean draw_negative_grid = false;
        // Whether to label with SI prefixes or normal
        public boolean use_si_prefixes = false;

        // We want to be able to concatenate lines without artifacts
        private class ConcatenatingGridLineSet {
            /**
             * One merged segment: value is the line's constant coordinate, and start to stop is
             * its span along the other coordinate.
             */
            public class GridLineProperties {
                double value; // Actual value drawn at
                double start; // Plot parameter start value
                double stop; // Plot parameter end
            }
            /**
             * Every span added for one quantised value; starts and stops are filled in pairs, but
             * getLines sorts the two lists separately.
             */
            private class GridLineOverlappingRanges {
                double value; // Value of line
                ArrayList<Double> starts; // Line start coordinates
                ArrayList<Double> stops; // Line stop coordinates
            }
            // Table of grid lines indexed by value quantised to 10^-8
            TreeMap<Long,GridLineOverlappingRanges> line_ranges = new TreeMap<Long,GridLineOverlappingRanges>();
            // Adds line at value x, start = starting parameter in the grid transform
            //   stop = end parameter in the grid transform
            public void addLine(double value, double start, double stop) {
                // The key is value in units of 1e-8, floored, so values that differ only by
                // rounding share one entry: 0.3 and 0.30000000000000004 both give 29999999. The
                // first value added for a key is the one that is drawn.
                long qv = (long)Math.floor(value*1e8 - 0.5);
                GridLineOverlappingRanges g = line_ranges.get(qv);
                if(null == g) {
                    g = new GridLineOverlappingRanges();
                    g.value = value;
                    g.starts = new ArrayList<Double>();
                    g.starts.add(start-1e-9); // Small tolerance to join up strokes
                    g.stops = new ArrayList<Double>();
                    g.stops.add(stop+1e-9);
                    line_ranges.put(qv,g);
                } else {
                    g.starts.add(start-1e-9);
                    g.stops.add(stop+1e-9);
                }
            }
            // Actually process the line data to produce individual line segments, returning the list of
            // line segments to draw
            public GridLineProperties[] getLines() {
                // Merges overlapping spans for each value with a sweep over the sorted starts and
                // stops. A segment opens when no span is open and closes when as many stops as
                // starts have been passed. Example: spans [0,2], [1,3] and [5,6] yield [0,3] and
                // [5,6].
                GridLineOverlappingRanges[] line_array = line_ranges.values().toArray(new GridLineOverlappingRanges[0]);
                ArrayList<GridLineProperties> rv = new ArrayList<GridLineProperties>();
                for(int i = 0; i < line_array.length; i++) {
                    GridLineOverlappingRanges ranges = line_array[i];
                    // Sort lines seperately because otherwise we have to sort the start/stop stuff as well
                    Double[] starts = ranges.starts.toArray(new Double[0]);
                    Double[] stops = ranges.stops.toArray(new Double[0]);
                    Arrays.sort(starts);
                    Arrays.sort(stops);
                    // Go down and create the line segments as we decide that we can release them
                    double earliest_start = Double.NEGATIVE_INFINITY;
                    int start_index = 0;
                    int stop_index = 0;
                    // start_index minus stop_index is the number of spans open at the sweep point;
                    // an exhausted list reads as positive infinity, so the other list drains.
                    while(start_index < starts.length || stop_index < stops.length) {
                        double current_start = Double.POSITIVE_INFINITY;
                        double current_stop = Double.POSITIVE_INFINITY;
                        if(start_index < starts.length) {current_start = starts[start_index];}
                        if(stop_index < stops.length) {current_stop = stops[stop_index];}
                        // When the current stop < current start that means a line-segment can be created
                        if(current_stop < current_start) {
                            stop_index++;
                            // Every opened span has now closed, so the segment from earliest_start
                            // to this stop is emitted.
                            if(stop_index == start_index) { // Segment created
                                GridLineProperties g = new GridLineProperties();
                                g.value = ranges.value;
                                g.start = earliest_start;
                                g.stop = current_stop;
                                rv.add(g);
                            }
                        }
                        // At this time we have to move along any stops that are equal
                        if(current_stop > current_start) {
                            // Only a start that opens a run from zero open spans records
                            // earliest_start; starts inside an open run just extend it.
                            if(start_index == stop_index) {
                                earliest_start = current_start;
                            }
                            start_index++;
                        }
                        // A start equal to a stop counts as both, which leaves the open count
                        // unchanged, so touching spans join into one segment.
                        if(current_stop == current_start) {
                            start_index++;
                            stop_index++;
                        }
                    }
                }
                return rv.toArray(new GridLineProperties[0]);
            }
        }

        // This function must define grid_to_domain and domain_to_grid which are mobius transforms
        // of the normal impedance relationships.  Those mobius transforms can draw the gamma plane =
        // reflection coefficient plane.
        public abstract void updateTransforms();

        /**
         * Builds one labelled grid line. The straight segment from (x1,y1) to (x2,y2) in the grid
         * plane is mapped by grid_to_domain, which may turn it into an arc. Labels use engineering
         * formatting when use_si_prefixes is set.
         */
        private GridLine createGridLine(double x1,double y1, double x2, double y2, double val, Color c) {
            GridLine gl = new GridLine();
            if(use_si_prefixes) {gl.label_text = Formatter.engFormatMZ(val);}
            else {gl.label_text = Formatter.formatMinimumZeros(val);}
            gl.label_font = label_font;
            gl.label_color = c;
            gl.stroke = ordinary_stroke;
            gl.line_color = grid_color;
            gl.line = grid_to_domain.transformCircle(GeneralisedCircle.createFromFiniteLine(x1,y1,x2,y2)).toShape(1e6);
            return gl;
        }

        /**
         * An unlabelled ray from the grid origin at angle degrees, drawn with the 2-pixel stroke
         * to mark the axes.
         */
        private GridLine createInfiniteGridLine( double angle) {
            GridLine gl = new GridLine();
            gl.label_text = null;
            gl.stroke = ray_stroke;
            gl.line_color = grid_color;
            gl.line = grid_to_domain.transformCircle(GeneralisedCircle.createFromRay(0,0,angle)).toShape(1e6);
            return gl;
        }

        /**
         * Builds the grid for the visible domain rectangle. The transforms are refreshed first,
         * then calculateBoundingInfo fills the shared bounds. Those bounds are clamped to ±1e7 and
         * cut to non-negative real parts when the negative grid is off. Each level of the square
         * loop narrows them further, so the smaller squares only see what lies inside the larger
         * ones.
         */
        public GridLine[] getGridLines(Rectangle2D visible_domain) {
            // Go to the abstract subclass and get stuff
            updateTransforms();

            // Find the bounding box in the grid plane.
            calculateBoundingInfo(visible_domain,domain_to_grid);
            // Specify maximum bounds for the plot
            if(min_real_bound < -1e7) {min_real_bound = -1e7;}
            if(max_real_bound > 1e7) {max_real_bound = 1e7;}
            if(min_imag_bound < -1e7) {min_imag_bound = -1e7;}
            if(max_imag_bound > 1e7) {max_imag_bound = 1e7;}
            // Cut off the imaginary grid at the real axis where required
            if(!draw_negative_grid && min_real_bound < 0) {min_real_bound = 0;}
            // Desired grid spacing is 3% of the visible domain
            double domain_grid_spacing = Math.max(visible_domain.getWidth(),visible_domain.getHeight()) * 0.03;
            // Concatenation of real/imag axes
            ConcatenatingGridLineSet real_grid = new ConcatenatingGridLineSet();
            ConcatenatingGridLineSet imag_grid = new ConcatenatingGridLineSet();
            // Begin drawing
            for(double square_size = 1e7; square_size > 1e-7; square_size = shiftCoinValue(square_size,-1)) {
                // Each level covers the ring between square_size and the next smaller value, for
                // example 1e6 down to 5e5. The level after that is needed to know whether the next
                // ring can draw its own lines.
                double next_square_size = shiftCoinValue(square_size,-1);
                double next_next_square_size = shiftCoinValue(next_square_size,-1);
                // Draw only if we can actually see it
                if(max_real_bound < -square_size) {continue;}
                // A square is skipped when the visible bounds lie wholly outside it on either
                // axis.
                if(min_real_bound > square_size) {continue;}
                if(max_imag_bound < -square_size) {continue;}
                if(min_imag_bound > square_size) {continue;}
                // 1.414 times square_size approximates the square's corner distance, so a minimum
                // magnitude beyond it puts the view outside this square. A maximum magnitude below
                // next_square_size puts the view inside the inner square.
                if(1.414*square_size < min_mag_bound) {continue;}
                if(next_square_size > max_mag_bound) {continue;}
                // We can draw something at this level - does it look nicer to draw the entire square or
                // just the top half?
                double desired_grid_spacing = domain_grid_spacing / grid_to_domain.derivativeAt(new Complex(square_size)).mag();
                // The desired spacing converts the 3% screen target into grid units by dividing by
                // the derivative magnitude of grid_to_domain at square_size. Example: a 2 by 2
                // view wants 0.06 domain units, and a derivative of 0.001 turns that into 60 grid
                // units. niceDivisions then fits this to the ring width.
                double actual_grid_spacing = niceDivisions(square_size-next_square_size,desired_grid_spacing);
                // Can we draw anything at all?
                if(Double.isNaN(actual_grid_spacing)) {continue;}
                // The same test at the next level decides whether this ring must also fill the
                // inner square.
                double next_desired_grid_spacing = domain_grid_spacing / grid_to_domain.derivativeAt(new Complex(next_square_size)).mag();
                double next_actual_grid_spacing = niceDivisions(next_square_size-next_next_square_size,next_desired_grid_spacing);
                // When the next level cannot draw, or the transform reports itself linear, this
                // level's lines cross the whole square. Otherwise the inner square is left to the
                // next level.
                boolean next_square_drawable = !Double.isNaN(next_actual_grid_spacing);
                // Until the next square is drawn, I fill in this one
                boolean current_square_filled = !next_square_drawable || grid_to_domain.isLinear();
                // Can we and should we draw the square inside the current square?
                if(next_square_drawable) { // We must have something we can draw
                    // Skip when the visible region lies entirely inside the next square
                    if(max_real_bound < next_square_size && min_real_bound > -next_square_size
                            && max_imag_bound < next_square_size && min_imag_bound > -next_square_size) {continue;}
                }
                // Ah we add a set of gridlines.  First, their limits may be reduced (they are only
                // allowed to go up to the square)
                if(square_size < max_real_bound) {max_real_bound = square_size;}
                // Narrowing the shared bounds to this square carries into the later iterations,
                // which keeps the smaller levels inside the larger ones.
                if(-square_size > min_real_bound) {min_real_bound = -square_size;}
                if(square_size < max_imag_bound) {max_imag_bound = square_size;}
                if(-square_size > min_imag_bound) {min_imag_bound = -square_size;}
                // Second, the range of indices must begin at the grid spacing
                GridRangeData real = calculateGridRangeFromStepSize(min_real_bound,max_real_bound,actual_grid_spacing);
                // Both axes use the same step, so grid cells stay square in grid units.
                GridRangeData imag = calculateGridRangeFromStepSize(min_imag_bound,max_imag_bound,actual_grid_spacing);
                // The 1e-9 slack on the stop lets the last multiple through despite the rounding
                // that builds up in x.
                for(double x = real.start; x <= real.stop+1e-9; x += real.increment) {
                    double r1x = x;
                    if(current_square_filled) {
                        real_grid.addLine(r1x, -square_size, square_size);
                    } else {
                        // Vertical lines that cross the inner square are split into the top and
                        // bottom pieces outside it, since the next level draws inside.
                        if(Math.abs(x) < next_square_size+1e-9) {
                            real_grid.addLine(r1x, next_square_size, square_size);
                            real_grid.addLine(r1x, -square_size, -next_square_size);
                        } else {
                            real_grid.addLine(r1x, -square_size, square_size);
                        }
                    }
                }
                for(double y = imag.start; y <= imag.stop+1e-9; y += imag.increment) {
                    double i1y = y;
                    if(current_square_filled) {
                        // Constant-imaginary lines start at x = 0 when the negative grid is off,
                        // matching the min_real_bound cut above.
                        if(draw_negative_grid) {
                            imag_grid.addLine(i1y, -square_size, square_size);
                        } else {
                            imag_grid.addLine(i1y, 0, square_size);
                        }
                    } else {
                        // In the ring case, lines through the inner square keep only the piece to
                        // the right of it, plus the left piece when the negative grid is on.
                        if(Math.abs(y) < next_square_size+1e-9) {
                            imag_grid.addLine(i1y, next_square_size, square_size);
                            if(draw_negative_grid) {
                                imag_grid.addLine(i1y, -square_size, -next_square_size);
                            }
                        } else {
                            if(draw_negative_grid) {
                                imag_grid.addLine(i1y, -square_size, square_size);
                            } else {
                                imag_grid.addLine(i1y, 0, square_size);
                            }
                        }
                    }
                }
                // A linear transform needs only a single level of grid
                if( grid_to_domain.isLinear() ) {break;}
            }
            // Ok, now collate all grid lines into a single list
            ArrayList<GridLine> rv = new ArrayList<GridLine>();
            // Real axis grid
            ConcatenatingGridLineSet.GridLineProperties[] glp = real_grid.getLines();
            // Real grid lines run vertically in the grid plane at x = value and are labelled with
            // grid_label_color_1.
            for(int i = 0; i < glp.length; i++) {
                ConcatenatingGridLineSet.GridLineProperties g = glp[i];
                rv.add(createGridLine(g.value,g.start,g.value,g.stop,g.value,grid_label_color_1));
            }
            // Imag axis grid
            glp = imag_grid.getLines();
            for(int i = 0; i < glp.length; i++) {
                ConcatenatingGridLineSet.GridLineProperties g = glp[i];
                // Imaginary lines swap the coordinates, running from start to stop in x at height
                // value, and are labelled with grid_label_color_2.
                rv.add(createGridLine(g.start,g.value,g.stop,g.value,g.value,grid_label_color_2));
            }
            // Axis rays at 0 degrees and +/- 90 degrees
            rv.add(createInfiniteGridLine(90));
            // Together with the 90 and -90 rays, this axis ray is added on every call, whatever
            // the bounds.
            rv.add(createInfiniteGridLine(0));
            rv.add(createInfiniteGridLine(-90));
            return rv.toArray( new GridLine[0] );
        }
    }
    // -------------------------------------------------------------------------
    private class RectAdmittanceGridModel extends RectGridModel {
        /**
         * Admittance grid: grid_to_domain is reflection_to_domain composed with a transform built
         * from -z0 and z0, so the same z0 used for the data places the lines. Only non-negative
         * real parts are drawn, and labels use SI prefixes.
         */
        public void updateTransforms() {
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( new Complex(-brain.z0) , Complex.u , new Complex(brain.z0) , Complex.u ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = false;
            use_si_prefixes = true;
        }
    }
    private class RectImpedanceGridModel extends RectGridModel {
        public void updateTransforms() {
            // Impedance grid: same flags as the admittance grid; only the arrangement of the inner
            // transform's coefficients differs.
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( Complex.u , new Complex(-brain.z0) , Complex.u , new Complex(brain.z0) ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = false;
            use_si_prefixes = true;
        }
    }
    private class RectReflectionGridModel extends RectGridModel {
        public void updateTransforms() {
            // Reflection grid: the inner transform uses the same coefficients as the reflection
            // chart's own transform. The full plane, including negative real parts, is drawn with
            // plain labels.
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( Complex.u , Complex.z , Complex.z  , Complex.u ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = true;
            use_si_prefixes = false;
        }
    }
    // -------------------------------------------------------------------------
    // This class provides polar grid functionality to the grid model
    private abstract class PolarGridModel implements ArbitraryPlottingChart.GridModel {
        /**
         * Draws circles of constant magnitude and lines of constant angle (or constant tangent,
         * for the Q grids) in the grid plane, mapped through grid_to_domain. Circle levels follow
         * the same shiftCoinValue descent as the rectangular squares, while the angle lines are
         * chosen once from the visible angle range.
         */
        Font label_font = new Font("Dialog",Font.PLAIN,12);
        Stroke stroke = new BasicStroke(1);

        // Mobius transforms
        public MobiusTransform grid_to_domain = null;
        public MobiusTransform domain_to_grid = null;

        // Booleans to manage behavior
        // Does the algorithm draw only the upper half of the plot or the entire plot
        public boolean draw_negative_grid = false;
        // Whether to label with SI prefixes or normal
        public boolean use_si_prefixes = false;
        // Draw scale value as actual quantity or as tangent of quantity
        public boolean draw_tangent_value = false;
        // Draw arc of magnitudes > 1 or not cropped at gamma plane unit disk
        public boolean draw_over_unity = true;

        // Set of grid lines that joins overlapping segments of the same value
        private class ConcatenatingGridLineSet {
            public class GridLineProperties {
                double value; // Actual value drawn at
                double start; // Plot parameter start value
                double stop; // Plot parameter end
            }
            private class GridLineOverlappingRanges {
                double value; // Value of line
                ArrayList<Double> starts; // Line start coordinates
                ArrayList<Double> stops; // Line stop coordinates
            }
            // Table of grid lines indexed by value quantised to 10^-8
            TreeMap<Long,GridLineOverlappingRanges> line_ranges = new TreeMap<Long,GridLineOverlappingRanges>();
            // Adds line at value x, start = starting parameter in the grid transform
            //   stop = end parameter in the grid transform
            public void addLine(double value, double start, double stop) {
                long qv = (long)Math.floor(value*1e8 - 0.5);
                GridLineOverlappingRanges g = line_ranges.get(qv);
                if(null == g) {
                    g = new GridLineOverlappingRanges();
                    g.value = value;
                    g.starts = new ArrayList<Double>();
                    g.starts.add(start-1e-9); // Small tolerance to join up strokes
                    g.stops = new ArrayList<Double>();
                    g.stops.add(stop+1e-9);
                    line_ranges.put(qv,g);
                } else {
                    g.starts.add(start-1e-9);
                    g.stops.add(stop+1e-9);
                }
            }
            // Actually process the line data to produce individual line segments, returning the list of
            // line segments to draw
            public GridLineProperties[] getLines() {
                GridLineOverlappingRanges[] line_array = line_ranges.values().toArray(new GridLineOverlappingRanges[0]);
                ArrayList<GridLineProperties> rv = new ArrayList<GridLineProperties>();
                for(int i = 0; i < line_array.length; i++) {
                    GridLineOverlappingRanges ranges = line_array[i];
                    // Sort lines seperately because otherwise we have to sort the start/stop stuff as well
                    Double[] starts = ranges.starts.toArray(new Double[0]);
                    Double[] stops = ranges.stops.toArray(new Double[0]);
                    Arrays.sort(starts);
                    Arrays.sort(stops);
                    // Go down and create the line segments as we decide that we can release them
                    double earliest_start = Double.NEGATIVE_INFINITY;
                    int start_index = 0;
                    int stop_index = 0;
                    while(start_index < starts.length || stop_index < stops.length) {
                        double current_start = Double.POSITIVE_INFINITY;
                        double current_stop = Double.POSITIVE_INFINITY;
                        if(start_index < starts.length) {current_start = starts[start_index];}
                        if(stop_index < stops.length) {current_stop = stops[stop_index];}
                        // When the current stop < current start that means a line-segment can be created
                        if(current_stop < current_start) {
                            stop_index++;
                            if(stop_index == start_index) { // Segment created
                                GridLineProperties g = new GridLineProperties();
                                g.value = ranges.value;
                                g.start = earliest_start;
                                g.stop = current_stop;
                                rv.add(g);
                            }
                        }
                        // At this time we have to move along any stops that are equal
                        if(current_stop > current_start) {
                            if(start_index == stop_index) {
                                earliest_start = current_start;
                            }
                            start_index++;
                        }
                        if(current_stop == current_start) {
                            start_index++;
                            stop_index++;
                        }
                    }
                }
                return rv.toArray(new GridLineProperties[0]);
            }
        }

        // This function must define grid_to_domain and domain_to_grid which are mobius transforms
        // of the normal impedance relationships.  Those mobius transforms can draw the gamma plane =
        // reflection coefficient plane.
        public abstract void updateTransforms();


        /**
         * A circle of radius r around the grid origin, labelled with r. It is drawn whole when the
         * negative grid is on; otherwise it is the arc built with -90 and 180, matching the
         * -90..90 angle clamp in getGridLines.
         */
        private GridLine createGridCircle(double r) {
            GridLine gl = new GridLine();
            if(use_si_prefixes) {gl.label_text = Formatter.engFormatMZ(r);}
            else {gl.label_text = Formatter.formatMinimumZeros(r);}
            gl.label_font = label_font;
            gl.label_color = grid_label_color_1;
            gl.stroke = stroke;
            gl.line_color = grid_color;
            if(draw_negative_grid) {
                gl.line = grid_to_domain.transformCircle(GeneralisedCircle.createFromCircle(0,0,r)).toShape(1e6);
            } else {
                gl.line = grid_to_domain.transformCircle(GeneralisedCircle.createFromArc(0,0,r,-90,180)).toShape(1e6);
            }
            return gl;
        }

        /**
         * Builds an angle line. Without tangent mode, v is an angle in degrees wrapped into (-180,
         * 180] for the label, so 270 is labelled -90 and -180 is labelled 180. In tangent mode, v
         * is a tangent value: the label is |v| or the infinity sign, and the line is drawn at
         * atan(v), so an infinite v lands at ±90.
         */
        private GridLine createGridLine(double v) {
            GridLine gl = new GridLine();

            if(!draw_tangent_value) {
                // Wrap the angle into the range (-180, 180]
                while(v > 180) {v -= 360;}
                while(v < -180 + 1e-9) {v += 360;}
                gl.label_text = Formatter.formatMinimumZeros(v);
            } else {
                if(Double.isInfinite(v)) {
                    gl.label_text = "\u221E";
                } else {
                    gl.label_text = Formatter.formatMinimumZeros(Math.abs(v));
                }
            }

            gl.label_font = label_font;
            gl.label_color = grid_label_color_2;
            gl.stroke = stroke;
            gl.line_color = grid_color;
            double angle = v;
            if(draw_tangent_value) {
                angle = Math.atan(v)*(180./Math.PI);
            }
            // draw_over_unity chooses a ray to infinity; otherwise the line is a segment of length
            // 1 from the origin, which keeps reflection angle lines inside the unit circle.
            if(draw_over_unity) {
                gl.line = grid_to_domain.transformCircle(GeneralisedCircle.createFromRay(0,0,angle)).toShape(1e6);
            } else {
                double xe = Math.cos(angle*(Math.PI/180));
                double ye = Math.sin(angle*(Math.PI/180));
                gl.line = grid_to_domain.transformCircle(GeneralisedCircle.createFromFiniteLine(0,0,xe,ye)).toShape(1e6);
            }
            return gl;
        }

        /**
         * Builds the polar grid in order: refresh the transforms, fill the bounds, add magnitude
         * circles level by level, then add the angle or tangent lines. Like the rectangular
         * version, it narrows the shared bound fields as it goes.
         */
        public GridLine[] getGridLines(Rectangle2D visible_domain) {
            // Go to the abstract subclass and get stuff
            updateTransforms();

            // Find out what we can actually see
            calculateBoundingInfo(visible_domain,domain_to_grid);
            // Don't allow ridiculous things
            if(max_mag_bound > 1e7) {max_mag_bound = 1e7;}
            // Without over-unity drawing, the magnitude bound is capped at 1, so no circles are
            // drawn beyond magnitude 1.
            if(!draw_over_unity && max_mag_bound > 1) {max_mag_bound = 1;}
            // Desired grid spacing is 3% of the visible domain
            double domain_grid_spacing = Math.max(visible_domain.getWidth(),visible_domain.getHeight()) * 0.03;
            // Collected grid lines
            ArrayList<GridLine> rv = new ArrayList<GridLine>();
            // Levels descend 1e7, 5e6, 2e6, 1e6 and so on, and each level owns the ring between
            // circle_size and next_circle_size.
            for(double circle_size = 1e7; circle_size > 1e-7; circle_size = shiftCoinValue(circle_size,-1)) {
                double next_circle_size = shiftCoinValue(circle_size,-1);
                double next_next_circle_size = shiftCoinValue(next_circle_size,-1);
                // Draw only if we can actually see it
                if(min_mag_bound > circle_size) {continue;} // Lines too big
                // We can draw something at this level - does it look nicer to draw the entire circle or
                // just the top half?
                double desired_circle_spacing = domain_grid_spacing / grid_to_domain.derivativeAt(new Complex(circle_size)).mag();
                // The spacing follows the rectangular model: 3% of the view divided by the
                // derivative magnitude at circle_size, rounded by niceDivisions to fit the ring
                // width.
                double actual_circle_spacing = niceDivisions(circle_size-next_circle_size,desired_circle_spacing);
                // Can we draw anything at all?
                if(Double.isNaN(actual_circle_spacing)) {continue;}
                double next_desired_circle_spacing = domain_grid_spacing / grid_to_domain.derivativeAt(new Complex(next_circle_size)).mag();
                double next_actual_circle_spacing = niceDivisions(next_circle_size-next_next_circle_size,next_desired_circle_spacing);
                boolean next_circle_drawable = !Double.isNaN(next_actual_circle_spacing);
                // Until the next circle is drawn, I fill in this one
                boolean current_circle_filled = !next_circle_drawable || grid_to_domain.isLinear();
                // Can we draw inside the current circle?
                if(next_circle_drawable) { // We must have something we can draw
                    // Skip when the visible region lies entirely inside the next circle
                    if(max_mag_bound < next_circle_size) {continue;}
                }
                // Ah we add a set of gridlines.  First, their limits may be reduced (they are only
                // allowed to go up to the circle)
                if(circle_size < max_mag_bound) {max_mag_bound = circle_size;}
                // Second, the range of indices must begin at the grid spacing
                if(current_circle_filled) {next_circle_size = 0;} // Complete to center
                // Radii run from the larger of min_mag_bound and the inner edge to the smaller of
                // max_mag_bound and circle_size; the inner edge is 0 when this ring fills the
                // centre. Example: ring 1 to 0.5 with step 0.1 and no visible limits gives circles
                // at 0.5, 0.6, and so on up to 1.0.
                GridRangeData circle = calculateGridRangeFromStepSize(Math.max(min_mag_bound,next_circle_size),Math.min(max_mag_bound,circle_size),actual_circle_spacing);
                for(double x = circle.start; x <= circle.stop + 1e-9; x += circle.increment) {
                    // Skip the zero radius circle
                    if(x > 1e-9) {rv.add(createGridCircle(x));}
                }
                // A linear transform needs only a single level of grid
                if( grid_to_domain.isLinear() ) {break;}
            }
            // Limit the angles to the right half-plane when the negative grid is not drawn
            if(!draw_negative_grid) {
                // Clamping to -90..90 keeps the angle lines in the half-plane where the circles
                // are drawn as arcs.
                if(min_angle_bound < -90) {min_angle_bound = -90;}
                if(max_angle_bound > 90) {max_angle_bound = 90;}
            }

            // Draw gridlines spread evenly over the circle -> semicircle
            if(!draw_tangent_value) {
                // About 20 angle lines span the visible range: -90..90 gives a 10 degree step, and
                // a full -180..180 view gives 20 degrees.
                GridRangeData angles = calculateGridRangeFromStepNumber(min_angle_bound,max_angle_bound,20);
                boolean has_drawn_180 = false;
                for(double angle = angles.start; angle < angles.stop + 1e-9; angle += angles.increment) {
                    // -180 and +180 are the same line, draw only one of them
                    if(Math.abs(angle-180) < 1e-9 || Math.abs(angle+180) < 1e-9) {
                        // A full-circle range puts lines at both -180 and 180, which are the same
                        // direction; this flag lets only the first of them through.
                        if(has_drawn_180) {continue;}
                        has_drawn_180 = true;
                    }
                    rv.add(createGridLine(angle));
                }
            } else {
                // Draw 'equivalent tangent' gridlines with double density
                GridRangeData angles = calculateGridRangeFromStepNumber(min_angle_bound,max_angle_bound,40);
                // Min and max tangent bounds
                double min_tan_bound = Double.NEGATIVE_INFINITY;
                // A tangent bound stays infinite when its angle bound reaches ±90, since the
                // tangent has no finite value there.
                double max_tan_bound = Double.POSITIVE_INFINITY;
                if(min_angle_bound > -90+1e-9) {min_tan_bound = Math.tan(min_angle_bound*(Math.PI/180));}
                if(max_angle_bound < 90-1e-9) {max_tan_bound = Math.tan(max_angle_bound*(Math.PI/180));}
                // The 40-step angle increment, in radians, sets the density; for -90..90 it is 5
                // degrees, about 0.0873.
                double angle_spacing_radians = (Math.PI/180)*angles.increment;
                // Tangent levels descend from 10000 through the 1, 2, 5 sequence to about 1e-4,
                // and each level owns the band between next_q_size and q_size on both signs.
                for(double q_size = 10000; q_size >= 0.000099999; q_size = shiftCoinValue(q_size,-1)) {
                    double next_q_size = shiftCoinValue(q_size,-1);
                    double next_next_q_size = shiftCoinValue(next_q_size,-1);
                    // Draw only if we actually can see it
                    if( min_tan_bound > q_size ) {continue;} // Value too large
                    if( max_tan_bound < -q_size ) {continue;} // Value too small
                    // Desired grid spacing... di/dc = q*q + 1
                    double desired_spacing = (q_size*q_size + 1)*angle_spacing_radians;
                    // The tangent grows at 1 + q² per radian, so the same angle spacing needs a
                    // wider tangent step at large q. Example with 0.0873: at q 1 the desired step
                    // is 0.175, and niceDivisions(0.5, 0.175) gives 0.5. At q 10 the desired step
                    // is 8.81, wider than the ring width 5, so that level gets NaN and is skipped.
                    double actual_spacing = niceDivisions(q_size-next_q_size,desired_spacing);
                    if(Double.isNaN(actual_spacing)) {continue;} // No grid possible
                    // Check against next
                    double next_desired_spacing = (next_q_size*next_q_size + 1)*angle_spacing_radians;
                    double next_actual_spacing = niceDivisions(next_q_size-next_next_q_size,next_desired_spacing);
                    boolean next_grid_filled = !Double.isNaN(next_actual_spacing);
                    // Skip when the visible range lies entirely inside the next level
                    if(next_grid_filled) {
                        // The level is skipped when the visible tangent range lies wholly inside
                        // the next band.
                        if( max_tan_bound < next_q_size && min_tan_bound > -next_q_size ) {continue;}
                    }
                    // All clear - draw the grid
                    // .... take care with bounds...
                    if(max_tan_bound > q_size) {max_tan_bound = q_size;}
                    // The shared tangent bounds are narrowed to ±q_size and stay narrowed for the
                    // later, smaller levels.
                    if(min_tan_bound < -q_size) {min_tan_bound = -q_size;}
                    // The lines span the whole clamped range, not just this band, and each one
                    // becomes an angle line through createGridLine in tangent mode.
                    GridRangeData tangents = calculateGridRangeFromStepSize(min_tan_bound,max_tan_bound,actual_spacing);
                    for(double t = tangents.start; t < tangents.stop + 1e-9; t += tangents.increment) {
                        rv.add(createGridLine(t));
                    }
                }
                // Infinite lines
                rv.add(createGridLine(Double.POSITIVE_INFINITY));
                // The two infinite-tangent lines, drawn at ±90 degrees with the infinity label,
                // are added on every tangent-mode call.
                rv.add(createGridLine(Double.NEGATIVE_INFINITY));
            }
            return rv.toArray( new GridLine[0] );
        }
    }
    // -------------------------------------------------------------------------
    private class PolarImpedanceGridModel extends PolarGridModel {
        /**
         * Impedance magnitude circles and phase rays over the right half-plane, with SI-prefixed
         * labels and rays running to infinity.
         */
        public void updateTransforms() {
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( Complex.u , new Complex(-brain.z0) , Complex.u , new Complex(brain.z0) ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = false;
            draw_tangent_value = false;
            draw_over_unity = true;
            use_si_prefixes = true;
        }
    }
    private class PolarReflectionGridModel extends PolarGridModel {
        public void updateTransforms() {
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( Complex.u , Complex.z , Complex.z  , Complex.u ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = true;
            draw_tangent_value = false;
            // Reflection uses the full circle and stops rays and circles at magnitude 1.
            draw_over_unity = false;
            use_si_prefixes = false;
        }
    }
    private class PolarTransmissionGridModel extends PolarGridModel {
        public void updateTransforms() {
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( Complex.u , Complex.z , Complex.z  , Complex.u ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = true;
            draw_tangent_value = false;
            // Transmission is the reflection set-up with draw_over_unity on, so magnitudes above 1
            // keep their circles and rays.
            draw_over_unity = true;
            use_si_prefixes = false;
        }
    }
    private class PolarAdmittanceGridModel extends PolarGridModel {
        /**
         * Admittance counterpart of PolarImpedanceGridModel, built on the admittance inner
         * transform.
         */
        public void updateTransforms() {
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( new Complex(-brain.z0) , Complex.u , new Complex(brain.z0) , Complex.u ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = false;
            draw_tangent_value = false;
            draw_over_unity = true;
            use_si_prefixes = true;
        }
    }
    private class QWithImpedanceGridModel extends PolarGridModel {
        public void updateTransforms() {
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( Complex.u , new Complex(-brain.z0) , Complex.u , new Complex(brain.z0) ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = false;
            // Q grids label their lines by the tangent of the angle, which is the
            // imaginary-to-real ratio that the tooltip reports as Q.
            draw_tangent_value = true;
            draw_over_unity = true;
            use_si_prefixes = true;
        }
    }
    private class QWithAdmittanceGridModel extends PolarGridModel {
        public void updateTransforms() {
            grid_to_domain = reflection_to_domain.compose( new MobiusTransform( new Complex(-brain.z0) , Complex.u , new Complex(brain.z0) , Complex.u ));
            domain_to_grid = grid_to_domain.getInverse();
            draw_negative_grid = false;
            draw_tangent_value = true;
            draw_over_unity = true;
            use_si_prefixes = true;
        }
    }
    // -------------------------------------------------------------------------
    private class RiemannChartAnnotationModel implements ArbitraryPlottingChart.AnnotationModel {
        /**
         * Keeps user annotations as two parallel lists, labels and domain positions, plus an
         * optional cursor. When the cursor is set it takes index 0 and every annotation moves up
         * by one, so getCount, getLocation and getAnnotation all apply the same offset.
         */
        private final Font annotation_font = new Font("Dialog",Font.PLAIN,12);

        ArrayList<Annotation> annotations = null;
        ArrayList<Point2D> annotation_positions = null;
        Point2D cursor_position = null;

        // Draws an annotation label
        private class Annotation implements ArbitraryPlottingChart.Drawable {
            String label = null;
            public Annotation(String label) {
                this.label = label;
            }
            /**
             * Draws the label with its baseline starting at the given screen position; angle is
             * not used.
             */
            public void draw(Graphics2D g, double x, double y, double angle) {
                g.setPaint(annotation_color);
                g.setFont(annotation_font);
                g.drawString(label, (float)x, (float)y);
            }
        }
        /**
         * A cross 10 pixels wide and tall, centred on the cursor position, with coordinates
         * truncated to whole pixels.
         */
        private class Cursor implements ArbitraryPlottingChart.Drawable {
            public void draw(Graphics2D g, double x, double y, double angle) {
                g.setPaint(annotation_color);
                g.setStroke(new BasicStroke(1));
                g.drawLine((int)x-5,(int)y,(int)x+5,(int)y);
                g.drawLine((int)x,(int)y-5,(int)x,(int)y+5);
            }
        }

        public RiemannChartAnnotationModel() {
            annotations = new ArrayList<Annotation>();
            annotation_positions = new ArrayList<Point2D>();
        }

        public int getCount() {
            // If pointer then we have to cater for an extra annotation
            return annotations.size() + (null != cursor_position ? 1 : 0);
        }

        /**
         * Example: with the cursor set and two annotations, index 0 is the cursor and index 2 is
         * the second annotation.
         */
        public Point2D getLocation(int index) {
            if(null != cursor_position) {
                if(0 == index) {return cursor_position;}
                return annotation_positions.get(index-1);
            } else {
                return annotation_positions.get(index);
            }
        }

        public ArbitraryPlottingChart.Drawable getAnnotation(int index) {
            if(null != cursor_position) {
                if(0 == index) {return new Cursor();}
                return annotations.get(index-1);
            } else {
                return annotations.get(index);
            }
        }

        /**
         * null hides the cursor; callers follow this with forceAnnotationUpdate to redraw.
         */
        public void setCursor(Point2D p) {
            cursor_position = p;
        }

        /**
         * The label and the position are appended together to keep the two lists aligned.
         */
        public void addAnnotation(String label, Point2D position) {
            annotations.add(new Annotation(label));
            annotation_positions.add(position);
        }

        /**
         * Removes the most recent annotation from both lists, keeping them the same length.
         */
        public void removeLastAnnotation() {
            if(annotations.isEmpty()) {return;}
            annotations.remove(annotations.size()-1);
            annotation_positions.remove(annotation_positions.size()-1);
        }

        /**
         * Fresh lists replace the old ones rather than being cleared in place.
         */
        public void clearAnnotations() {
            annotations = new ArrayList<Annotation>();
            annotation_positions = new ArrayList<Point2D>();
        }
    }
}
