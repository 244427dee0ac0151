/*
 * Measures the electrical length in degrees of the connected path at a chosen frequency by
 * counting phase turns across a scan. run() runs on a new thread started by Go. It validates the
 * frequency, sets the analyser mode, takes two manual readings near the middle of the range to
 * estimate how fast phase changes, and picks a scan step of about 45° per point. The scan from
 * si.minscanfreq to the chosen frequency reports back through SerialProgressUpdate, which counts
 * phase sign changes in measurementdata, adds the last point's remainder and halves the total for
 * reflection modes.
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

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

public class ElectricalLengthCalculator extends JDialog implements ActionListener, SerialInterface.SerialProgressUpdater, Runnable
{
	SerialInterface si;
	Brain brain;
	GUI gui;
	JTextField measurefreqbox;
	JButton go;
	JProgressBar progress;
	JLabel measured;
	JComboBox parameter = null;
	Series measurementdata;
	/**
	 * Set by run() from the chosen parameter. Without a parameter box it stays true, so the result
	 * is always halved as a round trip.
	 */
	boolean isreflection = true;
	int state = 0;

	/**
	 * The two probe readings sit this far either side of the midpoint, so they are 0.4 MHz apart.
	 */
	final double testfreqstep = 0.2; //MHz
	/**
	 * Target phase change between scan points; a smaller value gives more points.
	 */
	final double phasestepaim = 45.0; //degrees
	double measurefreq;

	public ElectricalLengthCalculator(GUI gui, Brain brain, SerialInterface si)
	{
		super(gui.window, "Electrical Length", false);

		this.gui = gui;
		this.brain = brain;
		this.si = si;

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gb;
		setLayout(gb = new GridBagLayout());

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.insets = new Insets(4, 4, 4, 4);

		if(si.model == 3002)
		{
			JLabel lb = new JLabel("Parameter");
			c.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(lb, c);
			add(lb);

			parameter = new JComboBox(new String[] {"S11     (Reflection)", "S21     (Transmission)"});
			c.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(parameter, c);
			add(parameter);
		}

		JLabel lb = new JLabel("Frequency (MHz)");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		measurefreqbox = new JTextField("10.0", 8);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(measurefreqbox, c);
		add(measurefreqbox);

		go = new JButton("Go");
		go.setEnabled(gui.go.isEnabled());
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(go, c);
		add(go);
		go.addActionListener(this);

		progress = new JProgressBar();
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(progress, c);
		add(progress);

		lb = new JLabel("Electrical Length (\u00b0)");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		measured = new JLabel("0.00");
		measured.setEnabled(false);
		measured.setFont(new Font("Dialog", Font.BOLD, 18));
		measured.setHorizontalAlignment(JTextField.RIGHT);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(measured, c);
		add(measured);


		pack();
		setVisible(true);
	}

	/**
	 * Besides resetting the bar to 0 of 10, this enables the local bar and shows the main window's
	 * bar only while a measurement runs. Indeterminate mode is cleared when the controls come
	 * back.
	 */
	private void setControlsEnabled(boolean state)
	{
		progress.setValue(0);
		progress.setMaximum(10);
		gui.progress.setVisible(!state);
		progress.setEnabled(!state);
		if(state) progress.setIndeterminate(false);
		brain.setInputEnabled(state);
		go.setEnabled(state);
		measurefreqbox.setEnabled(state);
		measured.setEnabled(state);
		if(null != parameter) parameter.setEnabled(state);
	}

	private void fail(String msg)
	{
		JOptionPane.showMessageDialog(gui.window, msg, "Error", JOptionPane.ERROR_MESSAGE);
		setControlsEnabled(true);
	}

	/**
	 * The start call only disables the controls, and progress calls move the local bar. The final
	 * call, with index equal to length, reads length points from measurementdata.
	 */
	@Override
	public void SerialProgressUpdate(int index, int length)
	{
		if(index < 0)
		{
			setControlsEnabled(false);
		}
		else
		if(index < length)
		{
			progress.setValue(index);
		}
		else
		if(index == length)
		{
			si.closePort();
			setControlsEnabled(true);


			double elen = 0.0;
			double p0 = getP(measurementdata.get(0));

			// np starts true when the first phase lies within ±90°. Each later sample whose
			// negativity differs from np flips it and adds 180°. E.g. phases 10 then 5 start np as
			// true; 5 is not negative, so 180° is added and np becomes false.
			boolean np = 90.0 > p0 && p0 > -90.0;

			// count each change of phase sign as half a turn
			for(int i = 1 ; i < length ; i++)
			{
				double pi = getP(measurementdata.get(i));
				if(pi < 0.0 ^ np)
				{
					np = pi < 0.0;
					elen += 180.0;
				}
			}

			double pf = getP(measurementdata.get(length-1));

			// The last phase adds its remainder: 60° adds 120°, and -30° adds 30°.
			elen += pf >= 0.0 ? 180.0-pf : -pf;

			// A reflection crosses the path twice, so the count is halved.
			if(isreflection)
				elen /= 2.0;

			measured.setText(String.format("%.2f", elen));
			measured.setEnabled(true);
		}
	}

	@Override
	public void run()
	{
		measurefreq = Misc.parseD(measurefreqbox.getText());

		// The frequency must be at least twice si.minscanfreq so the probe midpoint below lies
		// inside the scan range.
		if(Double.isNaN(measurefreq) || 2.0 * si.minscanfreq > measurefreq || measurefreq > si.maxfreq)
		{
			fail(String.format("Frequency must be between %.1f and %.1f MHz", 2.0 * si.minscanfreq, si.maxfreq));
			return;
		}

		setControlsEnabled(false);

		if(!si.openPort())
		{
			fail("Could not connect to Analyser");
			return;
		}

		si.setSerialUpdateEnabled(false);

		if(parameter != null)
		{
			String modestring = (String)parameter.getSelectedItem();
			if(modestring.contains("S11"))
			{
				isreflection = true;
				si.writeCommandAndConfirm("Cmode\rS11\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if(modestring.contains("S21"))
			{
				isreflection = false;
				si.writeCommandAndConfirm("Cmode\rS21\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if(modestring.contains("S22"))
			{
				isreflection = true;
				si.writeCommandAndConfirm("Cmode\rS22\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if(modestring.contains("S12"))
			{
				isreflection = false;
				si.writeCommandAndConfirm("Cmode\rS12\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
		}

		// With 10 MHz and a minscanfreq of 0.1, the midpoint is 5.05 and the readings are taken at
		// 4.85 and 5.25 MHz.
		double testfreq = (measurefreq + si.minscanfreq) / 2.0;

		si.enableManual(true);
		progress.setIndeterminate(true);

		DataPoint parser = null;

		if(si.model == 3000)
			parser = new DataPoint.Impedance(0.0, Complex.z);
		if(si.model >= 3001)
			parser = new DataPoint.Reflection(0.0, Complex.z);

		si.setMode(parser);

		// make two measurements about this point, ultimately between the minimum scan freq and the specified measure freq
		DataPoint dp1 = si.singlefreq(testfreq + testfreqstep);
		DataPoint dp0 = si.singlefreq(testfreq - testfreqstep);

		si.enableManual(false);
		progress.setIndeterminate(false);

		// check that something came back from the analyser
		if(null == dp1 || null == dp0)
		{
			si.closePort();
			fail("Analyser did not respond to commands.");
			return;
		}


		// frequency and phase differences between the two test measurements
		double freqdiff = Math.abs(getF(dp0) - getF(dp1));

		double phasediff = getP(dp0) - getP(dp1);


		// wrap the phase difference into the range -180 to 180 degrees
		if(phasediff > 180.0) phasediff -= 360.0;
		if(phasediff < -180.0) phasediff += 360.0;

		// E.g. a raw difference of 350° wraps to -10° and is then taken as 10°.
		phasediff = Math.abs(phasediff);

		// calculate the step to match the aim phase step size and get minimum number of points in series

		double stepfreq = freqdiff * phasestepaim / phasediff;

		// E.g. readings 0.4 MHz apart with 10° of phase give a step of 0.4*45/10 = 1.8 MHz. From
		// 0.1 to 10 MHz that is (int)5.5+1 = 6 points. A phase difference of 0 makes the step
		// infinite and leaves 1 point.
		int samples = (int)((measurefreq - si.minscanfreq) / stepfreq) + 1;


		// A fresh, unnamed series for each run; it is not added to the main window's list.
		measurementdata = new Series("");

		si.startscan(si.minscanfreq, measurefreq, samples, parser, "N", false, measurementdata, this, false);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if(source == go)
			new Thread(this).start();
	}

	/**
	 * The arg() value is scaled by 180/π, and impedance is first normalised by brain.z0 and
	 * converted with Misc.ZtoG. Point types not matched here give NaN.
	 */
	private double getP(DataPoint dp)
	{
		double rv = Double.NaN;

		if(dp instanceof DataPoint.Reflection)
			rv = ((DataPoint.Reflection)dp).g.arg();

		if(dp instanceof DataPoint.Impedance)
			rv = Misc.ZtoG(((DataPoint.Impedance)dp).z.div(brain.z0)).arg();

		if(dp instanceof DataPoint.Transmission)
			rv = ((DataPoint.Transmission)dp).t.arg();

		rv *= 180.0 / Math.PI;

		return rv;
	}

	private double getF(DataPoint dp)
	{
		return dp.getElement(0);
	}
}
