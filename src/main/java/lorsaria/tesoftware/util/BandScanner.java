/*
 * Shows a small dialog that runs an interference scan over a frequency range the user gives in
 * MHz. Pressing Go checks the range against the unit's limits and opens the port. It then fits the
 * range to a step of at least 0.005, adds a new series to the GUI's series list and hands the scan
 * to the serial interface. The serial interface reports progress through SerialProgressUpdate,
 * which forwards it to the controller and keeps input disabled while a scan runs.
 */
package lorsaria.tesoftware.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

public class BandScanner extends JDialog implements ActionListener, SerialInterface.SerialProgressUpdater
{
    SerialInterface si;
    Brain brain;
    GUI gui;
    JTextField minfreq,maxfreq;
    JButton go;
    Series spec;
    JSlider gain;
    boolean haswarned = false;
    double gains[] = new double[]{1, 3.35, 7.77, 12.39, 32.17, 107.4, 248.95};
    
    public BandScanner(GUI gui, Brain brain, SerialInterface si)
    {
        super(gui.window, "RF Interference", false);
        this.gui = gui;
        this.brain = brain;
        this.si = si;
        
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gb = new GridBagLayout();
        this.setLayout(gb);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1f;
        c.insets = new Insets(4, 4, 4, 4);
        
        JLabel lb = new JLabel("Start (MHz)");
        c.gridwidth = GridBagConstraints.RELATIVE;
        gb.setConstraints(lb, c);
        this.add(lb);
        this.minfreq = new JTextField("0.3",8);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(this.minfreq, c);
        this.add(this.minfreq);

        lb = new JLabel("Stop (MHz)");
        c.gridwidth = GridBagConstraints.RELATIVE;
        gb.setConstraints(lb, c);
        this.add(lb);
        this.maxfreq = new JTextField("300.0",8);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(this.maxfreq, c);
        this.add(this.maxfreq);
        
        this.go = new JButton("Go");
        // Go can only be used when the main GUI's own Go button is enabled and the model number is
        // at least 3000.
        this.go.setEnabled(this.gui.go.isEnabled() && this.si.model >= 3000);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(this.go, c);
        this.add(this.go);
        
        
        this.go.addActionListener(this);
        
        this.pack();
        this.setVisible(true);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        double minf = Misc.parseD(this.minfreq.getText());
        // Start must parse and lie within the unit's limits; stop must parse, be no lower than
        // start and not exceed the unit's maximum.
        if (Double.isNaN(minf) || minf < this.si.minfreq || minf > this.si.maxfreq)
        {
            JOptionPane.showMessageDialog(this.gui.window, "minimum frequency must be between 0.3 and 300 MHz", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        double maxf = Misc.parseD(this.maxfreq.getText());
        if (Double.isNaN(maxf) || maxf < minf || maxf > this.si.maxfreq)
        {
            JOptionPane.showMessageDialog(this.gui.window, "maximum frequency must be between minimum frequency and 300 MHz", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if (! this.si.openPort())
        {
            JOptionPane.showMessageDialog(this.gui.window, "Could not connect to Analyser", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Turns on progress callbacks, which arrive through SerialProgressUpdate.
        this.si.setSerialUpdateEnabled(true);
        
        // Aims for 1000 points. Start and step are then rounded with Misc.stepCeil on a 0.005 MHz
        // grid, and the point count is recomputed with floor. Stop is then moved to start plus a
        // whole number of steps.
        int snum = 1000;
        double minstep = 0.005;
        
        minf = Misc.stepCeil(minf, minstep);
        double step = (maxf-minf)/snum;
        step = Misc.stepCeil(step, minstep);
        snum = (int) Math.floor((maxf - minf)/step);
        maxf = minf + snum * step;
        
        
        // The name counts the existing series, so with three entries already listed the new one is
        // "interference4". It is selected so the scan appears as it fills.
        spec = new Series("interference" + (1+this.gui.seriesbox.getItemCount()));
        this.brain.setDisplay(DataPoint.Spectrum.class);
        this.gui.seriesbox.addItem(spec);
        this.gui.seriesbox.setSelectedItem(spec);
                
        // Results are written into spec, and this dialog receives the progress callbacks.
        this.si.startscan(minf, maxf, snum, new DataPoint.Spectrum(0,0), "B\n", false, spec, this, false);
    }
    
    @Override
    public void SerialProgressUpdate(int index, int length)
    {
        // Progress goes to the controller first. A negative index disables input and clears the
        // warning flag. Index 0 switches the display to the spectrum, and an index equal to length
        // re-enables input.
        this.brain.SerialProgressUpdate(index,length);
        if (index < 0)
        {
            this.setInputEnabled(false);
            this.haswarned = false;
        }
        if (index==0) this.brain.setDisplay(DataPoint.Spectrum.class);
        if (index==length) this.setInputEnabled(true);
    }
    
    /**
     * Switches the frequency fields and the Go button together.
     */
    void setInputEnabled(boolean b)
    {
        this.minfreq.setEnabled(b);
        this.maxfreq.setEnabled(b);
        this.go.setEnabled(b);
    }
}
