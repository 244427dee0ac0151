/*
 * Draws a chart into a Swing component or onto a printed page: a centred title at the top, a
 * legend box at the bottom for visible series, and a plot area where three cached transparent
 * layers (grid, data, annotations) are stacked over a background colour. Both paint and print
 * render into an off-screen buffer. They first call drawMarginAndComputeSizes, which lays out the
 * margins and rebuilds the domain/plot/screen transforms only when the visible area or plot size
 * has changed, and then rebuild only the layers whose redraw flag is set. Setters and the force
 * methods store state and set those flags. The inner mouse handler zooms with the wheel or a
 * dragged rectangle and shows a tooltip for the nearest data point. Layout must run before any
 * layer update, because the updates read plot_size and domain_to_plot.
 */
package lorsaria.tesoftware.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import lorsaria.tesoftware.util.Misc;

/**
 *
 * A component for drawing plots.
 * It accepts models for the data to be drawn and the decoration to be used.
 *
 * During printing, all sizes are specified in 1/72 of an inch
 * (the same units used by the PageFormat class).
 *
 */
public class ArbitraryPlottingChart extends JComponent implements Printable
{
	/**
	 * When null, the legend is skipped, the data layer stays empty and mouse movement clears the
	 * tooltip.
	 */
	private DataModel data_model;	// Stores data in domain coordinates			
	private AnnotationModel annotation_model;	// Stores annotations in domain coordinates			
	/**
	 * Grids are drawn in list order, so a later grid paints over an earlier one.
	 */
	private ArrayList<GridModel> grid_drawers;	// Produce the grid lines
	/**
	 * Built during layout with equal scale on both axes and y flipped, so larger domain y appears
	 * higher on screen.
	 */
	private AffineTransform domain_to_plot;		// Domain coords -> plot coords
	/**
	 * Equals domain_to_plot followed by a shift to the plot's position in the component; null
	 * until the first successful layout.
	 */
	private AffineTransform domain_to_screen;	// Domain coords -> screen coords
	private AffineTransform plot_to_domain;		// Plot coords -> domain coords
	/**
	 * Null until the first successful layout; the wheel handler checks this before zooming.
	 */
	private AffineTransform screen_to_domain;	// Screen coords -> domain coords
	/**
	 * Layout replaces this with a rectangle of the same centre, widened on one axis so its aspect
	 * ratio matches the plot.
	 */
	private Rectangle2D visible_area;			// Area of graph currently being shown
	private Rectangle2D default_visible_area;	// Suggested area to be shown when zoomed out
	private Rectangle2D visible_area_limit;		// Impose a limit on the visible region
	/**
	 * Each layer is sized to plot_size and is recreated from scratch whenever its redraw flag is
	 * set.
	 */
	private BufferedImage grid_layer;	// Contains the grid while it is not changing
	private BufferedImage data_layer;	// Contains the data while it is not changing
	private BufferedImage annotation_layer;	// Contains the annotations while it is not changing
	/**
	 * Rebuilt on every layout that has series, and null when no visible series gives it any width
	 * or height.
	 */
	private BufferedImage legend_image;		// A picture of the legend

	/**
	 * Recomputed on every paint or print by drawMarginAndComputeSizes.
	 */
	private boolean can_draw_graph; // This is true only when the window is large enough and the graph is properly configured

	/**
	 * The three redraw flags are set by the force methods and by a layout change, and paint or
	 * print clears all of them once it has finished.
	 */
	private boolean grid_needs_redraw;
	private boolean data_needs_redraw;
	private boolean annotations_needs_redraw;

	// Cosmetic data
	private String title = "Chart Title Goes Here";
	private Color plot_background_color = Color.black;
	private Color plot_border_color = Color.gray;
	private Color margin_background_color = Color.white;
	private Font title_font = new Font("Dialog", Font.BOLD, 20);
	private Color title_color = Color.black;
	private Font legend_font = new Font("Dialog", Font.PLAIN, 12);
	private Color legend_text_color = Color.black;
	private Color legend_border_color = Color.black;
	private int legend_margin = 6;			// With in pixels
	private int plot_margin = 12;			// With in pixels
	private int title_margin = 6;			// With in pixels

	// Storage for intermediate values
	private java.awt.Dimension plot_size;	// These two values...
	private java.awt.Dimension old_plot_size;
	private java.awt.Dimension chart_size;	// Size of entire chart (not just the drawing area)
	private int plot_position_x;			// ...specify where the main drawing area begins...
	private int plot_position_y;			// ...within the chart window
	private java.awt.geom.Rectangle2D old_visible_area;

	/**
	 * Creates a chart with no models set.
	 */
	public ArbitraryPlottingChart() {
		super();
		
		data_model = null;
		grid_drawers = new ArrayList<GridModel>();

		plot_to_domain = null;
		domain_to_plot = null;
		visible_area = null;
		default_visible_area = null;
		visible_area_limit = null;

		this.can_draw_graph = false;

		annotations_needs_redraw = true;
		data_needs_redraw = true;
		grid_needs_redraw = true;

		// A single handler object serves all three listener kinds, so press, drag and release
		// share one press position and one selection rectangle.
		MouseEventHandler mouse_handler = new MouseEventHandler();
		this.addMouseListener(mouse_handler);
		this.addMouseWheelListener(mouse_handler);
		this.addMouseMotionListener(mouse_handler);
	}

	/***
	 * If this is true, setting the default visible area also makes it the visible area.
	 */
	boolean automatic_zoom_enabled = true;

	/**
	 * Sets the region in domain coordinates which is shown in the graph.
	 *
	 * @param area The new visible area. If null, don't show anything)
	 */
	public void setVisibleArea(java.awt.geom.Rectangle2D area) {
		// Only the reference is stored here; the next paint compares it with old_visible_area and
		// recomputes the transforms.
		visible_area = area;
		repaint(this.getBounds());
	}

	/**
	 * @return The area of interest in domain coordinates
	 */
	public java.awt.geom.Rectangle2D getVisibleArea() {
		return visible_area;
	}

	/**
	 * Set the default visible area. If "automatic_zoom_enabled" is true,
	 * this value will become the visible area immediately.
	 * 
	 * @param default_area
	 *            The default visible area in domain coordinates.
	 */
	public void setDefaultVisibleArea(java.awt.geom.Rectangle2D default_area) {
		default_visible_area = default_area;
		// The mouse zoom paths clear this flag and zoomToDefault sets it again, so while the user
		// is zoomed in a new default does not replace their view.
		if (automatic_zoom_enabled) {
			setVisibleArea(default_area);
		}
	}

	/**
	 * @return The default area to be shown when zooming out.
	 */
	public java.awt.geom.Rectangle2D getDefaultVisibleArea() {
		return default_visible_area;
	}

	/**
	 * Set the maximum area that can be shown. This can prevent people from
	 * accidently making things so big that they disappear or are rendered in
	 * floating point blocks.
	 *
	 * If this area is non-null, it will be intersected with any other required area.
	 *
	 * @param area_limit The new visible area limit. If null, no limit is imposed.
	 */
	public void setVisibleAreaLimit(java.awt.geom.Rectangle2D area_limit) {
		// No repaint is requested; the limit is applied at the next layout that sees a changed
		// area or plot size.
		visible_area_limit = area_limit;
	}

	/**
	 * @return The maximum area that can be shown
	 */
	public java.awt.geom.Rectangle2D getVisibleAreaLimit() {
		return visible_area_limit;
	}

	/**
	 * Sets the title.
	 */
	public void setTitle(String title) {
		this.title = title;
		repaint(this.getBounds());
	}

	/**
	 * Gets the title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the DataModel object and updates the display.
	 */
	public void setDataModel(DataModel model) {
		data_model = model;
		forceUpdate();
	}

	/**
	 * @return The current model for the data to be plotted
	 */
	public DataModel getDataModel(DataModel model) {
		return data_model;
	}

	/**
	 * Adds a GridModel object and updates the display.
	 */
	public void addGridDrawer(GridModel drawer) {
		// Added at the end of the list, so it is drawn above earlier grids.
		grid_drawers.add(drawer);
		forceGridUpdate();
	}

	/**
	 * Removes a GridModel object and updates the display.
	 */
	public void removeGridDrawer(GridModel drawer) {
		grid_drawers.remove(drawer);
		forceGridUpdate();
	}
	
	/**
	 * Returns a list of all grids.
	 */
	public GridModel[] getGridDrawers() {
		// toArray returns a new array, so changing it has no effect on the chart's list.
		return grid_drawers.toArray(new GridModel[0]);
	}
	
	
	public void clearGridDrawers() {
		// Like removeGridDrawer, this updates the display, so the old lines go at once.
		grid_drawers = new ArrayList<GridModel>();
		forceGridUpdate();
	}

	/**
	 * Sets the AnnotationModel object and updates the display.
	 */
	public void setAnnotationModel(AnnotationModel model) {
		annotation_model = model;
		forceAnnotationUpdate();
	}

	/**
	 * Gets the AnnotationModel object.
	 */
	public AnnotationModel getAnnotationModel() {
		return annotation_model;
	}

	/***********************************************************************************************
	 * Sets the background color used for the graph
	 */
	public void setGraphBackgroundColor(Color c) {
		plot_background_color = c;
		repaint(this.getBounds());
	}

	/***********************************************************************************************
	 * Returns the background color used for the graph.
	 */
	public Color getGraphBackgroundColor() {
		return plot_background_color;
	}

	/***********************************************************************************************
	 * Converts a point in domain coordinates to the equivalent point in local screen coordinates
	 *
	 * @param p The point in domain coordinates
	 * @return The equivalent point in local screen coordinates,
	 * or null if the point is outside the visible area
	 */
	public Point2D transformDomainToScreen(Point2D p)
	{
		// Also returns null before the first layout. Because layout makes visible_area match the
		// plot exactly, any point that passes the containment test lands inside the plot
		// rectangle.
		if (null == domain_to_screen || null == visible_area) { return null; }
		if (!visible_area.contains(p)) { return null; }
		return domain_to_screen.transform(p, new Point2D.Double());
	}

	/***********************************************************************************************
	 * Converts a point in local screen coordinates to the equivalent point in domain coordinates
	 *
	 * @param p The point in local screen coordinates
	 * @return The equivalent point in domain coordinates,
	 * or null if the point is outside the visible area
	 */
	public Point2D transformScreenToDomain(Point2D p)
	{
		if (null == screen_to_domain || null == visible_area) { return null; }
		// The point is transformed first because containment is tested in domain coordinates, so
		// clicks in the margin give null.
		Point2D result = screen_to_domain.transform(p, new Point2D.Double());
		return visible_area.contains(result) ? result : null;
	}

	/***********************************************************************************************
	 * Draws the title and legend in the margin, then computes the plot area and the
	 * transforms between domain, plot and screen coordinates.
	 */
	private void drawMarginAndComputeSizes(Graphics2D g, Dimension chart_size) {
		// Returning here draws nothing, not even the margin, so the caller's fresh buffer keeps
		// its initial black pixels.
		if (null == visible_area) {
			can_draw_graph = false;
			return;
		}

		// Stored because updateLegend sizes its scratch image from the chart size.
		this.chart_size = chart_size;

		// Fill the outer margin
		g.setColor(margin_background_color);
		g.fillRect(0, 0, chart_size.width, chart_size.height);

		// Begin drawing in the outer margin
		java.awt.font.FontRenderContext font_render_context = g.getFontRenderContext();
		// The title is measured with the same render context it is drawn with; -minY of the bounds
		// is the ascent, so the baseline can be placed title_margin below the top edge.
		java.awt.geom.Rectangle2D title_bounds = title_font.getStringBounds(title, font_render_context);
		int title_width = (int) Math.ceil(title_bounds.getWidth());
		int title_height = (int) Math.ceil(title_bounds.getHeight());
		int title_ascent_to_baseline = (int) Math.ceil(-title_bounds.getMinY());
		g.setFont(title_font);
		g.setColor(title_color);
		// Centred horizontally: for a chart 400 wide and a title 180 wide, drawing starts at x =
		// 200 - 90 = 110.
		g.drawString(title, (chart_size.width / 2) - (title_width / 2), title_margin + title_ascent_to_baseline);

		int plot_width = chart_size.width - 2 * plot_margin;
		// With no legend, the plot height leaves the title band above and plot_margin below; for a
		// 400x300 chart and a title 24 high, the plot is 376 by 300 - 12 - 24 - 12 = 252.
		int plot_height = chart_size.height - 2 * title_margin - title_height - plot_margin;
		if (null == data_model || 0 == data_model.getSeriesCount()) {
			// No legend
		} else {
			// The legend is rebuilt before the unchanged-layout shortcut because its line wrapping
			// depends on the current chart width.
			updateLegend();
			if (null != legend_image) {
				int legend_width = legend_image.getWidth();
				int legend_height = legend_image.getHeight();
				// The four legend margins are the gap under the plot, the padding above and below
				// the legend image inside its box, and the gap under the box: the plot ends at
				// height - legend_height - 4m, and the box spans height - legend_height - 3m to
				// height - m.
				plot_height = chart_size.height - 2 * title_margin - title_height - legend_height - 4 * legend_margin;

				g.setStroke(new BasicStroke(1));
				g.setColor(legend_border_color);
				// The border sits legend_margin outside the legend image on every side.
				g.drawRect(
					(chart_size.width / 2) - (legend_width / 2) - legend_margin, chart_size.height - legend_height - 3 * legend_margin,
					legend_width + 2 * legend_margin, legend_height + 2 * legend_margin);
				g.drawImage(
					legend_image,
					(chart_size.width / 2) - (legend_width / 2), chart_size.height - legend_height - 2 * legend_margin,
					null);
			}
		}

		// Did something go wrong?
		if (plot_width < 0 || plot_height < 0) {
			// A chart too small for the title, legend and margins gives a negative size; the
			// margin and title are already drawn, but the plot is not.
			can_draw_graph = false;
			return;
		}

		// The plot is inset by plot_margin on the left and starts just below the title band.
		plot_position_x = plot_margin;
		plot_position_y = title_height + 2 * title_margin;
		plot_size = new Dimension(plot_width, plot_height);

		// Have all of the changes we might be concerned with already been handled?
		if (visible_area.equals(old_visible_area) && plot_size.equals(old_plot_size)) {
			can_draw_graph = true;
			return;
		}

		// What might have changed?
		if (null != visible_area_limit) {
			// Clamps the requested area to the limit, writing the result into the visible_area
			// rectangle itself.
			Rectangle2D.intersect(visible_area_limit, visible_area, visible_area);
		}
		double domain_center_x = visible_area.getCenterX();
		double domain_center_y = visible_area.getCenterY();
		// The absolute value keeps scale and the derived spans positive even when a rectangle with
		// negative width or height is supplied.
		double domain_height = Math.abs(visible_area.getHeight());
		double domain_width = Math.abs(visible_area.getWidth());
		double plot_h = plot_height;
		double plot_w = plot_width;
		double plot_center_x = plot_w * 0.5;
		double plot_center_y = plot_h * 0.5;
		double scale_x = plot_w / domain_width;
		double scale_y = plot_h / domain_height;
		double scale;
		// The smaller scale keeps the whole requested area visible with equal units on both axes:
		// for a 376x252 plot and a 10x10 area, scale_x is 37.6, scale_y is 25.2, and 25.2 is used.
		if (scale_y < scale_x) {
			scale = scale_y;
		} else {
			scale = scale_x;
		}
		AffineTransform domain_to_plot_transform = new AffineTransform();
		AffineTransform plot_to_domain_transform = null;
		// The steps apply to a point in reverse order: move the domain centre to the origin, scale
		// it and flip y, then move it to the plot centre, so the domain centre lands at the plot
		// centre.
		domain_to_plot_transform.translate(plot_center_x, plot_center_y);
		domain_to_plot_transform.scale(scale, -scale);
		domain_to_plot_transform.translate(-domain_center_x, -domain_center_y);
		try {
			// Inversion fails when the determinant is zero, for example when a zero plot dimension
			// makes the chosen scale zero.
			plot_to_domain_transform = domain_to_plot_transform.createInverse();
		} catch (NoninvertibleTransformException ex) {
			System.err.println("setVisibleArea(): could not invert transform");
			can_draw_graph = false;
			return;
		}
		domain_to_plot = domain_to_plot_transform;
		plot_to_domain = plot_to_domain_transform;

		// concatenate applies domain_to_plot first and then the offset; preConcatenate in the
		// reverse transform removes the offset first and then applies plot_to_domain.
		domain_to_screen = AffineTransform.getTranslateInstance(plot_position_x, plot_position_y);
		domain_to_screen.concatenate(domain_to_plot);
		screen_to_domain = AffineTransform.getTranslateInstance(-plot_position_x, -plot_position_y);
		screen_to_domain.preConcatenate(plot_to_domain);

		// The area is widened to fill the plot at the chosen scale: in the example above the width
		// becomes 376 / 25.2 ≈ 14.92 while the height stays 10, around the same centre.
		domain_height = plot_h / scale;
		domain_width = plot_w / scale;
		visible_area = new Rectangle2D.Double(
			domain_center_x - 0.5 * domain_width,
			domain_center_y - 0.5 * domain_height,
			domain_width,
			domain_height);

		// These references are to the same new objects that visible_area and plot_size now hold,
		// so the next call with no changes takes the shortcut above.
		old_visible_area = visible_area;
		old_plot_size = plot_size;

		can_draw_graph = true;
		// New transforms make every cached layer stale.
		annotations_needs_redraw = true;
		data_needs_redraw = true;
		grid_needs_redraw = true;
	}

	/***********************************************************************************************
	 * Completely redraws the grid_layer BufferedImage
	 */
	private void updateGrids() {
		// A fresh transparent layer is created each time; lines are drawn in plot coordinates, and
		// paint places the layer at the plot position.
		grid_layer = new BufferedImage(plot_size.width, plot_size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) grid_layer.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		for (int i = 0; i < grid_drawers.size(); i++) {
			GridModel grid_model = (GridModel) grid_drawers.get(i);
			// Each grid model receives the adjusted visible area, so it produces lines for exactly
			// what is shown.
			GridModel.GridLine[] grid_lines = grid_model.getGridLines(visible_area);
			for (int j = 0; j < grid_lines.length; j++) {
				GridModel.GridLine line = grid_lines[j];

				// Each grid line is passed with the visible area to Misc.truncateShape, and every
				// shape it returns is stroked and labelled separately.
				Shape[] line_segments = Misc.truncateShape(line.line, visible_area);

				for (int k = 0; k < line_segments.length; k++) {
					Shape segment = line_segments[k];
					Shape screen_line = domain_to_plot.createTransformedShape(segment);
					g.setStroke(line.stroke);
					g.setColor(line.line_color);
					g.draw(screen_line);

					// Draw the label
					if (null != line.label_text) {
						// Misc.calculateMidpointOfShape supplies the label position and angle for
						// each segment; the label is drawn at the transformed midpoint.
						Misc.Orientation2D midpoint = Misc.calculateMidpointOfShape(segment);
						java.awt.geom.Point2D text_position = new java.awt.geom.Point2D.Double(midpoint.x, midpoint.y);
						domain_to_plot.transform(text_position, text_position);
						// The angle is treated as degrees, converted to radians and negated to
						// suit the flipped y axis; the derived font rotates glyphs about the
						// baseline start point.
						Font rotated_label_font = line.label_font.deriveFont(AffineTransform.getRotateInstance(-midpoint.angle * (Math.PI / 180)));
						g.setFont(rotated_label_font);
						g.setColor(line.label_color);
						g.drawString(line.label_text, (float) text_position.getX(), (float) text_position.getY());
					}
				}
			}
		}
	}

	/***********************************************************************************************
	 * Completely redraws the data_layer BufferedImage
	 */
	private void updateData() {
		// The layer is created before the null check, so paint always has an image to composite,
		// left empty when there is no model.
		data_layer = new BufferedImage(plot_size.width, plot_size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) data_layer.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (null == data_model) { return; }
		for (int i = 0; i < data_model.getSeriesCount(); i++) {
			// A series with no points has nothing to draw.
			if (data_model.isVisible(i) && 0 < data_model.getElementCount(i)) {
				g.setColor(data_model.getColor(i));
				g.setStroke(data_model.getStroke(i));
				java.awt.geom.Point2D last_point = new java.awt.geom.Point2D.Double();
				java.awt.geom.Point2D current_point = new java.awt.geom.Point2D.Double();
				domain_to_plot.transform(data_model.getElement(i, 0), last_point);
				// A series with exactly one element is drawn as a cross 10 pixels wide and 10
				// pixels high.
				if (1 == data_model.getElementCount(i)) {
					// Draw a cross if this is a single value rather than part of a series
					double x = last_point.getX();
					double y = last_point.getY();
					// Points that map to infinity or NaN, such as infinite domain values, are not
					// drawn.
					if (!Double.isInfinite(x) && !Double.isNaN(x) && !Double.isInfinite(y) && !Double.isNaN(y)) {
						g.draw(new Line2D.Double(x - 5, y, x + 5, y));
						g.draw(new Line2D.Double(x, y - 5, x, y + 5));
					}
				} else {
					for (int j = 1; j < data_model.getElementCount(i); j++) {
						domain_to_plot.transform(data_model.getElement(i, j), current_point);
						double cx = current_point.getX();
						double cy = current_point.getY();
						double lx = last_point.getX();
						double ly = last_point.getY();
						// A segment is drawn only when both ends are finite. When the current
						// point is not finite, last_point is kept, so the next finite point joins
						// back to the last finite one across the gap.
						if (!Double.isInfinite(cx) && !Double.isNaN(cx) && !Double.isInfinite(cy) && !Double.isNaN(cy) && !Double.isInfinite(lx) && !Double.isNaN(lx) && !Double.isInfinite(ly) && !Double.isNaN(ly)) {
							g.draw(new java.awt.geom.Line2D.Double(last_point, current_point));

							// Swap the references
							Point2D temp = last_point;
							last_point = current_point;
							current_point = temp;
						} else if (Double.isInfinite(lx) || Double.isNaN(lx) || Double.isInfinite(ly) || Double.isNaN(ly)) {
							// A series that starts with points that are not finite is drawn from
							// its first finite point.
							last_point.setLocation(current_point);
						}
					}
				}
			}
		}
	}

	/***********************************************************************************************
	 * Updates the annotation_layer BufferedImage
	 */
	private void updateAnnotations() {
		// As with the data layer, an empty transparent layer is produced when there is no
		// annotation model.
		annotation_layer = new BufferedImage(plot_size.width, plot_size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) annotation_layer.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (null == annotation_model) { return; }
		for (int i = 0; i < annotation_model.getCount(); i++) {
			// Get an instance of the annotation
			Point2D annotation_location = annotation_model.getLocation(i);
			Point2D annotation_screen_location = new Point2D.Double();
			// Each Drawable receives coordinates within the annotation layer, not within the whole
			// component, and a rotation of 0.
			domain_to_plot.transform(annotation_location, annotation_screen_location);
			Drawable annotation_drawable = annotation_model.getAnnotation(i);
			annotation_drawable.draw(g, annotation_screen_location.getX(), annotation_screen_location.getY(), 0);
		}
	}

	/***********************************************************************************************
	 * Updates the legend_image BufferedImage
	 */
	private void updateLegend() {
		if (null == data_model) { return; }

		// The scratch image is as large as the whole chart and is cropped at the end to the area
		// actually used.
		legend_image = new BufferedImage(chart_size.width, chart_size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) legend_image.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int width = 0;
		int height = 0;
		int cursor_x = 0;
		int cursor_y = 0;
		for (int i = 0; i < data_model.getSeriesCount(); i++) {
			if (data_model.isVisible(i)) {
				// Measure the substring
				String label = " " + data_model.getSeriesLabel(i);
				java.awt.geom.Rectangle2D text_bounds = legend_font.getStringBounds(label, g.getFontRenderContext());
				int text_width = (int) Math.ceil(text_bounds.getWidth());
				int text_height = (int) Math.ceil(text_bounds.getHeight());
				int text_ascent_to_baseline = (int) Math.ceil(-text_bounds.getMinY());

				// Do we wrap at the margins?
				if (0 == cursor_y) {
					height = text_height;
				}
				// A wrap happens only when the row is not empty, so an over-long label is still
				// placed. The room needed is the margin, a square swatch as wide as the text
				// height, and the text; the limit allows for the box padding and the outer gaps.
				// For a 400 chart with margin 6, the limit is 376, so a cursor of 300 with a
				// height of 15 and a width of 70 gives 391 and wraps.
				if (0 != cursor_x && cursor_x + legend_margin + text_height + text_width > chart_size.width - 4 * legend_margin) {
					cursor_x = 0;
					cursor_y = height + legend_margin;
					height += legend_margin + text_height;
				}

				if (0 != cursor_x) {
					cursor_x += legend_margin;
				}

				// Erase the block behind the color block
				g.setColor(plot_background_color);
				// Each swatch is a square of side text_height, filled with the plot background so
				// the series colour looks as it does on the plot.
				g.fillRect(cursor_x, cursor_y, text_height, text_height);

				// Draw the color block
				g.setColor(data_model.getColor(i));
				g.setStroke(data_model.getStroke(i));
				// A horizontal line through the middle of the swatch shows the series colour and
				// stroke.
				g.drawLine(cursor_x, cursor_y + text_height / 2, cursor_x + text_height - 1, cursor_y + text_height / 2);
				cursor_x += text_height;

				// Draw the label
				g.setFont(legend_font);
				g.setColor(legend_text_color);
				g.drawString(label, cursor_x, cursor_y + text_ascent_to_baseline);
				cursor_x += text_width;

				// width tracks the furthest x reached on any row, which gives the crop width.
				if (cursor_x > width) {
					width = cursor_x;
				}
			}
		}
		// With no visible series nothing was drawn, so the legend is null and layout keeps the
		// no-legend plot height.
		if (width > 0 && height > 0) {
			legend_image = legend_image.getSubimage(0, 0, width, height);
		} else {
			legend_image = null;
		}
	}

	/***********************************************************************************************
	 * Forces the data to be redrawn.
	 */
	public void forceDataUpdate() {
		// Only the flag and a repaint are set here; the layer itself is rebuilt during the next
		// paint or print.
		data_needs_redraw = true;
		repaint(this.getBounds());
	}

	/***********************************************************************************************
	 * Forces the grid to be redrawn.
	 */
	public void forceGridUpdate() {
		grid_needs_redraw = true;
		repaint(this.getBounds());
	}

	/***********************************************************************************************
	 * Forces the annotations to be redrawn.
	 */
	public void forceAnnotationUpdate() {
		annotations_needs_redraw = true;
		repaint(this.getBounds());
	}

	/***********************************************************************************************
	 * Forces everything to be redrawn.
	 */
	public void forceUpdate() {
		// Marks all three layers stale without recomputing the transforms; those change only when
		// the area or plot size changes.
		annotations_needs_redraw = true;
		data_needs_redraw = true;
		grid_needs_redraw = true;
		repaint(this.getBounds());
	}

	/***********************************************************************************************
	 * Zoomes the plot
	 *
	 * @param zoom_factor The new size of the shown area relative to the old size. For example, a value of 2 will show an
	 * area covering twice the old space. A value of 0.5 is also valid and will show half the space.
	 * @param zoom_center The center of the zoom in domain coordinates. This point will always be shown in the same place.
	 */
	public void zoom(double zoom_factor, java.awt.geom.Point2D zoom_center) {
		// A zoom centre outside the shown area, such as a point over the margin, is ignored.
		if (null == zoom_center || null == visible_area) { return; }
		if (! visible_area.contains(zoom_center)) { return; }

		// Each edge is scaled about the zoom centre, so that point keeps its place: with minX 0,
		// width 10, centre x 2 and a factor of 2, the new minX is 2 - 2*(2 - 0) = -2 and the width
		// is 20, which leaves x 2 at 20% of the width as before.
		double zx = zoom_center.getX();
		double zy = zoom_center.getY();
		double cx = visible_area.getMinX();
		double cy = visible_area.getMinY();
		double w = visible_area.getWidth();
		double h = visible_area.getHeight();
		// Turning automatic zoom off stops a later setDefaultVisibleArea from replacing the user's
		// view.
		automatic_zoom_enabled = false;
		setVisibleArea(new java.awt.geom.Rectangle2D.Double(
			zx - zoom_factor * (zx - cx),
			zy - zoom_factor * (zy - cy),
			zoom_factor * w,
			zoom_factor * h));
	}

	/***********************************************************************************************
	 * Zooms the plot to the default view. If no default view exists, nothing happens.
	 */
	public void zoomToDefault() {
		if (null == default_visible_area) { return; }
		// Turning automatic zoom back on lets later default changes take effect immediately.
		automatic_zoom_enabled = true;
		setVisibleArea(default_visible_area);
	}

	/**
	 * Updates the off-screen image buffers and repaints the component.
	 */
	public void paint(java.awt.Graphics target) {
		// Ensure sane parameter
		if (null == target) { return; }

		// Ensure that size is non-zero. If the component hasn't been inserted into a JFrame,
		// the size may be zero, and we don't want to try to create a buffer of zero size.
		java.awt.Dimension size = getSize();
		// A component not yet laid out has zero size, and a zero-size BufferedImage cannot be
		// created.
		if (0 == size.width || 0 == size.height) { return; }

		// Setup the off-screen buffer
		BufferedImage chart_buffer = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);

		// Draw the parts that need to be redrawn
		Graphics2D g = (Graphics2D) chart_buffer.getGraphics();
		// The whole chart is drawn into an off-screen RGB buffer on every paint and then copied to
		// the target with a single drawImage.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Layout must come first because it sets plot_size, the plot position and the transforms
		// that the layer updates read.
		drawMarginAndComputeSizes(g, getSize());
		if (can_draw_graph) {
			// Only layers flagged as stale are rebuilt; the others reuse the images cached from
			// earlier paints.
			if (grid_needs_redraw) { updateGrids(); }
			if (data_needs_redraw) { updateData(); }
			if (annotations_needs_redraw) { updateAnnotations(); }

			// Draw the plot background
			g.setColor(plot_background_color);
			g.fillRect(plot_position_x, plot_position_y, plot_size.width, plot_size.height);

			// Draw the plot layers
			g.drawImage(grid_layer, plot_position_x, plot_position_y, null);
			// The layers are drawn in the order grid, data, annotations, so annotations appear on
			// top.
			g.drawImage(data_layer, plot_position_x, plot_position_y, null);
			g.drawImage(annotation_layer, plot_position_x, plot_position_y, null);

			// Draw a border around the graph
			g.setColor(plot_border_color);
			g.setStroke(new BasicStroke(1));
			g.drawRect(plot_position_x, plot_position_y, plot_size.width, plot_size.height);
			// The flags are cleared only once the layers are drawn, so a graph that could not be
			// drawn is rebuilt when it can be.
			annotations_needs_redraw = false;
			grid_needs_redraw = false;
			data_needs_redraw = false;
		}

		//-- Copy the off-screen image onto the screen
		target.drawImage(chart_buffer, 0, 0, null);
	}

	/***********************************************************************************************
	 * An instance of this class handles mouse events from the chart.
	 */
	private class MouseEventHandler implements java.awt.event.MouseWheelListener, java.awt.event.MouseMotionListener, java.awt.event.MouseListener
	{
		public void mouseWheelMoved(java.awt.event.MouseWheelEvent e)
		{
			// Nothing to zoom until the chart has been laid out
			if (null == screen_to_domain) { return; }
			// Each wheel notch scales the area by 1.1: a rotation of +1 shows 10% more, and -1
			// gives a factor of about 0.909, which zooms in.
			double zoom_factor = Math.pow(1.1, e.getWheelRotation());
			java.awt.geom.Point2D mouse_point = new java.awt.geom.Point2D.Double(e.getX(), e.getY());
			// The cursor position is converted to domain coordinates; zoom ignores it when the
			// cursor is outside the visible area.
			screen_to_domain.transform(mouse_point, mouse_point);
			zoom(zoom_factor, mouse_point);
		}

		/**
		 * Holds the rectangle last drawn in XOR mode, in component pixels, so the next drag event
		 * can erase it by drawing it again.
		 */
		java.awt.geom.Rectangle2D selection_rectangle = null;

		public void mouseMoved(java.awt.event.MouseEvent e)
		{
			if (null == data_model)
			{
				ArbitraryPlottingChart.this.setToolTipText(null);
				return;
			}

			//-- find nearest vertex
			double minimum_distance_squared = Double.POSITIVE_INFINITY;
			// These indices are used only when some point comes within the tooltip distance, so
			// their starting value of 0 is never shown on its own.
			int closest_series_index = 0;
			int closest_element_index = 0;
			// Scans every element of every series, comparing screen distances to the cursor.
			for (int i = 0; i < data_model.getSeriesCount(); i++)
			{
				for (int j = 0; j < data_model.getElementCount(i); j++)
				{
					// Points outside the visible area give null and are skipped.
					java.awt.geom.Point2D p = transformDomainToScreen(data_model.getElement(i, j));
					if (null != p)
					{
						double dx = p.getX() - e.getX();
						double dy = p.getY() - e.getY();
						double distance_squared = dx * dx + dy * dy;
						if (distance_squared < minimum_distance_squared)
						{
							minimum_distance_squared = distance_squared;
							closest_series_index = i;
							closest_element_index = j;
						}
					}
				}
			}
			//-- if closest vertex is within 5 pixels of mouse, set tooltip.
			final double tooltip_distance = 5;
			// The squared distance is compared with 25, which avoids a square root: an offset of
			// (3, 4) gives exactly 25, which is not less, so no tooltip is shown.
			if (minimum_distance_squared < tooltip_distance * tooltip_distance)
			{
				ArbitraryPlottingChart.this.setToolTipText(data_model.getElementTooltip(closest_series_index,closest_element_index));
			}
			else ArbitraryPlottingChart.this.setToolTipText(null);
		}

		public void mouseClicked(java.awt.event.MouseEvent e) {}

		java.awt.geom.Point2D press_position = null;

		public void mousePressed(java.awt.event.MouseEvent e)
		{
			selection_rectangle = null;
			// The press position is kept in component pixels so both drag and release can measure
			// from it.
			press_position = new java.awt.geom.Point2D.Double(e.getX(), e.getY());
		}

		public void mouseDragged(java.awt.event.MouseEvent e)
		{
			// Only a left-button drag draws. The XOR mode draws straight onto the component, so
			// drawing the same rectangle a second time restores the pixels underneath, which is
			// how the old rectangle is erased.
			if (0 != (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) && null != press_position)
			{
				// Erase the old rectangle
				Graphics2D g = (Graphics2D) getGraphics();
				g.setStroke(new BasicStroke(1));
				g.setPaint(Color.white);
				g.setXORMode(Color.black);
				if (null != selection_rectangle) { g.draw(selection_rectangle); }

				// Draw the new rectangle
				selection_rectangle = null;
				double dx = e.getX() - press_position.getX();
				double dy = e.getY() - press_position.getY();
				// The rectangle appears only when the drag moves more than 5 pixels right and more
				// than 5 pixels down.
				if (dx > 5 && dy > 5)
				{
					selection_rectangle = new Rectangle2D.Double(press_position.getX(), press_position.getY(), dx, dy);
					g.draw(selection_rectangle);
				}
				g.setComposite(AlphaComposite.SrcOver);
				g.dispose();
			}
		}

		public void mouseReleased(java.awt.event.MouseEvent e)
		{
			// When the mouse is released...
			if (MouseEvent.BUTTON1 == e.getButton() && null != press_position)
			{
				// Was it a zoom or a "zoom out"?
				java.awt.geom.Point2D release_position = new java.awt.geom.Point2D.Double(e.getX(), e.getY());
				// Both ends are converted to domain coordinates; if either end is outside the
				// visible area, for example in the margin, no zoom happens.
				java.awt.geom.Point2D start = transformScreenToDomain(press_position);
				java.awt.geom.Point2D end = transformScreenToDomain(release_position);
				if (null == start || null == end)
				{
					System.err.println("selection rectangle endpoints outside visible area");
				}
				else
				{
					double dx = release_position.getX() - press_position.getX();
					double dy = release_position.getY() - press_position.getY();
					// Because domain y is flipped, the press point at the top-left of the screen
					// has the larger domain y, so miny comes from the release point and maxy from
					// the press point.
					if (dx > 5 && dy > 5)
					{
						automatic_zoom_enabled = false;
						double minx = start.getX();
						double maxx = end.getX();
						double miny = end.getY();
						double maxy = start.getY();
						setVisibleArea(new java.awt.geom.Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny));
					}

					// Dragging more than 5 pixels left or up returns to the default view; this
					// cannot coincide with the zoom-in case above.
					if ((dx < -5 || dy < -5) && null != default_visible_area)
					{
						zoomToDefault();
					}
				}
			}
		}

		
		int initial_tooltip_delay;
		int dismiss_tooltip_delay;
		
		/**
		 * The shared ToolTipManager delays are saved on entry and restored on exit. While the
		 * cursor is over the chart, tooltips appear at once and stay for 10000 ms, and this
		 * applies to every component using the shared manager.
		 */
		public void mouseEntered(java.awt.event.MouseEvent e)
		{
			//-- Show tooltips immediately and keep them up longer
			initial_tooltip_delay = ToolTipManager.sharedInstance().getInitialDelay();
			dismiss_tooltip_delay = ToolTipManager.sharedInstance().getDismissDelay();
			ToolTipManager.sharedInstance().setInitialDelay(0);
			ToolTipManager.sharedInstance().setDismissDelay(10000);
		}
		
		public void mouseExited(java.awt.event.MouseEvent e)
		{
			//-- Restore tooltip delay
			ToolTipManager.sharedInstance().setInitialDelay(initial_tooltip_delay);
			ToolTipManager.sharedInstance().setDismissDelay(dismiss_tooltip_delay);
		}
	}

	/**
	 * Draws the graph to a printer.
	 * 
	 * @param target
	 *            The printer's Graphics object.
	 * @param pageFormat
	 *            The size and orientation of the page.
	 * @param pageIndex
	 *            The index of the page to be drawn; only page 0 exists.
	 * @return Constant value indicating when all pages of document have been
	 *         printed.
	 */
	public int print(Graphics target, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Ensure that the parameters make sense
		if (null == target) { return Printable.NO_SUCH_PAGE; }
		// The chart always fits on a single page, so only page 0 exists.
		if (0 != pageIndex) { return Printable.NO_SUCH_PAGE; }

		// Setup the off-screen buffer
		Dimension imageable_size = new Dimension((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
		// The buffer is sized in page units, one pixel per 1/72 inch, and the casts drop any
		// fractional part of the imageable size.
		BufferedImage chart_buffer = new BufferedImage(imageable_size.width, imageable_size.height, BufferedImage.TYPE_INT_RGB);

		// Draw the parts that need to be redrawn
		Graphics2D g = (Graphics2D) chart_buffer.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Layout with the page size changes plot_size, so the transforms and all layers are
		// rebuilt for print, and the next paint rebuilds them again for the window from the
		// window's own visible area, kept here since layout widens it to the page.
		Rectangle2D window_visible_area = visible_area;
		drawMarginAndComputeSizes(g, imageable_size);
		if (can_draw_graph) {
			if (grid_needs_redraw) { updateGrids(); }
			if (data_needs_redraw) { updateData(); }
			if (annotations_needs_redraw) { updateAnnotations(); }

			// Draw the plot background
			g.setColor(plot_background_color);
			g.fillRect(plot_position_x, plot_position_y, plot_size.width, plot_size.height);

			// Draw the plot layers
			g.drawImage(grid_layer, plot_position_x, plot_position_y, null);
			g.drawImage(data_layer, plot_position_x, plot_position_y, null);
			g.drawImage(annotation_layer, plot_position_x, plot_position_y, null);

			// Draw a border around the graph
			g.setColor(plot_border_color);
			g.setStroke(new BasicStroke(1));
			g.drawRect(plot_position_x, plot_position_y, plot_size.width, plot_size.height);
		}
		annotations_needs_redraw = false;
		grid_needs_redraw = false;
		data_needs_redraw = false;

		visible_area = window_visible_area;
		// The image is placed at the imageable origin, truncated to whole units.
		target.drawImage(chart_buffer, (int) pageFormat.getImageableX(), (int) pageFormat.getImageableY(), null);
		return Printable.PAGE_EXISTS;
	}

	/***********************************************************************************************
	 * This interface is used to describe a class that formats data for
	 * plotting.
	 */
	public interface DataModel
	{
		/**
		 * Returns the number of separate data series.
		 */
		public int getSeriesCount();

		/**
		 * Returns the label for one data series.
		 */
		public java.lang.String getSeriesLabel(int series_index);

		/**
		 * Returns the number of points in a data series.
		 */
		public int getElementCount(int series_index);

		/**
		 * Returns the position, in domain coordinates, of a data element within
		 * the series.
		 */
		public java.awt.geom.Point2D getElement(int series_index, int element_index);

		/**
		 * Returns the tooltip, if any, for a point in the series.
		 */
		public String getElementTooltip(int series_index, int element_index);

		/**
		 * Returns a flag indicating if the data series is to be shown.
		 */
		public boolean isVisible(int series_index);

		/**
		 * Returns the color used to draw the series.
		 */
		public java.awt.Color getColor(int series_index);

		/**
		 * Returns the stroke used to draw the series.
		 */
		public java.awt.Stroke getStroke(int series_index);
	}

	/***********************************************************************************************
	 * This interface is used to describe a class that draws gridlines or some
	 * other useful visual references.
	 */
	public interface GridModel
	{
		/***********************************************************************************************
		 * This simple class is used to transport the draw information back from
		 * the getGridLines method.
		 */
		public class GridLine
		{
			/**
			 * Given in domain coordinates; before drawing it is cut to the visible area and
			 * transformed to plot coordinates.
			 */
			public java.awt.Shape line;
			public java.awt.Color line_color;
			/**
			 * A null label_text means no label is drawn; label_font and label_color are read only
			 * when a label is present.
			 */
			public String label_text;
			public java.awt.Font label_font;
			public java.awt.Color label_color;
			/**
			 * Applied, together with line_color, to every segment of the line.
			 */
			public java.awt.Stroke stroke;
		}

		/***********************************************************************************************
		 * Returns an array of grid lines that need to be drawn.
		 * 
		 * @param visible_area
		 *            The area being shown, in domain coordinates.
		 * @return An array of grid lines.
		 */
		public GridLine[] getGridLines(java.awt.geom.Rectangle2D visible_area);
	}

	/***********************************************************************************************
	 * An AnnotationModel stores annotations, indexed by integer.
	 */
	public interface AnnotationModel
	{
		/***********************************************************************************************
		 * Returns the number of unique annotations
		 */
		public int getCount();

		/***********************************************************************************************
		 * Returns the location of the specified annotation
		 */
		public java.awt.geom.Point2D getLocation(int i);

		/***********************************************************************************************
		 * Returns an instance of the specified annotation
		 */
		public Drawable getAnnotation(int i);
	}

	/***********************************************************************************************
	 * The Drawable interface is used to make AnnotationModel objects more
	 * flexible: each annotation draws itself.
	 */
	public interface Drawable
	{
		/***********************************************************************************************
		 * Draws the object at the position (x, y), in screen coordinates, on the specified
		 * graphics device context. A rotation may also be specified.
		 */
		public void draw(Graphics2D g, double x, double y, double rotation);
	}
}
