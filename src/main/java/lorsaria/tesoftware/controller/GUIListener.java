/*
 * Dispatches every user event from the main window: menu items, buttons, combo boxes, table row
 * selection, chart view changes, window closing and menu opening. Each handler compares the event
 * source by identity against fields of the shared GUI object and then reads or replaces that
 * object's state, above all its data list, series box, table model and the current chart
 * component. Measurement runs go through the serial interface: the go button starts startsweep on
 * a new thread, which configures the analyser, picks or creates the target series and hands
 * everything to startscan. Changing the chart selection swaps out the chart component, and the
 * selected translator is then bound to the new chart.
 */
package lorsaria.tesoftware.controller;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.AbstractTableModel;

import lorsaria.tesoftware.io.FileInterface;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.model.DiffSelModel;
import lorsaria.tesoftware.model.SeriesBoxModel;
import lorsaria.tesoftware.model.TranslatedTableModel;
import lorsaria.tesoftware.model.Translator;
import lorsaria.tesoftware.model.TranslatorSelectorModel;
import lorsaria.tesoftware.util.AboutWindow;
import lorsaria.tesoftware.util.AnalyserConfigurator;
import lorsaria.tesoftware.util.BandScanner;
import lorsaria.tesoftware.util.CalibrationReaderWriter;
import lorsaria.tesoftware.util.CharacteristicImpdCalc;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.CrystalScanner;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.DistanceToFaultCalculator;
import lorsaria.tesoftware.util.ElectricalLengthCalculator;
import lorsaria.tesoftware.util.FirmwareUploader;
import lorsaria.tesoftware.util.LinearDeviationCalculator;
import lorsaria.tesoftware.util.MeanCalculator;
import lorsaria.tesoftware.util.Misc;
import lorsaria.tesoftware.util.QFactorCalculator;
import lorsaria.tesoftware.util.SerialConfigViewer;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.util.TraceConfigurator;
import lorsaria.tesoftware.util.TypeConverter;
import lorsaria.tesoftware.util.VelocityFactorCalculator;
import lorsaria.tesoftware.view.GUI;
import lorsaria.tesoftware.view.PolarZChart;
import lorsaria.tesoftware.view.RiemannChart;
import lorsaria.tesoftware.view.SmithChart;
import lorsaria.tesoftware.view.TranslatedChart;

// React to user instructions
public class GUIListener implements ActionListener, ListSelectionListener, ChangeListener, WindowListener, MenuListener {
	/**
	 * Shared window state that every handler reads and some replace; the chart field in particular
	 * is swapped out when the chart selection changes.
	 */
	private GUI gui;
	private Brain controller;
	private FileInterface fi;
	/**
	 * Used directly by go, stop, connect and startsweep, while the tool windows are handed
	 * controller.si instead.
	 */
	private SerialInterface si;

	public GUIListener(GUI toListen, Brain controller, FileInterface fi, SerialInterface si) {
		this.gui = toListen;
		this.controller = controller;
		this.fi = fi;
		this.si = si;
	}

	/**
	 * The source checks are a chain of separate ifs, not else-ifs, so every test runs on every
	 * event; the seriesbox and diffsel share one block.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		// The data is cleared before the table and chart are told to refresh, so both redraw from
		// an empty list.
		if (o == gui.menu_new) {
			gui.filename = null;
			gui.data.clear();
			controller.changetitle(null);
			gui.seriesbox.setSelectedItem(null);
			controller.clearAllAnnotations();
			((AbstractTableModel) gui.table.getModel()).fireTableDataChanged();
			((ChartCommon) gui.chart).update();
		}

		// Open and append call the same method, differing only in the flag: true for menu_open,
		// false for menu_append.
		if (o == gui.menu_open)
			fi.open(true);

		if (o == gui.menu_append)
			fi.open(false);

		// Save passes false and save-as passes true to the same method.
		if (o == gui.menu_save)
			fi.save(false);

		if (o == gui.menu_saveas)
			fi.save(true);

		if (o == gui.menu_exit)
			gui.window.dispose();

		// Each tool window gets the GUI, the controller and the controller's serial interface, and
		// is placed relative to the clicked menu item; no reference to it is kept here.
		if (o == gui.menu_characimpd)
			new CharacteristicImpdCalc(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_filter)
			new MeanCalculator(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_typeconverter)
			new TypeConverter(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_vfact)
			new VelocityFactorCalculator(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_lineardeviation)
			new LinearDeviationCalculator(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_distfault)
			new DistanceToFaultCalculator(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_crystalcalc)
			new CrystalScanner(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_eleclength)
			new ElectricalLengthCalculator(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_qfactor)
			new QFactorCalculator(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_sigscan)
			new BandScanner(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_serconfig)
			new SerialConfigViewer(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_unitconfig)
			new AnalyserConfigurator(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_calreadwrite)
			new CalibrationReaderWriter(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_firmware)
			new FirmwareUploader(gui, controller, controller.si).setLocationRelativeTo((Component) o);

		if (o == gui.menu_traces)
			new TraceConfigurator(gui, controller).setLocationRelativeTo((Component) o);

		// Keeps the controller's quoted-field setting in step with the check box state.
		if (o == gui.menu_quoted)
			controller.use_quoted_fields = gui.menu_quoted.isSelected();

		// Desktop calls catch Throwable, so an unsupported desktop action or a bad URI only prints
		// to stderr and the event handling carries on.
		if (o == gui.menu_question) {
			try {
				Desktop.getDesktop().mail(new URI("mailto:help@vendor.example"));
			} catch (Throwable ex) {
				System.err.println("mail not supported\n");
			}
		}
		if (o == gui.menu_hwmanual) {
			try {
				// The path is built by plain string concatenation, so basedir must already end
				// with a separator.
				Desktop.getDesktop().open(new File(controller.basedir + "manual_hardware.pdf"));
			} catch (Throwable ex) {
				System.err.println("pdf not supported\n");
			}
		}
		if (o == gui.menu_swmanual) {
			try {
				Desktop.getDesktop().open(new File(controller.basedir + "manual_software.pdf"));
			} catch (Throwable ex) {
				System.err.println("pdf not supported\n");
			}

		}
		if (o == gui.menu_online) {
			try {
				Desktop.getDesktop().browse(new URI("http://www.vendor.example/downloads.php"));
			} catch (Throwable ex) {
				System.err.println("browser not supported\n");
			}
		}
		if (o == gui.menu_about)
			new AboutWindow(gui, controller).setLocationRelativeTo((Component) o);

		// Radio buttons are acted on only while selected, so only the newly selected button of a
		// group changes the controller.
		if (o == gui.single && gui.single.isSelected())
			controller.setSweepEnabled(false);

		if (o == gui.sweep && gui.sweep.isSelected())
			controller.setSweepEnabled(true);

		// The linear/logarithmic choice only reaches a TranslatedChart; other chart types ignore
		// it.
		if (o == gui.linear && gui.linear.isSelected() && gui.chart instanceof TranslatedChart)
			((TranslatedChart) gui.chart).setLinLog(true);

		if (o == gui.logarithmic && gui.logarithmic.isSelected() && gui.chart instanceof TranslatedChart)
			((TranslatedChart) gui.chart).setLinLog(false);

		// Input is disabled before the sweep thread starts, so the fields that startsweep reads
		// cannot be edited while it configures the analyser; the stop button re-enables them.
		if (o == gui.go) {
			controller.setInputEnabled(false);
		    new Thread(new Runnable() { public void run() { startsweep(); } } ).start();
		}

		// The scan controls come back only when a port name is known, so after stopping, go stays
		// disabled until a device has been found.
		if (o == gui.stop) {
			si.stopscan();
			controller.setInputEnabled(true);
			controller.setScanEnabled(si.portname != null);
		}

		// The connect button is disabled while discovery runs, so a second discovery cannot be
		// started on top of the first.
		if (o == gui.connect) {
			new Thread(new Runnable() { public void run() {
				gui.connect.setEnabled(false);
				si.discover(null);
				gui.connect.setEnabled(true);
			} } ).start();
		}

		if (o == gui.delete) {
			gui.seriesbox.removeItem(gui.seriesbox.getSelectedItem());
		}

		// New series are named from the data count, e.g. with three series present the new one is
		// "trace4".
		if (o == gui.newseries) {
			gui.seriesbox.addItem(new Series("trace" + (gui.data.size() + 1)));
			gui.seriesbox.transferFocus();
		}

		// Both selectors refresh the table data and the chart; only a series change also repaints
		// the chart and table selector combos.
		if (o == gui.seriesbox || o == gui.diffsel) {

			((TranslatedTableModel) gui.table.getModel()).fireTableDataChanged();
			if (gui.chart instanceof ChartCommon)
				((ChartCommon) gui.chart).update();

			if (o == gui.seriesbox) {
				gui.chartdisplay.paint(gui.chartdisplay.getGraphics());
				gui.tabledisplay.paint(gui.tabledisplay.getGraphics());
			}
		}

		if (o == gui.tabledisplay) {

			// The radio buttons are replaced by the new translator's selectors, and a structure
			// change (not just a data change) is fired because the columns depend on the
			// translator.
			gui.tableradio.removeAll();
			Translator tr = (Translator) gui.tabledisplay.getSelectedItem();
			tr.setUpdate(gui.table);
			JRadioButton[] r = tr.selecters();
			for (int i = 0; i < r.length; i++)
				gui.tableradio.add(r[i]);
			gui.tableradio.revalidate();
			gui.tableradio.repaint();
			((AbstractTableModel) gui.table.getModel()).fireTableStructureChanged();
		}

		if (o == gui.chartdisplay) {

			// The chart container is hidden during the rebuild and then restored to its earlier
			// visibility rather than forced visible.
			boolean chartcontainer_visibility = gui.chartcontainer.isVisible();
			gui.chartcontainer.setVisible(false);
			gui.window.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			gui.chartradio.removeAll();
			Translator tr = (Translator) gui.chartdisplay.getSelectedItem();
			Series diffs = (Series) gui.diffsel.getSelectedItem();
			// A differential series is dropped when its first point is not of the type the new
			// translator prefers.
			if (diffs != null && !tr.preferredType().isInstance(diffs.get(0)))
				gui.diffsel.setSelectedItem(null);
			if (gui.diffsel.getModel() instanceof DiffSelModel)
				((DiffSelModel) gui.diffsel.getModel()).extFireAllChanged();

			JRadioButton[] r = tr.selecters();
			for (int i = 0; i < r.length; i++)
				gui.chartradio.add(r[i]);
			gui.chartradio.paintAll(gui.chartradio.getGraphics());

			// The old chart is removed before a new one is built. Smith, polar and Riemann charts
			// disable the differential selector; every other translator gets a TranslatedChart
			// with the selector enabled.
			gui.chartcontainer.remove(gui.chart);
			if (tr instanceof Brain.trSC) {
				gui.chart = new SmithChart(gui, controller);
				gui.diffsel.setEnabled(false);
			} else if (tr instanceof Brain.trPZC) {
				gui.chart = new PolarZChart(gui, controller);
				gui.diffsel.setEnabled(false);
			} else if (tr instanceof RiemannChart.trRC) {
				gui.chart = new RiemannChart(gui, controller, (RiemannChart.trRC) tr);
				gui.diffsel.setEnabled(false);
			} else {
				gui.chart = new TranslatedChart(gui, controller, tr);
				gui.diffsel.setEnabled(true);
			}
			gui.chartcontainer.add(gui.chart, java.awt.BorderLayout.CENTER);
			gui.chartcontainer.paintAll(gui.chartcontainer.getGraphics());

			// The translator is bound to the chart only after the new chart is in place, so
			// updates reach the component that is actually shown.
			tr.setUpdate(gui.chart);
			controller.updatediff();
			// The with-frequency check box is usable only for translators that report a
			// frequencyless equivalent.
			gui.with_frequency.setEnabled(tr.hasFrequencylessEquivalent());


			ComboBoxModel m = gui.chartdisplay.getModel();
			if (m instanceof TranslatorSelectorModel)
				((TranslatorSelectorModel) m).extFireAllChanged();
			gui.chartcontainer.setVisible(chartcontainer_visibility);
			gui.window.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

		// Flips the display flag of the selected series and redraws the chart.
		if (o == gui.displayseries) {
			((Series) gui.seriesbox.getSelectedItem()).display = gui.displayseries.isSelected();
			((ChartCommon) gui.chart).update();
		}

		if (o == gui.appendunits) {
			((AbstractTableModel) gui.table.getModel()).fireTableStructureChanged();
		}

		// Accepts only numbers from 10 to 1000 inclusive; unparsable text becomes NaN and fails
		// the check. For example "1500" is rejected and the field is reset to the current value
		// with one decimal, such as "50.0".
		if (o == gui.z0) {
			String s = gui.z0.getText().trim();
			double d;
			try {
				d = Double.parseDouble(s);
			} catch (Throwable err) {
				d = Double.NaN;
			}
			if (!Double.isNaN(d) && 10 <= d && d <= 1000) {
				controller.z0 = d;
				((AbstractTableModel) gui.table.getModel()).fireTableDataChanged();
				((ChartCommon) gui.chart).update();
			} else
				gui.z0.setText(String.format("%.1f", controller.z0));
		}

		// Hands the check box change to withFrequencyClicked.
		if (o == gui.with_frequency) {
			withFrequencyClicked();
		}
	}

	/* Reverts the check box for phase, spectrum and TDR series; otherwise
	 * rebuilds the chart menus for the new check box state. */
	private void withFrequencyClicked()
	{
		// Turn off the chart update for the duration of this function.
		boolean chartcontainer_visibility = gui.chartcontainer.isVisible();
		// Hiding the container stops chart redraws while the menus are rebuilt.
		gui.chartcontainer.setVisible(false);

		// Repaints the check box at once so its new state shows before the slower work below.
		gui.with_frequency.paint(gui.with_frequency.getGraphics());

		// These data types keep their representation: undo the check box change.
		Object selected_item = gui.seriesbox.getSelectedItem();
		if (selected_item instanceof Series) {
			Series selected_series = (Series) selected_item;
			// Only the first point decides the series type; an empty or missing series goes on to
			// the menu rebuild.
			if (selected_series.size() >= 1) {
				DataPoint dp = selected_series.get(0);
				if (dp instanceof DataPoint.Phase || dp instanceof DataPoint.Spectrum
				 || dp instanceof DataPoint.TDR) {

					// Undoes the click by flipping the check box back to its previous state.
					gui.with_frequency.setSelected(!gui.with_frequency.isSelected());

					// Visibility must be restored before this early return, or the chart would
					// stay hidden.
					gui.chartcontainer.setVisible(chartcontainer_visibility);
					return;
				}
			}
		}

		// Rebuild the chart menus for the new check box state.
		controller.updateChartMenus();

		gui.chartcontainer.setVisible(chartcontainer_visibility);
	}

	/**
	 * With exactly one row selected, that row is marked on the chart; with zero or several rows,
	 * the mark is cleared by passing null and 0.
	 */
	@Override
	public void valueChanged(ListSelectionEvent lse) {

		int n = gui.table.getSelectedRowCount();

		if (n != 1) {

			((ChartCommon) gui.chart).setSelected(null, 0);

		} else {

			// reverse translate
			int i = gui.table.getSelectedRow();

			// The table row index is passed on unchanged as the point index within the selected
			// series.
			Series s = (Series) gui.seriesbox.getSelectedItem();
			((ChartCommon) gui.chart).setSelected(s, i);
		}
	}

	/**
	 * After a chart view change, the chart is redrawn, retitled and re-marked at the current table
	 * row; getSelectedRow gives -1 when no row is selected.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {

		if (e.getSource() == gui.chart) {
			// Chart view has changed
			ChartCommon cc = (ChartCommon) gui.chart;
			cc.update();
			cc.updateTitle();
			Series s = (Series) gui.seriesbox.getSelectedItem();
			cc.setSelected(s, gui.table.getSelectedRow());
		}
	}

	/**
	 * Runs on the thread started by the go button; it reads the sweep settings from the GUI
	 * fields, configures the analyser and starts the scan.
	 */
	private void startsweep()
	{
		double startfreq = Misc.parseD(gui.startfreq.getText());
		// In single mode the stop frequency equals the start, e.g. a start of 10 gives a sweep
		// from 10 to 10.
		double stopfreq = gui.sweep.isSelected() ? Misc.parseD(gui.stopfreq.getText()) : startfreq;
		int samples = Misc.parseI(gui.samples.getText());
		boolean sweeplog = gui.logarithmic.isSelected();
		boolean repeat = gui.repeat.isSelected();
		boolean is4param = false;

		// The port must be open before any command is written; if it cannot be opened, the user
		// sees an error and no command is sent.
		if (!si.openPort()) {
			JOptionPane.showMessageDialog(gui.window, "Could not connect to Analyser", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		si.setSerialUpdateEnabled(true);
		String origin = null;

		// Each single S-parameter found in the mode text sends its mode and a quantity of one; if
		// several match, origin keeps the last one.
		String modestring = (String) gui.modesel.getSelectedItem();

		if (modestring.contains("S11")) {
			origin = "S11";
			si.writeCommandAndConfirm("Cmode\rS11\r");
			si.writeCommandAndConfirm("Cquantity\r1\r");
		}
		if (modestring.contains("S21")) {
			origin = "S21";
			si.writeCommandAndConfirm("Cmode\rS21\r");
			si.writeCommandAndConfirm("Cquantity\r1\r");
		}
		if (modestring.contains("S22")) {
			origin = "S22";
			si.writeCommandAndConfirm("Cmode\rS22\r");
			si.writeCommandAndConfirm("Cquantity\r1\r");
		}
		if (modestring.contains("S12")) {
			origin = "S12";
			si.writeCommandAndConfirm("Cmode\rS12\r");
			si.writeCommandAndConfirm("Cquantity\r1\r");
		}

		// The four-parameter mode asks for four quantities and later makes four series.
		if (modestring.contains("S-Parameters")) {
			si.writeCommandAndConfirm("Cquantity\r4\r");
			is4param = true;
		}

		// The parser depends on the model number; for 3002 the mode text chooses reflection or
		// transmission, and other models leave it null.
		DataPoint parser = null;

		// choose the proper parser
		switch (si.model) {
		case 3000:
			parser = new DataPoint.Impedance(0, Complex.z);
			break;
		case 3001:
			parser = new DataPoint.Reflection(0, Complex.z);
			break;
		case 3002:
			if (modestring.contains("Refl"))
				parser = new DataPoint.Reflection(0, Complex.z);
			if (modestring.contains("Trans"))
				parser = new DataPoint.Transmission(0, Complex.z);
			break;
		default:
			break;
		}

		// The point class used to check whether the current series can be reused; it falls back to
		// Impedance when there is no parser.
		Class type = DataPoint.Impedance.class;
		if (parser != null)
			type = parser.getClass();

		ArrayList s = null;
		// The four series share one number, e.g. with two series present they are "trace3 S11" to
		// "trace3 S12". The first one is selected, and the Smith translator is chosen if the list
		// holds one.
		if (is4param) {
			s = new ArrayList();
			int n = gui.data.size() + 1;
			s.add(new Series("trace" + n + " S11"));
			s.add(new Series("trace" + n + " S21"));
			s.add(new Series("trace" + n + " S22"));
			s.add(new Series("trace" + n + " S12"));
			for (int i = 0; i < 4; i++)
				gui.seriesbox.addItem(s.get(i));
			gui.seriesbox.setSelectedItem(s.get(0));

			ArrayList<Translator> a = ((TranslatorSelectorModel) gui.chartdisplay.getModel()).getInnerArray();
			for (int i = 0; i < a.size(); i++)
				if (a.get(i) instanceof Brain.trSC) {
					gui.chartdisplay.setSelectedItem(a.get(i));
					break;
				}
		} else {
			// select existing series if it's empty or compatible, otherwise create a new one
			s = (ArrayList) gui.seriesbox.getSelectedItem();

			if (s != null && s instanceof Series) {
				// An existing series is reused when it is empty or its first point matches the
				// parser's type; otherwise a new series is added.
				if (s.size() > 0 && !type.isInstance(s.get(0)))
					gui.seriesbox.addItem(s = new Series("trace" + (gui.data.size() + 1)));

			} else
				gui.seriesbox.addItem(s = new Series("trace" + (gui.data.size() + 1)));

			// The origin suffix is added only to an empty series whose name does not already end
			// with it, e.g. "trace2" becomes "trace2 S21"; the model is then refreshed so the
			// combo shows the new name.
			if (origin != null) {
				if (!((Series) s).name.endsWith(origin) && s.size() == 0)
					((Series) s).name += " " + origin;
				((SeriesBoxModel) gui.seriesbox.getModel()).extFireAllChanged();
			}
			// Switches the display to the parser's point class, or to Impedance when no parser was
			// chosen.
			if (parser == null)
				controller.setDisplay(DataPoint.Impedance.class);
			else
				controller.setDisplay(parser.getClass());
		}

		// The logarithmic selection is sent as "G" and linear as "N".
		si.startscan(startfreq, stopfreq, samples, parser, sweeplog ? "G" : "N", repeat, s, controller, is4param);
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	// Main window being closed. Save configuration data.
	@Override
	public void windowClosing(WindowEvent e) {
		// Writes the configuration when the window starts closing, before it is disposed.
		controller.configWrite();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void menuSelected(MenuEvent e) {
		// The chart and table drop-downs are rebuilt each time one of their menus is opened.
		Object o = e.getSource();
		if (o == gui.chartmenu || o == gui.tablemenu)
			controller.updateDropDownMenus();
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}

}
