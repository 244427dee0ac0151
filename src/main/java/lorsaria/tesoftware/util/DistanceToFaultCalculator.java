/*
 * Measures the distance to a fault, or the length of a transmission path, by sweeping the analyser
 * in frequency and turning the sweep into an impulse response. Pressing Go runs run() on a new
 * thread. run() checks the inputs, stores the velocity factor in brain.vf, picks a frequency step
 * from the maximum distance and starts a scan with this dialog as its progress callback. When the
 * progress index reaches the length, SerialProgressUpdate windows the points, applies
 * FFT.transform, lists the time-domain series in the main window and shows the first strong
 * falling sample as a distance. The dtf field is shared: run() creates it empty for the scan, and
 * the final callback replaces it with the time-domain result.
 */
package lorsaria.tesoftware.util;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

public class DistanceToFaultCalculator extends JDialog implements ActionListener, SerialInterface.SerialProgressUpdater, Runnable
{
	SerialInterface si;
	Brain brain;
	GUI gui;
	JTextField maxdist, vfactor;
	JButton go;
	JProgressBar progress;
	JLabel disttype, measured;
	JSlider res;
	/**
	 * Stays null unless the model is 3002. When it is null, no mode command is sent and the
	 * distance is never doubled.
	 */
	JComboBox parameter = null;
	/**
	 * Holds the raw frequency points while a scan runs, then is replaced by the time-domain series
	 * built from them.
	 */
	Series dtf;
	final double lightspeed = 299792458.0; // m/s

	public DistanceToFaultCalculator(GUI gui, Brain brain, SerialInterface si)
	{
		super(gui.window, "Impulse Response", false);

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
			parameter.addActionListener(this);
		}

		JLabel lb = new JLabel("Maximum Distance (m)");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		maxdist = new JTextField("10", 8);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(maxdist, c);
		add(maxdist);

		lb = new JLabel("Velocity Factor (%)");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		vfactor = new JTextField(String.format("%.1f", 100.0 * brain.vf), 8);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(vfactor, c);
		add(vfactor);
		vfactor.addActionListener(this);

		lb = new JLabel("Resolution");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(lb, c);
		add(lb);

		// Each slider step doubles the FFT size. 0 uses the next power of two at or above the
		// point count, and 8 uses 256 times that.
		res = new JSlider(0, 0, 8, 4);
		Hashtable reslabels = new Hashtable();
		reslabels.put(res.getMinimum(), new JLabel("min"));
		reslabels.put(res.getMaximum(), new JLabel("max"));
		res.setLabelTable(reslabels);
		res.setPaintLabels(true);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(res, c);
		add(res);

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

		disttype = new JLabel("Distance to Fault (m)");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(disttype, c);
		add(disttype);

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
	 * A negative index marks the start of a scan and sizes both progress bars, an index below
	 * length advances them, and an index equal to length processes the finished data.
	 */
	@Override
	public void SerialProgressUpdate(int index, int length)
	{
		if(index < 0)
		{
			setControlsEnabled(false);

			progress.setMaximum(length);

			gui.progress.setMaximum(length);
		}
		else
		if(index < length)
		{
			progress.setValue(index);

			gui.progress.setValue(index);
		}
		else
		if(index == length)
		{
			si.closePort();

			System.err.println("finished DTF scan");

			// The scan was requested from minfreq, so the first point's frequency also serves as
			// the bin spacing used below to turn FFT bins into times.
			double minfreq = getF(dtf.get(0));

			// calculate next highest power of two (discarding actual increment)
			int size;
			// E.g. 20 points give 32, and with the slider at 4 the shift below makes 512.
			for(size = 1 ; size < dtf.size() ; size *= 2);

			// increase size by a power of two specified by resolution
			size <<= res.getValue();

			System.err.println("using FFT size " + size);

			// complex data for FFT
			Complex[] fftdata = new Complex[size];

			// zero the DC and midpoint entries
			fftdata[size/2] = fftdata[0] = Complex.z;

			// set the first DC point to the first measured point
			// (possibly negated to simulate the response for negative frequencies)
			Complex g0;
			// Only the magnitude of the first point is kept, with its sign taken from the point's
			// real part.
			fftdata[0] = new Complex((g0 = getG(dtf.get(0))).r > 0.0 ? g0.mag() : -g0.mag());

			// Create a window for the data
			double[] window = FFT.hannpoisson(2*dtf.size(), 2);
			// The window is twice the point count long, so 20 points give 40 entries with the peak
			// of 1 at index 20. Only entries 20 to 39 are applied, so the taper falls off with
			// frequency. The sum of all 40 entries normalises the amplitudes later.
			double windowarea = 0.0;
			for (int i = 0; i < window.length; ++i)
				windowarea += window[i];

			// fill complex array with measurement data
			for(int i = 1 ; i < size/2 ; i++)
			{
				// zero in the upper mirror image midpoint
				fftdata[size-i] = fftdata[i] = Complex.z;
				// Bins past the measured points stay zero, which zero-pads the spectrum. Bin i
				// holds point i-1, so bin 1 and the DC bin both come from the first point.
				if (i <= dtf.size())
				{
					double w = window[i-1+dtf.size()];
					// simulate sample for -ve frequencies
					Complex g = getG(dtf.get(i-1)).mul(w);
					fftdata[i] = g;
					// The conjugate in the mirrored bin gives a Hermitian spectrum, which is why
					// only the real part of the transform is read afterwards.
					fftdata[size-i] = g.conj();
				}				
			}

			// size is always a nonzero power of two here, so the size check inside FFT.transform
			// does not throw.
			try
			{
				FFT.transform(fftdata);
			}
			catch (Exception ex)
			{
				Logger.getLogger(DistanceToFaultCalculator.class.getName()).log(Level.SEVERE, null, ex);
			}

			// create new series for DTF data
			dtf = new Series(dtf.name);

			// keep track of the mean squared amplitude
			double sumsq = 0.0;

			// TD resamples are the inverse of those measured in FD
			// the frequency scans correspond to the half of the TD response, which is twice as long
			// MHz to ns gives a factor of 1000
			for(int i = 0 ; i < size/2 ; i++)
			{
				// Times are in ns. With size 512 and a step of 4.947 MHz, bins lie
				// 1000/(512*4.947) = 0.395 ns apart, and the last bin sits near 500/4.947 = 101 ns
				// whatever the size.
				double t = 1000*i/(size*minfreq);
				// Dividing by the window sum keeps the amplitude from scaling with the window.
				double g = fftdata[i].r / windowarea;
				dtf.add(new DataPoint.TDR(t, g));
				sumsq += g*g;
			}


			// Reset before the search, so when no sample qualifies the display stays disabled at
			// 0.000.
			measured.setEnabled(false);
			measured.setText("0.000");

			// averaging is multiplied by two since the mirror image is ignored later
			double avgsq = 2.0 * sumsq / size;

			// check each measured point to see if it is a sample on the sloping front of a pulse less than some fraction of average
			// testing for a peak is not enough as it might be in the reflected section (the curved part equivalent to the tail of the pulse)
			for(int i = 0 ; i < size/2 ; i++)
			{
				double g = ((DataPoint.TDR)dtf.get(i)).g;

				// A sample qualifies only when its power reaches the mean and exceeds the next
				// sample's power, meaning it lies where the pulse is falling. The first such
				// sample wins.
				if(g*g < avgsq || i == size/2 - 1)
					continue;

				double w = ((DataPoint.TDR)dtf.get(i+1)).g;

				if(g*g > w*w)
				{
					// The distance is vf*c*t/2 with t in ns. At vf 0.66, a time of 101.07 ns gives
					// 0.66*299792458*5e-10*101.07 ≈ 10.0 m, which is the maximum distance that set
					// this step.
					double t = ((DataPoint.TDR)dtf.get(i)).t;

					// halve the round trip time and convert ns to s
					double d = brain.vf * lightspeed * 5.0e-10 * t;

					// A transmission path is travelled one way, so the halving for the round trip
					// is undone.
					if(parameter != null && ((String)parameter.getSelectedItem()).contains("Transmission"))
						d *= 2.0;

					measured.setEnabled(true);
					measured.setText(String.format("%.3f", d));
					break;
				}
			}

			gui.seriesbox.addItem(dtf);

			setControlsEnabled(true);
		}
	}

	/**
	 * Runs on the thread started by Go. Controls are disabled first, so every failure path below
	 * relies on fail() to re-enable them. Results arrive later through SerialProgressUpdate.
	 */
	@Override
	public void run()
	{
		double md = Misc.parseD(maxdist.getText());
		double vf = Misc.parseD(vfactor.getText());

		setControlsEnabled(false);

		if(Double.isNaN(vf) || 0.0 > vf || vf > 100.0)
		{
			fail("Velocity Factor must be between 0 and 100 %");
			return;
		}

		vf /= 100.0;

		// The factor is stored before the distance is checked, so a valid factor is kept even when
		// the distance is rejected.
		brain.vf = vf;

		if(Double.isNaN(md) || 10.0 > md)
		{
			fail("Maximum Distance must be above 10 m");
			return;
		}


		// calculate minimum frequency step (MHz) that gives a big enough TD step for this maximum distance
		double minfreq = 2.5e-7 * vf * lightspeed / md;

		// E.g. vf 0.66 and 10 m give 2.5e-7*0.66*299792458/10 ≈ 4.947 MHz. Longer distances need
		// smaller steps, and below si.minfreq the step is refused. mmd is the same formula solved
		// for distance at that limit.
		if(minfreq < si.minfreq)
		{
			double mmd = 0.25 * vf * lightspeed / (1000000.0 * si.minfreq);

			fail(String.format("Maximum Distance must be below %.2f m for a Veloicty Factor of %.2f %%", mmd, vf * 100.0));
			return;
		}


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
				si.writeCommandAndConfirm("Cmode\rS11\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if(modestring.contains("S21"))
			{
				si.writeCommandAndConfirm("Cmode\rS21\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if(modestring.contains("S22"))
			{
				si.writeCommandAndConfirm("Cmode\rS22\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
			if(modestring.contains("S12"))
			{
				si.writeCommandAndConfirm("Cmode\rS12\r");
				si.writeCommandAndConfirm("Cquantity\r1\r");
			}
		}


		double maxfreq = si.maxfreq;
		// E.g. a maxfreq of 100 with a step of 4.947 gives 20 samples and a corrected maxfreq of
		// 98.94, so the points fall on whole multiples of the step.
		int samples = (int)(maxfreq / minfreq);

		// these values might have been truncated by above conversion, correct them
		maxfreq = minfreq * samples;

		// Named from the count of series already listed, e.g. impulse3 when two exist.
		dtf = new Series("impulse" + (1 + gui.seriesbox.getItemCount()));

		DataPoint parser = null;

		// Model 3000 reports impedance and later models report reflection; getG turns either into
		// a reflection coefficient.
		if(si.model == 3000)
			parser = new DataPoint.Impedance(0.0, Complex.z);
		if(si.model >= 3001)
			parser = new DataPoint.Reflection(0.0, Complex.z);

		si.startscan(minfreq, maxfreq, samples, parser, "N", false, dtf, this, false);
	}

	/**
	 * Pressing Enter in the velocity box stores the value at once and restores the old text if the
	 * value is bad. Go runs run() on a new thread. Choosing a transmission parameter relabels the
	 * result as a length.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == vfactor)
		{
			double vf = Misc.parseD(vfactor.getText());

			if(Double.isNaN(vf) || vf < 0.0 || vf > 100.0)
			{
				fail("Velocity Factor must be between 0 and 100 %");
				vfactor.setText(String.format("%.1f", brain.vf * 100.0));
				return;
			}

			brain.vf = vf / 100.0;
		}

		if(e.getSource() == go)
			new Thread(this).start();

		if(e.getSource() == parameter)
		{
			String s = (String)parameter.getSelectedItem();
			disttype.setText(s.contains("Transmission") ? "Length (m)" : "Distance to Fault (m)");
		}
	}

	/**
	 * Re-enabling here undoes the disable done at the start of run().
	 */
	private void fail(String msg)
	{
		JOptionPane.showMessageDialog(gui.window, msg, "Error", JOptionPane.ERROR_MESSAGE);
		setControlsEnabled(true);
	}

	/**
	 * Both progress bars reset to 0 of 10, and the main window's bar is shown only while the
	 * controls are disabled.
	 */
	private void setControlsEnabled(boolean state)
	{
		progress.setValue(0);
		progress.setMaximum(10);
		gui.progress.setValue(0);
		gui.progress.setMaximum(10);
		gui.progress.setVisible(!state);
		brain.setInputEnabled(state);
		go.setEnabled(state);
		maxdist.setEnabled(state);
		vfactor.setEnabled(state);
		res.setEnabled(state);
		if(null != parameter) parameter.setEnabled(state);
	}

	/**
	 * Impedance is normalised by brain.z0 before Misc.ZtoG. Point types not matched here give
	 * zero.
	 */
	private Complex getG(DataPoint dp)
	{
		if(dp instanceof DataPoint.Reflection)
			return ((DataPoint.Reflection)dp).g;

		if(dp instanceof DataPoint.Impedance)
			return Misc.ZtoG(((DataPoint.Impedance)dp).z.div(brain.z0));

		if(dp instanceof DataPoint.Transmission)
			return ((DataPoint.Transmission)dp).t;

		return Complex.z;
	}

	/**
	 * Element 0 of a point is taken as its frequency.
	 */
	private double getF(DataPoint dp)
	{
		return dp.getElement(0);
	}

}
