/*
 * Works out a cable's characteristic impedance in two measurements made through the serial
 * interface on a worker thread. First it scans the terminated cable for the frequency where the
 * reactance changes sign and stores that point's resistance in mz and its frequency in crossfreq.
 * Second it measures the terminating load at crossfreq and shows the square root of the product of
 * the two resistances. The load button is enabled only after the cable step succeeds, which
 * enforces this order.
 */
package lorsaria.tesoftware.util;

import java.awt.Dimension;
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
import javax.swing.SwingUtilities;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

public class CharacteristicImpdCalc extends JDialog implements Runnable, ActionListener{
    SerialInterface si; Brain brain; GUI gui;
    
    JButton measurecable, measureload;
    JProgressBar progress;
    JLabel measured;
    JTextField termination;
    
    public CharacteristicImpdCalc(GUI gui, Brain brain, SerialInterface si){
        super(gui.window, "Characteristic Impedance", false);
        this.gui = gui; this.brain = brain; this.si = si;
        // init layout
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gb;
        setLayout(gb = new GridBagLayout());
        //
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.insets = new Insets(4, 4, 4, 4);
        //
        measurecable = new JButton("Measure Terminated Cable");
        measurecable.setEnabled(gui.go.isEnabled());
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(measurecable, c);
        add(measurecable);
        measurecable.addActionListener(this);
        //
        measureload = new JButton("Measure Terminating Load");
        measureload.setEnabled(gui.go.isEnabled());
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(measureload, c);
        add(measureload);
        // This line overrides the setEnabled call above, so the load button always starts
        // disabled.
        measureload.setEnabled(false);
        measureload.addActionListener(this);
        //
        progress = new JProgressBar(0, 1); progress.setEnabled(false);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(progress, c);
        add(progress);
        progress.setEnabled(false);
        //
        JLabel lb = new JLabel("Measured Z0 (\u03A9)"); c.gridwidth = GridBagConstraints.RELATIVE;
        gb.setConstraints(lb, c);
        add(lb);
        //
        measured = new JLabel("0.0"); measured.setEnabled(false); measured.setFont(new Font("Dialog", Font.BOLD, 18));
        measured.setHorizontalAlignment(JLabel.RIGHT);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(measured, c);
        add(measured);
        //
        pack();
        // The width is fixed at 230 pixels and the packed height is kept.
        Dimension d = getSize(); d.width = 230; setPreferredSize(d); pack();
        setVisible(true);
    }
    
    /**
     * Set on the event thread and read by the worker to decide which of the two measurements to
     * run.
     */
    Object caller = null;
    
    public void actionPerformed(ActionEvent e) {
        caller = e.getSource();
        // Both buttons are turned off here, before the thread starts, so a second press cannot
        // start a second scan on the same port.
        measurecable.setEnabled(false); measureload.setEnabled(false);
        new Thread(this).start();
    }
    
    /**
     * Both values outlive the cable scan so that a later load press can reuse them.
     */
    double crossfreq = 0.0, mz = 0.0; // measured Z up to the cable
    
    public void run(){
        if(!si.openPort()){
            final boolean load = caller==measureload;
            SwingUtilities.invokeLater(() -> { measurecable.setEnabled(true); measureload.setEnabled(load); });
            JOptionPane.showMessageDialog(gui.window, "Could not connect to Analyser", "Error", JOptionPane.ERROR_MESSAGE); return;
        }
        displayBeginScan(); si.setSerialUpdateEnabled(false); si.enableManual(true);
        
        DataPoint parser = null;
        // Model 3000 returns impedance points, 3001 and 3002 return reflection points, and any
        // other model gets a null mode.
        switch(si.model){
            case 3000: parser = new DataPoint.Impedance(0.0, Complex.z); break;
            case 3001: parser = new DataPoint.Reflection(0.0, Complex.z); break;
            case 3002: parser = new DataPoint.Reflection(0.0, Complex.z); break;
            default: parser = null; break;
        }
        si.setMode(parser);
        // Model 3002 must also be set to S11 with quantity 1 before single-frequency reads.
        if(si.model==3002){
            si.writeCommandAndConfirm("Cmode\rS11\r"); si.writeCommandAndConfirm("Cquantity\r1\r");
        }
        
        if(caller==measurecable){
            double minfreq = si.minscanfreq, maxfreq = si.maxfreq, stepfreq = 1.0;
            double thresreac = 5.0; boolean passedthresreac = false; boolean isneg = false;
            for(double f = minfreq; f<maxfreq; f+=stepfreq){
                DataPoint dp = si.singlefreq(f);
                if(dp==null){ displayEndScan("failed", false); break; }
                Complex z = getZ(dp);
                // A sign change counts only after the reactance has once gone above 5 in
                // magnitude; isneg holds the sign seen at the most recent such point.
                if(passedthresreac && ((z.i>0 && isneg) || (z.i<0 && !isneg))){
                    // zero reactance between minfreq-stepfreq and f
                    if(stepfreq>0.002){
                        minfreq = f-stepfreq; maxfreq = f; stepfreq = stepfreq/10;
                        // f is set one step below the new minfreq so the loop's increment lands
                        // exactly on minfreq.
                        f = minfreq-stepfreq;
                    }else{
                        mz = z.r; crossfreq = f; displayEndScan("waiting", true); break;
                    }
                }else{
                    if(Math.abs(z.i)>thresreac){ passedthresreac = true; isneg = z.i<0; }
                    // On the last step with no crossing, the scan succeeds only during a
                    // refinement (step below 1); a first coarse pass with no crossing fails.
                    if(f>maxfreq-stepfreq){
                        if(stepfreq<1){
                            mz = z.r; crossfreq = f; displayEndScan("waiting", true); break;
                        }else{
                            displayEndScan("failed", false); break;
                        }
                    }
                }
            }
        }
        if(caller==measureload){
            DataPoint dp = null;
            // The load reading is tried up to five times at crossfreq.
            for(int i = 0; i<5; i++){
                if(null != (dp = si.singlefreq(crossfreq))){ break; }
            }
            // Because waiting is true, the load button stays enabled for a retry; displayEndScan
            // has already closed the port before this return.
            if(dp==null){ displayEndScan("failed", true); return; }
            double lz = getZ(dp).r;
            // For example, mz 25 and a load resistance of 100 give sqrt(2500), shown as "50.00".
            displayEndScan(String.format("%.2f", Math.sqrt(lz*mz)), true);
        }
        si.closePort();
    }
    
    private void displayBeginScan(){
        // Called on the worker thread, so the controls are changed on the event thread.
        SwingUtilities.invokeLater(() -> {
        measurecable.setEnabled(false);
        measureload.setEnabled(false); measured.setEnabled(true); measured.setText("scanning...");
        progress.setIndeterminate(true); progress.setEnabled(true);
        });
    }
    
    /**
     * Shows msg and re-enables the cable button. waiting decides whether the load button and a
     * full bar are left on. The port is also closed here.
     */
    private void displayEndScan(String msg, boolean waiting){
        SwingUtilities.invokeLater(() -> {
        measured.setText(msg);
        measured.setEnabled(true); measurecable.setEnabled(true); 
        measureload.setEnabled(waiting); progress.setIndeterminate(false); 
        progress.setEnabled(waiting); progress.setValue(waiting ? 1 : 0);
        });
        si.closePort();
    }
    
    /**
     * Reflection points are converted by Misc.GtoZ and multiplied by brain.z0, impedance points
     * are returned as they are, and anything else gives Complex.z.
     */
    Complex getZ(DataPoint dp){
        if(dp instanceof DataPoint.Reflection){
            return Misc.GtoZ(((DataPoint.Reflection)dp).g).mul(brain.z0);
        }
        if(dp instanceof DataPoint.Impedance){
            return ((DataPoint.Impedance)dp).z;
        }
        return Complex.z;
    }
}
