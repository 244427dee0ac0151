/*
 * Measures the Q factor of a filter on the analyser. A non-modal dialog collects the filter type,
 * the center frequency and, for band stop, a pass-band reference frequency, and Go starts run on a
 * new thread. run checks the inputs, opens the port and puts the unit into single-frequency manual
 * readings. It then hill-climbs to the response peak or dip, and bisects outward for the two
 * points where the magnitude crosses 1/sqrt(2) of a reference. Every reading goes through
 * handledGetMag, which reports problems through fail and returns NaN so the loops stop, and
 * errorflag lets fail act only once per run.
 */
package lorsaria.tesoftware.util;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

/*
 * Runs Q factor test
 */
public class QFactorCalculator extends JDialog implements ActionListener, Runnable {

	SerialInterface si;
	Brain brain;
	GUI gui;

	JTextField measurefreqbox;
	JTextField passfreqbox;
	JButton go;
	JProgressBar progress;
	JLabel measured;

	/**
	 * Created only for model 3002; while it is null, run skips sending the S-parameter mode
	 * commands.
	 */
	JComboBox parameter = null;
	JComboBox filtertype = null;

	/**
	 * Set by fail so later failures in the same run are ignored; cleared each time Go is pressed.
	 */
	boolean errorflag = false;

	public QFactorCalculator(GUI gui, Brain brain, SerialInterface si) {
		super(gui.window, "Q Factor", false);

		this.gui = gui;
		this.brain = brain;
		this.si = si;

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gb;
		setLayout(gb = new GridBagLayout());
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0d;
		c.insets = new Insets(4, 4, 4, 4);

		JLabel lb;

		if (si.model == 3002) {
			lb = new JLabel("Parameter");
			c.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(lb, c);
			add(lb);

			parameter = new JComboBox(new String[]{"S11     (Reflection)",
				"S21     (Transmission)"});
			c.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(parameter, c);
			add(parameter);
		}

		lb = new JLabel("Filter Type");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		filtertype = new JComboBox(new String[]{"Band Pass", "Band Stop"});
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(filtertype, c);
		filtertype.addActionListener(this);
		add(filtertype);

		lb = new JLabel("Center Freq. (MHz)");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		measurefreqbox = new JTextField("10.0", 8);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(measurefreqbox, c);
		add(measurefreqbox);

		lb = new JLabel("Pass Band Ref. Point (MHz)");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		passfreqbox = new JTextField("1", 8);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(passfreqbox, c);
		add(passfreqbox);
		// Only band stop uses the reference point, and Band Pass is the first selection, so it
		// starts disabled until actionPerformed sees Band Stop chosen.
		passfreqbox.setEnabled(false);
		
		go = new JButton("Go");
		// Copies the main window's Go button state once, at construction.
		go.setEnabled(gui.go.isEnabled());
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(go, c);
		add(go);
		go.addActionListener(this);

		progress = new JProgressBar();
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(progress, c);
		add(progress);

		lb = new JLabel("Q Factor");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		measured = new JLabel("0.00");
		measured.setEnabled(false);
		measured.setFont(new Font("Dialog", Font.BOLD, 18));
		measured.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(measured, c);
		add(measured);
		
		pack();
		setVisible(true);

	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == filtertype) {
			boolean isbandstop = ((String) filtertype.getSelectedItem()).contains("Stop");
			passfreqbox.setEnabled(isbandstop);
		}
		if (source == go) {
			errorflag = false;
			// Starting a thread keeps the serial readings and search loops off the event dispatch
			// thread.
			new Thread(this).start();
		}
	}

	/**
	 * Closes the port and resets the controls so Go can be pressed again; the error dialog is
	 * shown only when issevere is true.
	 */
	private void fail(boolean issevere, String errormsg) {
		if (errorflag) {
			return;
		}
		si.closePort();
		measured.setText("failed");
		measured.setEnabled(false);
		progress.setEnabled(false);
		progress.setIndeterminate(false);
		go.setEnabled(true);
		if (issevere) {
			JOptionPane.showMessageDialog(gui.window, errormsg, "Error", JOptionPane.ERROR_MESSAGE);
		}

		errorflag = true;
	}

	/**
	 * Returns one magnitude at f in MHz: reflection magnitude directly, impedance first normalised
	 * by brain.z0 and converted to a reflection coefficient, or transmission magnitude. It calls
	 * fail and returns NaN when f is out of range, when no point comes back, or when the point is
	 * none of those three types.
	 */
	private double handledGetMag(double f) {
		if (f > si.maxfreq || f < si.minscanfreq) {
			fail(true, "outside frequency range range");
			return Double.NaN;
		}

		DataPoint dp = si.singlefreq(f);
		if (null == dp) {
			fail(true, "communication with unit failed");
			return Double.NaN;
		}

		double rv = Double.NaN;
		if (dp instanceof DataPoint.Reflection) {
			rv = ((DataPoint.Reflection) dp).g.mag();
		}
		if (dp instanceof DataPoint.Impedance) {
			rv = Misc.ZtoG(((DataPoint.Impedance) dp).z.div(brain.z0)).mag();
		}
		if (dp instanceof DataPoint.Transmission) {
			rv = ((DataPoint.Transmission) dp).t.mag();
		}

		if (Double.isNaN(rv)) {
			fail(true, "communication with unit failed");
		}
		return rv;
	}

	public void run() {
		double centerfreq = Misc.parseD(measurefreqbox.getText());
		// This check only shows a message and returns before any control is disabled or the port
		// opened, so fail is not used here.
		if (Double.isNaN(centerfreq) || si.minscanfreq > centerfreq ||
			centerfreq > si.maxfreq) {
			JOptionPane.showMessageDialog(gui.window, String.format("Frequency must be between %.1f and %.1f MHz",
				si.minscanfreq, si.maxfreq),
				"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		boolean isbandstop = ((String) filtertype.getSelectedItem()).contains("Stop");

		double passfreq = 0.0d;
		if (isbandstop) {
			passfreq = Misc.parseD(passfreqbox.getText());
			if (Double.isNaN(passfreq) || si.minscanfreq > passfreq ||
				passfreq > si.maxfreq) {
				JOptionPane.showMessageDialog(gui.window, String.format("Frequency must be between %.1f and %.1f MHz",
					si.minscanfreq, si.maxfreq),
					"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		progress.setEnabled(true);
		progress.setIndeterminate(true);
		measured.setEnabled(false);
		go.setEnabled(false);

		if (!si.openPort()) {
			fail(true, "Could not connect to Analyser");
			return;
		}

		si.setSerialUpdateEnabled(false);

		if (parameter != null) {
			String modestring = (String) parameter.getSelectedItem();
			if (modestring.contains("S11")) {
				si.writeCommandAndConfirm("Cmode\rS11\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if (modestring.contains("S21")) {
				si.writeCommandAndConfirm("Cmode\rS21\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if (modestring.contains("S22")) {
				si.writeCommandAndConfirm("Cmode\rS22\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if (modestring.contains("S12")) {
				si.writeCommandAndConfirm("Cmode\rS12\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
		}
		si.enableManual(true);

		DataPoint parser = null;

		// The prototype point handed to setMode picks the reading type: impedance for model 3000,
		// reflection for 3001 and above.
		if (si.model == 3000) {
			parser = new DataPoint.Impedance(0.0d, Complex.z);
		}
		if (si.model >= 3001) {
			parser = new DataPoint.Reflection(0.0d, Complex.z);
		}
		si.setMode(parser);

		double s;

		// search for the response peak (band pass) or dip (band stop) around the center frequency

		double c = centerfreq;
		// First probes sit 10% either side of the center; for 10 MHz that is 9, 10 and 11 MHz.
		s = c * 0.1d;
		double x = handledGetMag(c - s);
		double y = handledGetMag(c);
		double z = handledGetMag(c + s);
		while (s > 0.00001d) {
			if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) {
				return;
			}

			double ld = Math.abs(y - x);
			double hd = Math.abs(y - z);
			// Stops early when both neighbours are within 0.01% of the middle reading, meaning the
			// response is flat at this step size.
			if (ld < (0.0001d * y) && hd < (0.0001d * y)) {
				break;
			}
			// If the middle reading is the extreme (highest for band pass, lowest for band stop)
			// the step halves around the same c. Otherwise c moves one step toward the better
			// neighbour, reusing two readings so only one new one is taken. From a 1 MHz step the
			// loop ends after 17 halvings, when s first drops to 0.00001 or below.
			if ((x <= y && z <= y && !isbandstop) || (x > y && z > y && isbandstop)) {
				s *= 0.5d;
				x = handledGetMag(c - s);
				z = handledGetMag(c + s);
			} else if ((x > y) ^ isbandstop) {
				c -= s;
				z = y;
				y = x;
				x = handledGetMag(c - s);
			} else if ((z > y) ^ isbandstop) {
				c += s;
				x = y;
				y = z;
				z = handledGetMag(c + s);
			}
		}

		centerfreq = c;
		// Half-power threshold: for band pass 0.7071 times the peak; for band stop it is replaced
		// below by 0.7071 times the magnitude at the reference point.
		double threshmag = Math.sqrt(0.5d) * y;
		if (isbandstop) {
			threshmag = handledGetMag(passfreq);
			if (Double.isNaN(threshmag)) {
				return;
			}

			threshmag *= Math.sqrt(0.5d);
		}

		// Low-edge bisection from the center: while the reading is on the in-band side of the
		// threshold c steps down by s, and once it crosses, c steps back up and s halves, closing
		// onto the crossing below center.
		s = centerfreq / 10.0d;
		c = centerfreq;
		while (s > 0.00001d) {
			double mag = handledGetMag(c);
			if (Double.isNaN(mag)) {
				return;
			}

			if ((mag < threshmag) ^ isbandstop) {
				c += s;
				s *= 0.5d;
			} else {
				c -= s;
			}
		}
		double lowedgefreq = c;

		// Mirror of the low-edge search: it steps up while in band, and steps back down with a
		// halved step once out of band.
		s = centerfreq / 10.0d;
		c = centerfreq;
		while (s > 0.00001d) {
			double mag = handledGetMag(c);
			if (Double.isNaN(mag)) {
				return;
			}

			if ((mag < threshmag) ^ isbandstop) {
				c -= s;
				s *= 0.5d;
			} else {
				c += s;
			}
		}
		double highedgefreq = c;
		si.closePort();

		System.err.println("Threshold magnitude = " + threshmag);
		System.err.println("center frequency = " + centerfreq);
		System.err.println("low edge frequency = " + lowedgefreq);
		System.err.println("high edge frequency = " + highedgefreq);

		// Q is the center divided by the edge spacing; a 10 MHz center with edges at 9.95 and
		// 10.05 MHz gives 100.000.
		measured.setText(String.format("%.3f", centerfreq / (highedgefreq - lowedgefreq)));
		measured.setEnabled(true);
		progress.setEnabled(false);
		progress.setIndeterminate(false);
		go.setEnabled(true);
	}

}
