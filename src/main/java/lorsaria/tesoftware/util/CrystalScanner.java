/*
 * Dialog that measures a quartz crystal on the analyser: the user enters a nominal frequency in
 * MHz, and Go starts a worker thread that reads impedance at single frequencies. The worker checks
 * for inductive phase at the centre and estimates C0 from a reading at 0.75 of that frequency. It
 * then steps down and up in shrinking steps to find where the phase turns negative, which gives
 * the series and parallel resonances. From these it derives the motional equivalent circuit, lists
 * it in the text area and copies that text to the clipboard. selectedfreq is written by
 * actionPerformed and read by run, and every failure path closes the port and resets the controls.
 */
package lorsaria.tesoftware.util;

import static java.lang.Math.PI;
import static java.lang.Math.pow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

@SuppressWarnings("serial")
public class CrystalScanner extends JDialog implements Runnable, ActionListener{
	SerialInterface si;
	Brain brain;
	GUI gui;
	JTextField crystalfreq;
	JButton go;
	JProgressBar progress;
	JTextArea outtext;
	
	/**
	 * Coarsest search step in MHz (1 kHz); each refinement pass divides it by ten down to about
	 * 1e-6 MHz.
	 */
	final double mainstep = 1e-3; //MHz
	
	double selectedfreq;

	/**
	 * Non-modal dialog owned by the main window; Go starts with the same enabled state as the main
	 * GUI's Go button.
	 */
	public CrystalScanner(GUI gui, Brain brain, SerialInterface si){
	    super(gui.window, "Crystal Scanner", false);
		this.gui = gui;
		this.brain = brain;
		this.si = si;
			
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gb;
		setLayout(gb = new GridBagLayout());
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.insets = new Insets(4, 4, 4, 4);
		JLabel lb = new JLabel("Frequency (MHz)");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);
		crystalfreq = new JTextField("0.0",8);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(crystalfreq, c);
		add(crystalfreq);
		go = new JButton("Go");
		go.setEnabled(gui.go.isEnabled());
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(go, c);
		add(go);
		go.addActionListener(this);
		// Only ever shown as indeterminate in run; the 0..10 range is not stepped.
		progress = new JProgressBar(0,10);
		progress.setEnabled(false);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(progress, c);
		add(progress);
		
		outtext = new JTextArea(9,20);
		outtext.setEnabled(true);
		outtext.setEditable(false);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(outtext, c);
		add(outtext);
		
		
		
	    pack();
	    setVisible(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent ae){
		// go pressed, need to do stuff
		selectedfreq = Misc.parseD(crystalfreq.getText());
		// NaN must be tested separately because NaN <= 0 is false.
		if(selectedfreq <= 0 || Double.isNaN(selectedfreq)){
			JOptionPane.showMessageDialog(gui.window, "Invalid crystal frequency", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Go is turned off first, so a second press cannot start a second scan.
		go.setEnabled(false);
		new Thread(this).start();
	}
	
	@Override
	public void run(){
		// make sure we are unpaused and in impedance or reflection mode
		if(!si.openPort()){
			go.setEnabled(true);
			JOptionPane.showMessageDialog(gui.window, "Could not connect to Analyser", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The analyser is switched to manual use before any single-frequency reads are made.
		si.setSerialUpdateEnabled(false);
		si.enableManual(true);
		DataPoint parser = null;
		// Model 3000 reports impedance, while 3001 and 3002 report reflection, which getZ
		// converts; any other model passes null to setMode.
		switch(si.model){
		case 3000:
			parser = new DataPoint.Impedance(0, Complex.z);
			break;
		case 3001:
			parser = new DataPoint.Reflection(0, Complex.z);
			break;
		case 3002:
			parser = new DataPoint.Reflection(0, Complex.z);
			break;
		default:
			parser = null;
		}
		si.setMode(parser);
		
		if(si.model == 3002){
			si.writeCommandAndConfirm("Cmode\rS11\r");
			si.writeCommandAndConfirm("Cquantity\r1\r");
		}
		go.setEnabled(false);
		progress.setEnabled(true);
		progress.setIndeterminate(true);
		Complex center_Z = handledGetImpd(selectedfreq);
		if(null == center_Z) return;
		// Between series and parallel resonance a crystal is inductive, so the centre frequency
		// must show positive phase for both searches to start inside that band.
		if(0 > center_Z.arg()){
			gracefulFail("Crystal impedance at center frequency\ndoes not have positive phase.");
			return;
		}
		Complex cap_meas_Z = handledGetImpd(selectedfreq * 0.75);
		if(null == cap_meas_Z) return;
		// Takes the reactance at 0.75·f as capacitive and solves X = -1/(ωC0), with MHz converted
		// to Hz; at f = 10 MHz and X = -212 Ω, C0 ≈ 1/(2π·7.5e6·212) ≈ 100 pF.
		double cap_parallel = -1 / (2 * PI * 1e6 * selectedfreq * 0.75 * cap_meas_Z.i);
		
		// find series resonance
		double series_res_freq, parallel_res_freq;
		double freq = selectedfreq;
		// Each pass steps down until the phase goes negative, then steps back up by one step, so
		// the next, ten times finer pass starts from the last positive-phase point; the search is
		// confined to 0.1 MHz below the centre.
		for(double step = mainstep; step >= 1e-6; step /= 10){
			for(; freq > selectedfreq-0.1; freq -= step){
				Complex z = handledGetImpd(freq);
				if(z == null) return;
				if(0 > z.arg()) break;
			}
			if(freq <= selectedfreq-0.1){
				gracefulFail("Crystal impedance does not change in\nlow frequency measurement.");
				return;
			}
			freq += step;
		}
		series_res_freq = freq;
		// find parallel resonance
		freq = selectedfreq;
		// Mirror of the series search, stepping upward within 0.1 MHz above the centre.
		for(double step = mainstep; step >= 1e-6; step /= 10){
			for(; freq < selectedfreq+0.1; freq += step){
				Complex z = handledGetImpd(freq);
				if(z == null) return;
				if(0 > z.arg()) break;
			}
			if(freq >= selectedfreq+0.1){
				gracefulFail("Crystal impedance does not change in\nhigh frequency measurement.");
				return;
			}
			freq -= step;
		}
		parallel_res_freq = freq;
		Complex series_res_Z = handledGetImpd(series_res_freq);
		if(null == series_res_Z) return;
		
		double res_series, ind_series, cap_series, q_factor, figure_merit, cap_ratio;
		// R1 is the resistance at the series resonance.
		res_series = series_res_Z.r;
		// Uses Fp ≈ Fs(1 + C1/2C0); with C0 = 5 pF, Fs = 10 MHz and Fp = 10.01 MHz, C1 =
		// 2·5e-12·0.001 = 10 fF.
		cap_series = 2 * cap_parallel * (parallel_res_freq / series_res_freq - 1);
		// From Fs = 1/(2π√(L1C1)); at 10 MHz with C1 = 10 fF, L1 = 1/(4π²·1e14·1e-14) ≈ 25.3 mH.
		ind_series = 1 / (4 * cap_series * pow(PI * series_res_freq * 1e6, 2));
		// Q = 1/(ωs·R1·C1) and M = 1/(ωs·R1·C0), both at the series frequency.
		q_factor = 1 / (res_series * cap_series * 2 * PI * series_res_freq *1e6);
		figure_merit = 1 / (res_series * cap_parallel * 2 * PI * series_res_freq * 1e6);
		cap_ratio = cap_parallel / cap_series;
		
		// build and show text
		outtext.setText("");
		String series_res_text, parallel_res_text;
		// Frequencies of 1 MHz and below are shown in kHz.
		series_res_text = series_res_freq > 1 ? String.format("%.6fMHz", series_res_freq) :
			String.format("%.6fkHz", series_res_freq * 1e3);
		parallel_res_text = parallel_res_freq > 1 ? String.format("%.6fMHz", parallel_res_freq) :
				String.format("%.6fkHz", parallel_res_freq * 1e3);
		outtext.append("Fs = "+series_res_text+"\n");
		outtext.append("Fp = "+parallel_res_text+"\n");
		outtext.append("C0 = "+engFormat(cap_parallel)+"F\n");
		outtext.append("R1 = "+engFormat(res_series)+"\u03A9\n");
		outtext.append("C1 = "+engFormat(cap_series)+"F\n");
		outtext.append("L1 = "+engFormat(ind_series)+"H\n");
		outtext.append(String.format("Q  = %.0f\n", q_factor));
		outtext.append(String.format("M  = %.0f\n", figure_merit));
		outtext.append(String.format("r  = %.3f", cap_ratio));
		
		// cleanup
		si.closePort();
		go.setEnabled(true);
		progress.setIndeterminate(false);
		progress.setEnabled(false);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
			new StringSelection(outtext.getText()), null);
	}
	/**
	 * A null reading calls badFail, which closes the port; callers then end run at once.
	 */
	private Complex handledGetImpd(double freq){
		DataPoint dp = si.singlefreq(freq);
		if(dp == null){
			badFail("could not get reply from unit");
			return null;
		}
		return this.getZ(dp);
	}
	private void setControlsEnabled(boolean state){
		go.setEnabled(state);
		crystalfreq.setEnabled(state);
		progress.setIndeterminate(!state);
		progress.setIndeterminate(!state);
	}
	/**
	 * Reports the problem in a modal dialog; gracefulFail writes the reason into the output area
	 * instead.
	 */
	private void badFail(String errortext){
		si.closePort();
		JOptionPane.showMessageDialog(gui.window, errortext, "Error", JOptionPane.ERROR_MESSAGE);
		go.setEnabled(true);
		progress.setIndeterminate(false);
		progress.setEnabled(false);
	}
	private void gracefulFail(String errortext){
		si.closePort();
		outtext.setText("");
		outtext.append("Crystal measurement failure.\n");
		outtext.append("Reason:\n");
		outtext.append(errortext);
		go.setEnabled(true);
		progress.setIndeterminate(false);
		progress.setEnabled(false);
	}
	/**
	 * Scales by the largest SI multiple that fits and prints three decimals plus the prefix;
	 * 2.5e-12 gives "2.500p", 4.7e4 gives "47.000k", and values between 1 and 1000 get a space as
	 * the prefix.
	 */
	private String engFormat(double d){
		// symbols and SI small multiples
		final char[] so = {' ', 'm', '\u03bc', 'n', 'p', 'f', 'a'};
		final double[] son= {1,  1e-3, 1e-6,  1e-9, 1e-12, 1e-15, 1e-18};
		// symbols and SI big multiples
		final char[] bo = {' ', 'k', 'M', 'G', 'T', 'P', 'E'};
		final double[] bon= {1, 1e3,  1e6, 1e9, 1e12, 1e15, 1e18};
		
		if(Double.isNaN(d)) return "NaN";
		double dmag = Math.abs(d);
		// super big
		if(dmag >= bon[bon.length-1] * 1e3){
			d /= bon[bon.length-1];
			return String.format("%.3f%c", d, bo[bo.length-1]);
		}
		// super small
		if(dmag < son[son.length-1]){
			d /= son[son.length-1];
			return String.format("%.3f%c", d, so[so.length-1]);
		}
		// big
		for(int i=bon.length-1; i>=0; i--){
			if(dmag >= bon[i]){
				d /= bon[i];
				return String.format("%.3f%c", d, bo[i]);
			}
		}
		// small
		for(int i=0; i<son.length; i++){
			if(dmag >= son[i]){
				d /= son[i];
				return String.format("%.3f%c", d, so[i]);
			}
		}
		return null;
	}
	/**
	 * Reflection is converted to impedance and scaled by brain.z0, and impedance is used directly;
	 * any other type yields zero, whose phase counts as non-negative.
	 */
	private Complex getZ(DataPoint dp){
		if(dp instanceof DataPoint.Reflection){
			return Misc.GtoZ(((DataPoint.Reflection)dp).g).mul(brain.z0);
		}
		if(dp instanceof DataPoint.Impedance)
			return ((DataPoint.Impedance)dp).z;
		return Complex.z;
	}
	
}
