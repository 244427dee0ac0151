/*
 * Builds a Swing panel of JFreeChart XY line charts, one per tr.cnum(), laid out for counts of
 * one, two or four, each carrying tr.rnum() range axes. Each axis has an inner dataset that reads
 * compatible series from gui.data on every call, passes values through tr.translate, scales them
 * by the chart prefix multiplier and subtracts a baseline interpolated from the series chosen in
 * gui.diffsel. Popup menu items add text annotations, which are also stored through tr per
 * selector state, and value markers. The mouse handlers record the press position that those menu
 * actions use, and let left-button drags move a marker. updateStructure rebuilds every chart,
 * while update and updateDisplayable only refresh data, visibility and colours.
 */
package lorsaria.tesoftware.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYDrawableAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Drawable;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.model.Translator;
import lorsaria.tesoftware.util.ColorConfigurator;
import lorsaria.tesoftware.util.Formatter;
import lorsaria.tesoftware.util.Series;

public class TranslatedChart 
	extends JPanel 
	implements ChartCommon, ActionListener, MouseListener, MouseMotionListener {
	GUI gui;
	Brain brain;
	Translator tr;
	JFreeChart[] chart;
	TranslatedDataset[][] ds;
	public ChartPanel[] cp;
	/**
	 * Marker grabbed by a left-button press within 5 pixels. It stays non-null while dragging and
	 * is cleared on every release.
	 */
	Object modobj = null;
	JMenuItem addxmark;
	JMenuItem addymark;
	/**
	 * Copy of the annotation colour, read by the selection crosshair each time it paints, so
	 * updateColors takes effect without recreating that drawable.
	 */
	Color annotation_color;
	
	/**
	 * Panel-space position of the most recent press of any button. Menu actions convert it to data
	 * values, and mouseReleased compares it with the release point.
	 */
	Point clickpos;

	/**
	 * constructorSegment must run first, because updateDisplayable walks the ds array it creates.
	 */
	public TranslatedChart(GUI gui, Brain brain, Translator tr) {
		super(new BorderLayout());
		this.gui = gui;
		this.tr = tr;
		this.brain = brain;
		constructorSegment();
		updateDisplayable(); 		
	}
	/**
	 * Discards all components and rebuilds the charts, datasets and panels from scratch. Markers
	 * live only on the old plots and are lost, while text annotations are reloaded from tr at the
	 * end.
	 */
	private void constructorSegment() {
		removeAll();

		chart = new JFreeChart[tr.cnum()];
		ds = new TranslatedDataset[tr.cnum()][tr.rnum()];
		cp = new ChartPanel[tr.cnum()];

		for (int i = 0; i < tr.cnum(); i++) {
			// The dataset passed to the factory has no plot. Slot [i][0] is overwritten at the
			// first pass of the axis loop by one that knows its plot, so only the later one
			// colours series.
			chart[i] = 
					ChartFactory.createXYLineChart(
							brain.titlename + " - " + tr.title(),"","",
							ds[i][0] = new TranslatedDataset(null, i, 0),
							PlotOrientation.VERTICAL,true, true, false
							);
			XYPlot xy = chart[i].getXYPlot();
			xy.setBackgroundPaint(brain.graph_background_color);
			xy.setDomainGridlinePaint(brain.grid_line_color);
			xy.setDomainGridlineStroke(new BasicStroke(1));
			xy.setRangeGridlinePaint(brain.grid_line_color);
			xy.setRangeGridlineStroke(new BasicStroke(1));
			annotation_color = brain.annotation_color;

			// Axis j and dataset j share index j on the plot, giving each row its own vertical
			// scale.
			for (int j = 0; j < tr.rnum(); j++) {
				Range r = tr.defRange(i, j);

				String unit = tr.unit(i, j);
				String coltitle = tr.columntitle(i, j);
				String pref = tr.chartPrefixSI(i, j);
				// With a unit of "V" and a prefix of "m", the axis label becomes the column title
				// followed by " (mV)". With a null unit nothing is appended.
				coltitle += unit == null ? "" : " (" + pref + unit + ")";

				NumberAxis a = new NumberAxis(coltitle);

				if (r != null)
					a.setRange(r);

				xy.setRangeAxis(j, a);		
				xy.setDataset(j, ds[i][j] = new TranslatedDataset(xy, i, j));
				xy.mapDatasetToRangeAxis(j, j);
			}

			xy.getRenderer().setBaseToolTipGenerator(new TranslatedToolTipGenerator());

			cp[i] = new ChartPanel(chart[i]);
			// Tooltips appear immediately on hover.
			cp[i].setInitialDelay(0);
			cp[i].setMouseWheelEnabled(true);

			JPopupMenu jp = cp[i].getPopupMenu();

			// hook the properties entry.
			Component[] popup_items = jp.getComponents();
			// Strips every listener from the built-in "Properties" entry and routes it to
			// actionPerformed, which opens a ColorConfigurator instead.
			for (int j = 0; j < popup_items.length; j++) {				
				if (popup_items[j] instanceof JMenuItem) {
					JMenuItem jmi = (JMenuItem)popup_items[j]; 
					if (jmi.getText().contains("Properties")) {
						ActionListener[] al = jmi.getActionListeners();
						for (int k = 0; k < al.length; k++)
							jmi.removeActionListener(al[k]);
						jmi.addActionListener(this);
					}
				}
			}

			jp.addSeparator();
			// handle registers this panel as listener. actionPerformed dispatches on the item
			// text, so these labels must match its strings exactly.
			jp.add(handle(new JMenuItem("Clear Annotations")));
			jp.add(handle(new JMenuItem("Remove Last Annotation")));
			jp.add(handle(new JMenuItem("Add Annotation...")));
			jp.addSeparator();
			jp.add(handle(new JMenuItem("Clear Markers")));
			jp.add(handle(new JMenuItem("Add X-Axis Marker...")));
			jp.add(handle(new JMenuItem("Add Y-Axis Marker...")));
			
			// Added alongside ChartPanel's own mouse handling, which still performs zooming unless
			// mousePressed switches it off.
			cp[i].addMouseListener(this);
			cp[i].addMouseMotionListener(this);		
		}

		// Any count other than 1, 2 or 4 adds no chart to the panel.
		switch (tr.cnum()) {
		case 1: 
			add(cp[0], BorderLayout.CENTER);
			break;
		case 2:
			JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			jsp.setTopComponent(cp[0]);
			jsp.setBottomComponent(cp[1]);
			jsp.setOneTouchExpandable(true);
			jsp.setResizeWeight(0.5);
			jsp.setDividerLocation(0.5);		
			add(jsp, BorderLayout.CENTER);
			break;
		case 4:
			setLayout(new GridLayout(2, 2));
			for (int i = 0; i < 4; i++) {
				add(cp[i]);
			}
			break;
		}
		
		// Replaces the factory's domain axis, so it has to come after all charts exist.
		setLinLog(gui.linear.isSelected());
		
		// Restore the annotations for this particular selector state.
		int selecter_state = tr.getSelecterState();
		for (int i = 0; i < tr.cnum(); i++) {
			Translator.Annotation[] aa = tr.getAnnotations(i, selecter_state);
			for (int j = 0; j < aa.length; j++) {
				Translator.Annotation a = aa[j];
				XYTextAnnotation xyta = new XYTextAnnotation(a.label, a.domain_value, a.range_value);
				xyta.setPaint(annotation_color);
				xyta.setTextAnchor(TextAnchor.TOP_LEFT);
				chart[i].getXYPlot().addAnnotation(xyta);
			}
		}
	}
	/**
	 * Rebuilds everything, paints at once through getGraphics, notifies brain, then applies series
	 * visibility and colours to the new datasets.
	 */
	public void updateStructure() {
		constructorSegment();
		paintAll(getGraphics());
		brain.updatediff();
		updateDisplayable();
	}
	/**
	 * Pushes each compatible series' display flag and colour into the renderers of every dataset.
	 */
	public void updateDisplayable() {
		for (int i = 0; i < tr.cnum(); i++)
			for (int j = 0; j < tr.rnum(); j++)
			ds[i][j].updateColorDisplayable();
	}
	/**
	 * Fires a change on every dataset so the charts query their values again.
	 */
	public void update() {
		for (int i = 0; i < tr.cnum(); i++)
			for (int j = 0; j < tr.rnum(); j++)
				ds[i][j].update();
	}
	/**
	 * A logarithmic axis is used only when islin is false and tr.canBeLogarithmic() agrees.
	 * Otherwise the axis is linear. Neither auto range is forced to include zero.
	 */
	public void setLinLog(boolean islin) {
		for (int i = 0; i < tr.cnum(); i++) {
			NumberAxis a = (!islin && tr.canBeLogarithmic()) ? new LogarithmicAxis(tr.domainName()) : new NumberAxis(tr.domainName());
			a.setAutoRangeIncludesZero(false);
			a.setAutoRangeStickyZero(false);
			chart[i].getXYPlot().setDomainAxis(a);		
		}
	}
	/**
	 * Shows a crosshair at one point of a series on every chart. It first removes the previous
	 * crosshair, and draws nothing for a null or empty series, a negative index, or a series whose
	 * first point type tr cannot use.
	 */
	public void setSelected(Series series, int index) {
		removeSelected();
		if (series == null || index < 0)
			return;
		if (series.size() <= 0)
			return;
		if (!tr.canUse(series.get(0).getClass()))
			return;
		// Draws a cross through the centre of the rectangle JFreeChart passes in, which is 10 by
		// 10 Java2D units here.
		Drawable d =
			new Drawable() {
			@Override
			public void draw(Graphics2D gd, Rectangle2D rd) {
				double x = rd.getX();
				double y = rd.getY();
				double w = rd.getWidth();
				double h = rd.getHeight();
				Line2D horz = new Line2D.Double(x, y + 0.5*h, x + w, y + 0.5*h);
				Line2D vert = new Line2D.Double(x + 0.5*w, y, x + 0.5*w, y + h);
				gd.setPaint(annotation_color);
				gd.setStroke(new BasicStroke(1.0F));
				gd.draw(horz);
				gd.draw(vert);				
			}
		};
		for (int i = 0; i < tr.cnum(); i++) {
			double x = tr.domainValue(series, index);
			double y = tr.translate(series, index, i, 0);
			double mul = tr.chartPrefixMultiplier(i, 0);
			// The y value is row 0's translation scaled by that row's prefix multiplier, matching
			// the scaling getY applies on axis 0.
			XYDrawableAnnotation a = new XYDrawableAnnotation(x, mul * y, 10, 10, d);
								
			chart[i].getXYPlot().addAnnotation(a);		
		}
	}
	/**
	 * Removes only drawable annotations, which are the crosshairs, and leaves the text annotations
	 * in place.
	 */
	public void removeSelected() {
		for (int i = 0; i < tr.cnum(); i++) {
			List a = chart[i].getXYPlot().getAnnotations();
			for (int j = 0; j < a.size(); j++) {
				if (a.get(j) instanceof XYDrawableAnnotation)
					chart[i].getXYPlot().removeAnnotation((XYAnnotation)a.get(j));				
			}
		}
	}
	/**
	 * Finds the chart through the popup's invoker and its index by identity in cp. It converts the
	 * last press point to data values with range axis 0, so new annotations and Y markers use axis
	 * 0's units. Each branch below is chosen by the item text.
	 */
	public void actionPerformed(ActionEvent e) {
		String label = ((JMenuItem)e.getSource()).getText();
		JPopupMenu jp = (JPopupMenu)((JMenuItem)e.getSource()).getParent();
		ChartPanel c = (ChartPanel)jp.getInvoker();
		XYPlot xy = c.getChart().getXYPlot();
		int chart_index = 0;
		for (chart_index = 0; chart_index < tr.cnum(); chart_index++)
			if (cp[chart_index] == c)
				break;

		ValueAxis xaxis = xy.getDomainAxis();
		ValueAxis yaxis = xy.getRangeAxis(0);

		// clickpos is set by the press that opened the popup, because mousePressed records it
		// before checking the button.
		double x = xaxis.java2DToValue(clickpos.getX(), c.getScreenDataArea(), xy.getDomainAxisEdge());
		double y = yaxis.java2DToValue(clickpos.getY(), c.getScreenDataArea(), xy.getRangeAxisEdge());

		if (label.equals("Properties...")) {
			new ColorConfigurator(gui, brain).setLocationRelativeTo((Component)e.getSource()); 
		}
		// Removes every annotation on this plot, the crosshair included, and drops the stored
		// annotations for this chart and selector state.
		if (label.compareTo("Clear Annotations") == 0) {
			c.getChart().getXYPlot().clearAnnotations();
			tr.clearAnnotations(chart_index, tr.getSelecterState());
		}
		// Walks backwards to remove the newest text annotation and skips crosshair drawables. tr
		// then drops its own last stored entry for the same chart and state.
		if (label.compareTo("Remove Last Annotation") == 0) {
			List a = xy.getAnnotations();
			for (int i = a.size() - 1; i >= 0; i--) {
				if (a.get(i) instanceof XYTextAnnotation) {
					xy.removeAnnotation((XYAnnotation)a.get(i));
					break;
				}
			}
			tr.removeLastAnnotation(chart_index, tr.getSelecterState());
		}
		// A cancelled dialog returns null and an empty string adds nothing. Otherwise the text is
		// placed at the clicked data point and stored in tr.
		if (label.compareTo("Add Annotation...") == 0) {
			String s = JOptionPane.showInputDialog(c, "Annotation Text");
			if (s != null && !s.isEmpty()) {
				XYTextAnnotation a = new XYTextAnnotation(s, x, y);
				a.setTextAnchor(TextAnchor.TOP_LEFT);
				a.setPaint(brain.annotation_color);
				xy.addAnnotation(a);
				tr.addAnnotation(chart_index, tr.getSelecterState(), x, y, s);
			}
		}
		// Clears both marker kinds, then re-enables the two add items in this popup, which may
		// have been disabled at the two-marker limit.
		if (label.compareTo("Clear Markers") == 0) {
			xy.clearDomainMarkers();
			xy.clearRangeMarkers();

			Component[] items = jp.getComponents();
			for (int i = 0; i < items.length; i++) {
				if (items[i] instanceof JMenuItem) {
					JMenuItem mi = (JMenuItem)items[i];
					if (mi.getText().compareTo("Add X-Axis Marker...") == 0 
							|| mi.getText().compareTo("Add Y-Axis Marker...") == 0) {
						mi.setEnabled(true);
						brain.updatediff();
					}
				}
			}
		}
		if (label.compareTo("Remove Last Marker") == 0) {

		}
		// Each plot holds at most two foreground X markers. The first add leaves one, the second
		// makes two and disables this item until "Clear Markers".
		if (label.compareTo("Add X-Axis Marker...") == 0) {
			ValueMarker m = new ValueMarker(x, Color.black, new BasicStroke(1.0F) );
			m.setLabel(String.format("%.6f", x));
			m.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
			m.setLabelAnchor(RectangleAnchor.TOP);
			m.setPaint(brain.annotation_color);
			m.setLabelPaint(brain.annotation_color);
			m.setOutlinePaint(brain.annotation_color);
			xy.addDomainMarker(m, Layer.FOREGROUND);
			brain.updatediff();
			if (xy.getDomainMarkers(Layer.FOREGROUND).size() >= 2)
				((JMenuItem)e.getSource()).setEnabled(false);
		}
		if (label.compareTo("Add Y-Axis Marker...") == 0) {
			ValueMarker m = new ValueMarker(y, Color.black, new BasicStroke(1.0F) );
			// Y marker labels use three decimals, while X marker labels use six.
			m.setLabel(String.format("%.3f", y));
			m.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
			m.setLabelAnchor(RectangleAnchor.RIGHT);
			m.setPaint(brain.annotation_color);
			m.setLabelPaint(brain.annotation_color);
			m.setOutlinePaint(brain.annotation_color);
			xy.addRangeMarker(m, Layer.FOREGROUND);
			brain.updatediff();
			if (xy.getRangeMarkers(Layer.FOREGROUND).size() >= 2)
				((JMenuItem)e.getSource()).setEnabled(false);
		}
	}
	/**
	 * Returns its argument so it can wrap a constructor inline. Only AbstractButton instances get
	 * this panel as listener.
	 */
	final <T> T handle(T w) {
		if (w instanceof AbstractButton)
			((AbstractButton)w).addActionListener(this);
		return w;
	}
	/**
	 * Re-reads brain.titlename and tr.title() for every chart.
	 */
	public void updateTitle() {
		for (int i = 0; i < tr.cnum(); i++)
			chart[i].setTitle(brain.titlename + " - " + tr.title());
	}

	public void mouseClicked(MouseEvent e) {}

	/**
	 * Records the press point for every button. For the left button it grabs the first foreground
	 * marker within 5 pixels, checking X markers before Y markers, and turns off zooming so the
	 * drag moves the marker rather than drawing a zoom box.
	 */
	public void mousePressed(MouseEvent e) {
		clickpos = e.getPoint();
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		modobj = null;
		ChartPanel c = (ChartPanel)e.getSource();
		XYPlot xy = c.getChart().getXYPlot();
		ValueAxis xaxis = xy.getDomainAxis();
		ValueAxis yaxis = xy.getRangeAxis();
		Collection xmarklist = xy.getDomainMarkers(Layer.FOREGROUND);
		Collection ymarklist = xy.getRangeMarkers(Layer.FOREGROUND);
		if (xmarklist != null) {
			Iterator xmarkiter = xmarklist.iterator();
			while (xmarkiter.hasNext()) {
				ValueMarker xmark = (ValueMarker)xmarkiter.next();
				double x = xaxis.valueToJava2D(xmark.getValue(), c.getScreenDataArea(), xy.getDomainAxisEdge());
				if (Math.abs(x - e.getPoint().getX()) < 5) {
					modobj = xmark;
					// Disable Zooming.
					c.setMouseZoomable(false);
					return;
				}
			}
		}
		if (ymarklist != null) {
			Iterator ymarkiter = ymarklist.iterator();
			while (ymarkiter.hasNext()) {
				ValueMarker ymark = (ValueMarker)ymarkiter.next();
				// Y markers are tested against the primary range axis, the same axis used for
				// their creation and dragging.
				double y = yaxis.valueToJava2D(ymark.getValue(), c.getScreenDataArea(), xy.getRangeAxisEdge());
				if (Math.abs(y - e.getPoint().getY()) < 5) {
					modobj = ymark;
					// Disable Zooming.
					c.setMouseZoomable(false);					
					return;
				}
			}
		}
	}

	/**
	 * When no marker was grabbed, a left-button release more than 5 pixels left of or above the
	 * press resets that chart's range axis 0. It gets tr.defRange, or auto range when that is
	 * null. A press at (100,100) and release at (90,100) gives dx = -10, so the reset runs.
	 */
	public void mouseReleased(MouseEvent e) {
		if (modobj == null) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				ChartPanel c = (ChartPanel)e.getSource();
				Point releasepos = e.getPoint();
				if ((releasepos.getX() - clickpos.getX()) < -5 
						|| (releasepos.getY() - clickpos.getY()) < -5) {
					XYPlot xy = c.getChart().getXYPlot();
					ValueAxis yaxis = xy.getRangeAxis();				
					for (int i = 0; i < tr.cnum(); i++) {
						if (c == this.cp[i]) {
							Range r = tr.defRange(i, 0);
							if (r == null) {
								yaxis.setAutoRange(true);
							} else {
								yaxis.setRange(r);
							}
						}
					}
				}
			}
		}
		// Runs for every release, so the grab always ends and zooming is always re-enabled.
		modobj = null;
		// re-enable Zooming.
		((ChartPanel)e.getSource()).setMouseZoomable(true);
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}
	
	/**
	 * Converts the pointer to data values and moves the grabbed marker along whichever collection
	 * holds it. The label is rewritten with the same decimals used at creation.
	 */
	public void mouseDragged(MouseEvent e) {
		if (modobj != null) {
			ChartPanel c = (ChartPanel)e.getSource();
			XYPlot xy = c.getChart().getXYPlot();
			ValueAxis xaxis = xy.getDomainAxis();
			ValueAxis yaxis = xy.getRangeAxis();
			Collection xmarklist = xy.getDomainMarkers(Layer.FOREGROUND);
			Collection ymarklist = xy.getRangeMarkers(Layer.FOREGROUND);
			double x = xaxis.java2DToValue(e.getPoint().getX(), c.getScreenDataArea(), xy.getDomainAxisEdge());
			double y = yaxis.java2DToValue(e.getPoint().getY(), c.getScreenDataArea(), xy.getRangeAxisEdge());
			if (xmarklist != null) {
				if (xmarklist.contains(modobj)) {
					((ValueMarker)modobj).setValue(x);
					((ValueMarker)modobj).setLabel(String.format("%.6f", x));
				}
			}
			if (ymarklist != null) {
				if (ymarklist.contains(modobj)) {
					((ValueMarker)modobj).setValue(y);
					((ValueMarker)modobj).setLabel(String.format("%.3f", y));
				}
			}
			brain.updatediff();
		}
	}

	public void mouseMoved(MouseEvent e) {}
	/**
	 * Reapplies brain's colours to every plot's background, gridlines, text annotations and
	 * foreground markers. Gridline strokes are left unchanged.
	 */
	public void updateColors() {
		for (int i = 0; i < tr.cnum(); i++) {
			XYPlot xy = chart[i].getXYPlot();
			xy.setBackgroundPaint(brain.graph_background_color);
			xy.setDomainGridlinePaint(brain.grid_line_color);
			xy.setRangeGridlinePaint(brain.grid_line_color);
			// Updating this field also recolours the crosshair on its next paint.
			annotation_color = brain.annotation_color;
			List al = xy.getAnnotations();
			for (int j = 0; j < al.size(); j++) {
				Object a = al.get(j);
				if (a instanceof XYTextAnnotation) {
					((XYTextAnnotation)a).setPaint(annotation_color);
				}
				if (a instanceof XYDrawableAnnotation) {
				}
			}
			// Update Range Markers (iterate a copy, the markers are removed and re-added)
			{
				Collection rma = xy.getRangeMarkers(Layer.FOREGROUND);
				if (null != rma) {
					for (Iterator mc = new ArrayList(rma).iterator(); mc.hasNext(); ) {
						Object obj = mc.next();
						if (obj instanceof ValueMarker) {
							ValueMarker m = (ValueMarker)obj;
							xy.removeRangeMarker(m, Layer.FOREGROUND);
							m.setPaint(annotation_color);
							m.setLabelPaint(annotation_color);
							m.setOutlinePaint(annotation_color);
							xy.addRangeMarker(m, Layer.FOREGROUND);
						}
					}
				}
			}
			// Update Domain Markers
			{
				Collection dma = xy.getDomainMarkers(Layer.FOREGROUND);
				if (null != dma) {
					for (Iterator mc = new ArrayList(dma).iterator(); mc.hasNext(); ) {
						Object obj = mc.next();
						if (obj instanceof ValueMarker) {
							ValueMarker m = (ValueMarker)obj;
							xy.removeDomainMarker(m, Layer.FOREGROUND);
							m.setPaint(annotation_color);
							m.setLabelPaint(annotation_color);
							m.setOutlinePaint(annotation_color);
							xy.addDomainMarker(m, Layer.FOREGROUND);
						}
					}
				}
			}
		}
	}
	/**
	 * Returns an empty string when the series index has no compatible series or the item is past
	 * its end. Otherwise it lists the domain value and then, for each row, the column title, the
	 * raw translated value and the unit. Each entry ends with ", ".
	 */
	private class TranslatedToolTipGenerator implements XYToolTipGenerator {
		public String generateToolTip(XYDataset xyd, int series, int item) {
			Series s = gui.data.getCompatible(series, tr);
			if (s == null)
				return "";
			if (s.size() <= item)
				return "";
			String rv = 
				String.format("%s: %.6f, ", tr.domainName(), tr.domainValue(s, item));
			int cn = ((TranslatedDataset)xyd).cn;
			for (int i = 0; i < tr.rnum(); i++) {
				boolean ap = tr.isUnitPostFix(cn, i);
				String unit = tr.unit(cn, i);
				double x = tr.translate(s, item, cn, i);
				// Engineering format is used only when a unit exists and tr marks it as postfix.
				// All other values use the default format.
				String val = unit != null && ap ? 
					Formatter.engFormat(x) :
					Formatter.defaultFormat(x);
				rv += 
					tr.columntitle(cn, i) + 
					": " + val + 
					(unit != null ? unit : "") + 
					", ";
			}			
			return rv;
		}
	}
	/**
	 * Values for row rn of chart cn. Nothing is cached: counts and values are read from gui.data
	 * on each call, so fireDatasetChanged is enough to refresh the chart.
	 */
	private class TranslatedDataset extends AbstractXYDataset implements LegendItemSource {
		int cn;
		int rn;
		XYPlot chart = null;
		public TranslatedDataset(XYPlot plot, int cn, int rn) {
			this.cn = cn;
			this.rn = rn;
			this.chart = plot;
		}
		/**
		 * Attaches the plot whose renderer receives colours and fires a change so the chart
		 * redraws.
		 */
		void setPlot(XYPlot chart) {
			this.chart = chart;
			fireDatasetChanged();
		}
		public int getSeriesCount() {
			return gui.data.countCompatible(tr);
		}
		public Comparable getSeriesKey(int i) {
			Series s = gui.data.getCompatible(i, tr);
			if (s == null)
				return "";
			return tr.modname(s.getNameCal(), rn);
		}
		/**
		 * Indexes outside the current compatible-series count throw instead of returning zero.
		 */
		public int getItemCount(int i) throws IllegalArgumentException {
			if (i >= 0 && i < getSeriesCount())
				return gui.data.getCompatible(i, tr).size();
			throw new IllegalArgumentException();
		}
		public Number getX(int sn, int i) {
			Series s = gui.data.getCompatible(sn, tr);
			return tr.domainValue(s, i);
		}
		/**
		 * An empty series yields 0 before any domain lookup. Otherwise the baseline at this x is
		 * subtracted, the result is scaled by the prefix multiplier, and infinities become NaN.
		 */
		public Number getY(int sn, int i) {
			Series s = gui.data.getCompatible(sn, tr);
			if (s.isEmpty())
				return 0;
			double base = getExtrapDiffY(tr.domainValue(s, i));
			double mul = tr.chartPrefixMultiplier(cn, rn);
			double rv = mul * 
				(tr.translate(gui.data.getCompatible(sn, tr), i, cn, rn) 
						- base);
			if (Double.isInfinite(rv))
				rv = Double.NaN;
			return rv;
		}
		/**
		 * Returns the selected comparison series' translated value at domain x, or 0 when nothing
		 * is selected, which leaves getY showing raw values. Outside the series it clamps to the
		 * first or last point. The bisection expects ascending domain values.
		 */
		private double getExtrapDiffY(double x) {
			Series s = (Series)gui.diffsel.getSelectedItem();
			if (s == null)
				return 0;
			int b = 0;
			int t = s.size() - 1;
			if (tr.domainValue(s, b) >= x)
				return tr.translate(s, b, cn, rn);
			if (tr.domainValue(s, t) <= x)
				return tr.translate(s, t, cn, rn);

			// The end checks above guarantee domain(b) < x < domain(t). Each step keeps domain(b)
			// < x <= domain(t) until b and t are adjacent, so xt - xb is never zero.
			while (b < t - 1) {
				int m = (b + t) / 2;
				double xm = tr.domainValue(s, m);
				if (x > xm) 
					b = m;
				else
					t = m;
			}			
			// b --- x --- t
			double xb = tr.domainValue(s, b);
			// With domain values 1, 2, 4 and x = 3, the loop ends with b = 1 and t = 2. The result
			// is halfway between the values at 2 and 4.
			double xt = tr.domainValue(s, t);
			double yb = tr.translate(s, b, cn, rn);
			double yt = tr.translate(s, t, cn, rn);
			// interpolate:
			return yb + (yt - yb) * (x - xb) / (xt - xb);
		}
		void update() {
			fireDatasetChanged();
			updateColorDisplayable();
		}
		/**
		 * Sets visibility and paint on the plot's primary renderer for each compatible series. A
		 * null colour leaves the old paint and only logs. Without a plot nothing happens.
		 */
		void updateColorDisplayable() {
			int n = gui.data.countCompatible(tr);			
			if (chart != null)
			for (int i = 0; i < n; i++) {
				Series s = gui.data.getCompatible(i, tr);
				XYItemRenderer renderer = chart.getRenderer();
				renderer.setSeriesVisible(i, s.display);
				if (null != s.color)
					renderer.setSeriesPaint(i, s.color);
				else
					System.err.println("null color on \"" + s.name + "\"");
			}
		}
		/**
		 * Uses black for each entry when there is no plot or the renderer has no paint for that
		 * index.
		 */
		public LegendItemCollection getLegendItems() {
			LegendItemCollection seriesnames = new LegendItemCollection();
			for (int i = 0; i < gui.data.size(); i++) {
				Paint fillpaint = Color.black;

				if (chart != null) 
					fillpaint = chart.getRenderer().getSeriesPaint(i);

				fillpaint = (fillpaint == null) ? 
						Color.black : fillpaint;
				seriesnames.add(new LegendItem(gui.data.getCompatible(i, tr).getNameCal(),
						fillpaint));
			}
			return seriesnames;
		}
	}
}
