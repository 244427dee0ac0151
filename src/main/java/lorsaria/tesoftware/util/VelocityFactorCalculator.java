/*
 * Dialog that measures a cable's velocity factor from its length and the frequency at which the
 * reflection phase of the open-ended cable first turns positive. actionPerformed checks the length
 * and starts run on a new thread. run opens the port, sets the analyser mode from its model, and
 * sweeps single frequencies in ever finer steps. It reports the percentage or "Failed" through
 * endScan, which closes the port and re-enables the controls.
 */
package lorsaria.tesoftware.util;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

public class VelocityFactorCalculator
  extends JDialog
  implements Runnable, ActionListener
{
  SerialInterface si;
  Brain brain;
  GUI gui;
  JTextField length;
  JButton go;
  JProgressBar progress;
  JLabel measured;
  final double lightspeed = 299792458.; // m/s
  /**
   * Set by actionPerformed before the worker thread starts, then read by run.
   */
  double len; //length of cable under test
  public VelocityFactorCalculator(GUI gui, Brain brain, SerialInterface si)
  {
    super(gui.window, "Velocity Factor", false);
    this.gui = gui;
    this.brain = brain;
    this.si = si;
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout gb;
    setLayout(gb = new GridBagLayout());
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.insets = new Insets(4,4,4,4);
    JLabel lb;
    lb = new JLabel("Open terminated cables only!");
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(lb,c);
    add(lb);
    lb = new JLabel("Length (m)");
    c.gridwidth = GridBagConstraints.RELATIVE;
    gb.setConstraints(lb,c);
    add(lb);
    length = new JTextField("1.2", 8);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(length,c);
    add(length);
    go = new JButton("Go");
    // Go starts enabled only if the main window's Go button is enabled at that moment.
    go.setEnabled(gui.go.isEnabled());
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(go,c);
    add(go);
    go.addActionListener(this);
    progress = new JProgressBar(0, 10);
    progress.setEnabled(false);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(progress,c);
    add(progress);
    lb = new JLabel("Measured Velocity Factor (%)");
    c.gridwidth = GridBagConstraints.RELATIVE;
    gb.setConstraints(lb,c);
    add(lb);
    measured = new JLabel("0.0");
    measured.setEnabled(false);
    measured.setFont(new Font("Dialog", Font.BOLD, 18));
    measured.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth = GridBagConstraints.REMAINDER;
    gb.setConstraints(measured,c);
    add(measured);
    pack();
    setVisible(true);
  }
  
  public void actionPerformed(ActionEvent e)
  {
    len = Misc.parseD(length.getText());
    // Lengths from 0 to 100 m inclusive are accepted. NaN fails every comparison, so it needs its
    // own test.
    if (Double.isNaN(len) || 0. > len || len > 100.)
    {
      JOptionPane.showMessageDialog(gui.window,
                                    "Length must be between 0 and 100 meters",
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The measurement runs off the event thread so the dialog stays responsive during the sweep.
    // Go is turned off first, so a second press cannot start a second measurement.
    go.setEnabled(false);
    new Thread(this).start();
  }
  
  public void run()
  {
    if ( ! si.openPort())
    {
      go.setEnabled(true);
      JOptionPane.showMessageDialog(gui.window,
                                    "Could not connect to Analyser",
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Serial updates are switched off and manual mode on before any single-frequency query is
    // made.
    si.setSerialUpdateEnabled(false);
    si.enableManual(true);
    go.setEnabled(false);
    measured.setEnabled(false);
    length.setEnabled(false);
    measured.setText("...");
    DataPoint parser = null;
    // The parser picked by model tells setMode which point type to expect: model 3000 reads
    // impedance, 3001 and 3002 read reflection, and any other model passes null.
    switch (si.model)
    {
      case 3000: parser = new DataPoint.Impedance(0,Complex.z); break;
      case 3001: parser = new DataPoint.Reflection(0,Complex.z); break;
      case 3002: parser = new DataPoint.Reflection(0,Complex.z); break;
      default: parser = null;
    }
    si.setMode(parser);
    if (si.model == 3002) // we need to make sure we are in S11 mode
    {
      si.writeCommandAndConfirm("Cmode\rS11\r");
      si.writeCommandAndConfirm("Cquantity\r1\r");
    }
    progress.setEnabled(true);
    progress.setIndeterminate(true);
    // The first pass covers si.minscanfreq up to si.maxfreq in steps of 1.
    double minfreq = si.minscanfreq;
    double maxfreq = si.maxfreq;
    double f = 0;
    // refine the frequency where the reflection phase turns positive, one decade of step at a time
    for (double stepfreq = 1; stepfreq > 0.0005; stepfreq *= 0.1)
    {
      // Steps through the window until the reflection phase first becomes positive; a null point
      // aborts the whole scan.
      for (f = minfreq; f < maxfreq; f += stepfreq)
      {
        DataPoint dp = si.singlefreq(f);
        if (dp == null)
        {
          endScan("Failed");
          return;
        }
        if (getG(dp).arg() > 0)
          break;
      }
      // If a pass reaches the end of its window without a positive phase, the first full-range
      // pass reports failure, while a refined pass ends refinement using the f it reached.
      if (f >= maxfreq)
      {
        if (maxfreq != si.maxfreq)
          break;
        else
        {
          endScan("Failed");
          return;
        }
      }
      // The next pass searches from the last step before f up to f, at a tenth of the step size.
      // For example, a hit at 41 with step 1 gives 40 to 41 in steps of 0.1. Steps of 1, 0.1, 0.01
      // and 0.001 make four passes.
      maxfreq = f;
      minfreq = f - stepfreq;
    }
    // vf = 4·len·f/c with f scaled by 1e6, which is the quarter-wave relation. For example, len
    // 1.2 and f 41 give about 0.6565, shown as 65.65.
    double vf = 4.E6 * len * f / lightspeed;
    endScan(String.format("%.2f", 100. * vf));
  }
  private void endScan(String msg)
  {
    // Every path after the port opens ends here, so the port is closed and the controls are
    // re-enabled whether the scan succeeded or not.
    si.closePort();
    measured.setText(msg);
    measured.setEnabled(true);
    progress.setEnabled(false);
    progress.setIndeterminate(false);
    go.setEnabled(true);
    length.setEnabled(true);
  }
  /**
   * Turns both point types into a reflection coefficient, so the phase test in run works for every
   * model: impedance is normalised by brain.z0 before Misc.ZtoG.
   */
  Complex getG(DataPoint dp)
  {
    if (dp instanceof DataPoint.Impedance)
      return Misc.ZtoG(((DataPoint.Impedance)dp).z.div(brain.z0));
    if (dp instanceof DataPoint.Reflection)
      return ((DataPoint.Reflection)dp).g;
    return Complex.z;
  }
}
