/*
 * Shows a non-modal dialog that reads the analyser's stored settings over the serial interface and
 * writes them back. Nine settings are kept in parallel arrays that share one index: a label, a
 * read command, a write command, an editing box, and a slider or blank label beside it. Read and
 * write each open the port and send the version command. They then step through the settings,
 * sending one command each and converting between the unit's reply text and the control text. They
 * finish by closing the port and re-enabling the controls. Two listen flags stop values set by
 * code from echoing between boxes and sliders.
 */
package lorsaria.tesoftware.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

/**
 * Acts as the ActionListener for its own buttons, combo boxes and text fields, and as the
 * ChangeListener for its sliders; handle() registers each control.
 */
public class AnalyserConfigurator extends JDialog implements ActionListener, ChangeListener
{
    SerialInterface si;
    Brain brain;
    GUI gui;
    
    JComboBox cb_caltype, cb_calkit, cb_mode, cb_format, cb_baud;
    JTextField tf_calstart, tf_calstop, tf_power, tf_averaging, tf_z0;
    JSlider sl_calstart, sl_calstop, sl_power, sl_averaging, sl_z0;
    JButton bt_read, bt_write;
    JProgressBar progress;
    
    String labels[];
    String read_commands[];
    String write_commands[];
    
    /**
     * Where a setting has no slider, slide_controls holds a blank JLabel so both arrays keep the
     * same length; the label in slot 0 later shows the version reply.
     */
    JComponent box_controls[];
    JComponent slide_controls[];
    /**
     * Set from box_controls.length; it bounds every per-setting loop and is the progress bar
     * maximum.
     */
    int control_count = 0;
    
    /**
     * While these are false, stateChanged ignores slider events and actionPerformed skips copying
     * text into sliders.
     */
    boolean listen_to_sliders = true;
    boolean listen_to_boxes  = true;
    
    /**
     * Decides whether finishBad re-enables the setting controls: after a failed write they come
     * back, after a failed read they stay disabled.
     */
    boolean was_writing = false;
    int progress_index = 0;
    
    public AnalyserConfigurator(GUI gui, Brain brain, SerialInterface si)
    {
        super(gui.window, "Analyser Configuration", false);
        // Listening stays off while controls are built and added, and is turned back on once the
        // layout is done.
        this.listen_to_boxes = false;
        this.listen_to_sliders = false;
        this.gui = gui;
        this.brain = brain;
        this.si = si;
        
        this.read_commands = new String[]{"J","H","K","L","O","A","I","I","Z"};
        this.write_commands = new String[]{"Ccaltype","Ccalkit","Ccalstart","Ccalstop","Coutput","Caveraging","Cmode","Cformat","Czo"};
        this.labels = new String[]{"Calibration Type","Calibration Kit","Calibration Start (MHz)","Calibration Stop (MHz)","RF Output Power (%)","Averaging","Mode","Format","Z0 (\u03A9)"};
        // The initial caltype choices follow si.model at 3002 or above; readSettings later
        // replaces them by testing for exactly 3002.
        this.box_controls = new JComponent[]{
                    this.cb_caltype = new JComboBox(si.model >= 3002 ?
                            new String[]{"OFF","1PORT","THRU","SOLT"} :
                            new String[]{"STANDARD", "CUSTOM"} ),
                    this.cb_calkit = new JComboBox(new String[]{"N-m","N-f","SMD","PROBE","N/A"}),
                    this.tf_calstart = new JTextField(Formatter.formatMinimumZeros(si.minfreq),8),
                    this.tf_calstop = new JTextField(Formatter.formatMinimumZeros(si.maxfreq),8),
                    this.tf_power = new JTextField("50"),
                    this.tf_averaging = new JTextField("64"),
                    this.cb_mode = new JComboBox(new String[]{"S11","S21"}),
                    this.cb_format = new JComboBox(new String[]{"polar Z","rect. Z", "polar S","rect. S","polar Y","rect. Y","VSWR","Q-factor"}),
                    this.tf_z0 = new JTextField("50")};
        // PreciseJSlider arguments are start, stop, label spacing, step, initial value and integer
        // rounding. Power runs 0 to 100 with step 1 and starts at 50; averaging runs 1 to 1000 and
        // starts at 64; Z0 runs 10 to 1000 with no snapping.
        this.slide_controls = new JComponent[]{
                    new JLabel(),
                    new JLabel(),
                    this.sl_calstart = new PreciseJSlider(si.minfreq, si.maxfreq, 50, 0, si.minfreq, false),
                    this.sl_calstop = new PreciseJSlider(si.minfreq, si.maxfreq, 50, 0, si.minfreq, false),
                    this.sl_power = new PreciseJSlider(0,100,25,1,0.5e2,true),
                    this.sl_averaging = new PreciseJSlider(1,1000,250,1,64,true),
                    new JLabel(),
                    new JLabel(),
                    this.sl_z0 = new PreciseJSlider(0.1e2,1e3,250,0,0.5e2,false)};
        this.control_count = this.box_controls.length;
        
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout gb = new GridBagLayout();
        this.setLayout(gb);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1f;
        c.insets = new Insets(4, 4, 4, 4);
        
        this.bt_read = new JButton("Read Settings");
        // RELATIVE and then REMAINDER put the two buttons side by side on the first row; the
        // progress bar then takes the whole next row.
        c.gridwidth = GridBagConstraints.RELATIVE;
        gb.setConstraints(this.bt_read, c);
        this.add(this.bt_read);
        this.handle(this.bt_read);
        
        this.bt_write = new JButton("Write Settings");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(this.bt_write, c);
        this.add(this.bt_write);
        this.handle(this.bt_write);
        
        // Its maximum is the setting count, so setValue(i) in the loops shows how many settings
        // have been handled.
        this.progress = new JProgressBar(0, this.control_count);
        this.progress.setEnabled(false);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(this.progress, c);
        this.add(this.progress);
        
        c.gridwidth = 1;
        JLabel lb;
        // Each setting gets one row: the label in column 0, the box in column 1 and the slider or
        // blank label in column 2.
        for (int i=0;i<this.control_count;i++)
        {
            lb = new JLabel(this.labels[i]);
            c.gridx = 0;
            gb.setConstraints(lb, c);
            this.add(lb);
            
            c.gridx = 1;
            gb.setConstraints(this.box_controls[i], c);
            this.add(this.box_controls[i]); 
            this.box_controls[i].setEnabled(false); // controls will be enabled if unit responds
            this.handle(this.box_controls[i]);

            c.gridx = 2;
            gb.setConstraints(this.slide_controls[i], c);
            this.slide_controls[i].setEnabled(false); // controls will be enabled if unit responds
            this.add(this.slide_controls[i]);
            this.handle(this.slide_controls[i]);
            
            if (this.box_controls[i] instanceof JTextField) ((JTextField)this.box_controls[i]).setHorizontalAlignment(JTextField.RIGHT);
        }
        
        this.listen_to_boxes = true;
        this.listen_to_sliders = true;
        
        this.pack();
        this.setVisible(true);
        // Uses the packed size as the minimum, so the dialog cannot be shrunk below its laid-out
        // size.
        this.setMinimumSize(this.getSize());
    }
    
    /**
     * Handles both buttons, text field edits and caltype changes in one method; the checks are
     * separate ifs, so the branches do not exclude one another.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object o = e.getSource();
        
        if (o==this.bt_read)
        {
            // Cleared so that a failed read leaves the setting controls disabled in finishBad.
            this.was_writing = false;
            this.bt_read.setEnabled(false);
            this.bt_write.setEnabled(false);
            // readSettings disables the controls itself and restores them through finishGood or
            // finishBad.
            new Thread(new Runnable() { public void run() { readSettings(); } } ).start();
        }
        
        if (o==this.bt_write)
        {
            this.was_writing = true;
            this.bt_read.setEnabled(false);
            this.bt_write.setEnabled(false);
            new Thread(new Runnable() { public void run() { writeSettings(); } } ).start();
        }
        
        if (this.listen_to_boxes)
        {
            for (int i=0;i<this.control_count;i++)
            {
                // Pressing Enter in a text field that has a slider copies the parsed number into
                // the slider. Text that parses to NaN is replaced by the slider's current value;
                // for example, "abc" typed into Averaging reverts to 64 if the slider is
                // untouched.
                if (o==this.box_controls[i] && o instanceof JTextField && this.slide_controls[i] instanceof PreciseJSlider)
                {
                    double value = Misc.parseD(((JTextField)o).getText());
                    if (! Double.isNaN(value))
                    {
                        ((PreciseJSlider)this.slide_controls[i]).setPreciseValue(value);
                    }
                    else
                    {
                        ((JTextField)o).setText(Formatter.formatMinimumZeros(((PreciseJSlider)this.slide_controls[i]).getPreciseValue()));
                    }
                }
            }
        }
        
        // Changing the calibration type rebuilds the kit list for that type. The old kit stays
        // selected if it is still offered, otherwise the first entry is chosen. Then only the
        // fields that type uses are enabled.
        if (o == this.cb_caltype)
        {
            Object sel = this.cb_caltype.getSelectedItem();
            if (null==sel) return;
            if (!(sel instanceof String)) return;
            String caltype = (String)sel;
            // Read before removeAllItems, which clears the current selection.
            String kit = (String)this.cb_calkit.getSelectedItem();
            this.cb_calkit.removeAllItems();
            // OFF, THRU and STANDARD offer only N/A; 1PORT and CUSTOM offer four kits; SOLT offers
            // two. So switching from 1PORT with SMD to SOLT falls back to N-m.
            if (caltype.equals("OFF") || caltype.equals("THRU") || caltype.equals("STANDARD"))
            {
                this.cb_calkit.addItem("N/A");
            }
            if (caltype.equals("1PORT") || caltype.equals("CUSTOM"))
            {
                this.cb_calkit.addItem("N-m");
                this.cb_calkit.addItem("N-f");
                this.cb_calkit.addItem("SMD");
                this.cb_calkit.addItem("PROBE");
            }
            if (caltype.equals("SOLT"))
            {
                this.cb_calkit.addItem("N-m");
                this.cb_calkit.addItem("N-f");
            }
            boolean has_old = false;
            for (int i=0;i<this.cb_calkit.getItemCount();i++)
            {
                if (kit.equals(this.cb_calkit.getItemAt(i)))
                {
                    this.cb_calkit.setSelectedIndex(i);
                    has_old = true;
                }
            }
            if (! has_old) this.cb_calkit.setSelectedIndex(0);
            // STANDARD and OFF use no calibration range, and THRU also uses no kit; writeSettings
            // and enableControls apply the same two tests.
            boolean is_cal_std_off = ("STANDARD".equals(this.cb_caltype.getSelectedItem()) || "OFF".equals(this.cb_caltype.getSelectedItem()));
            boolean is_cal_std_off_thru = ("THRU".equals(this.cb_caltype.getSelectedItem()) || "STANDARD".equals(this.cb_caltype.getSelectedItem()) || "OFF".equals(this.cb_caltype.getSelectedItem()));
            this.cb_calkit.setEnabled(! (is_cal_std_off_thru));
            this.tf_calstart.setEnabled(! (is_cal_std_off));
            this.tf_calstop.setEnabled(! (is_cal_std_off));
            this.sl_calstart.setEnabled(! (is_cal_std_off));
            this.sl_calstop.setEnabled(! (is_cal_std_off));
        }
    }
    
    /**
     * Turns a unit reply, already cut after its '=', into the text a control shows; replies for
     * other controls pass through unchanged.
     */
    private String settingToControlValue(String setting, JComponent control)
    {
        if (control instanceof JTextField)
        {
            // Power replies may carry a trailing percent sign, so "50%" becomes "50".
            if (control == this.tf_power && setting.endsWith("%"))
            {
                return setting.substring(0,setting.length()-1);
            }
            if (control == this.tf_calstop || control == this.tf_calstart)
            {
                // The unit gives frequencies in Hz and the fields show MHz, so "300000" becomes
                // 0.3 after scaling by 1e-6.
                return Formatter.formatMinimumZeros(Misc.parseD(setting) * 1e-6);
            }
        }
        if (control == this.cb_format)
        {
            // Format replies are matched by substring. Anything containing VSWR gives "VSWR" and
            // exactly "Q" gives "Q-factor". Otherwise POL picks polar or rect., and the first of "
            // S", " Y" or " Z" found is appended, so "POLAR Z" gives "polar Z".
            if (setting.contains("VSWR")) return "VSWR";
            if (setting.equals("Q")) return "Q-factor";
            String rv = setting.contains("POL") ? "polar" : "rect.";
            String params[] = new String[]{" S"," Y"," Z"};
            for (int i=0;i<params.length;i++)
            {
                if (setting.contains(params[i])) return rv + params[i];
            }
            return rv;
        }
        if (control == this.cb_mode)
        {
            if (setting.contains("S21")) return "S21";
            return "S11";
        }
        return setting;

    }
    
    private void readSettings()
    {
        String value, version;
        
        // The threshold sits just under 11.1 so that a version held as slightly less than 11.1 in
        // floating point still counts as 11.1.
        if (this.si.version < 11.099999999)
        {
            JOptionPane.showMessageDialog(this.gui.window,
                "This utility may not work properly with firmware versions under 11.1",
                "Old Firmware", JOptionPane.INFORMATION_MESSAGE);
        }
        
        this.disableControls();
        
        // From here on, every exit goes through finishBad or finishGood, and both close the port.
        if (! this.si.openPort())
        {
            this.finishBad("Could not contact unit");
            return;
        }
        
        // The caltype list is reset before any values are read, so the reply can be selected from
        // the list that matches the model.
        if (this.si.model==3002)
        {
            this.cb_caltype.setModel(new DefaultComboBoxModel(new String[]{"OFF","1PORT","THRU","SOLT"}));
        }
        else
        {
            this.cb_caltype.setModel(new DefaultComboBoxModel(new String[]{"STANDARD", "CUSTOM"}));
        }
        
        // The version reply serves as a link check and is shown in the blank label beside the
        // caltype box.
        version = si.writeCommandAndConfirm("V");
        if (null == version)
        {
            finishBad("Unit Could not be contacted");
            return;
        }
        ((JLabel)this.slide_controls[0]).setText(version);
        
        this.listen_to_boxes = false;
        this.listen_to_sliders = false;
        for (int i=0;i<this.control_count;i++)
        {
            // Painting with getGraphics redraws the bar during the loop instead of waiting for a
            // later repaint.
            this.progress.setValue(i);
            this.progress.paint(this.progress.getGraphics());
            // Averaging, Z0 and power are only read back on firmware older than 11.1
            if (!(this.si.version >= 11.099999999) || (this.tf_averaging != this.box_controls[i] && this.tf_z0 != this.box_controls[i] && this.tf_power != this.box_controls[i]))
            {
                // A null or empty reply aborts the whole read, and settings already filled in keep
                // their new values.
                value = si.writeCommandAndConfirm(this.read_commands[i]);
                if (null == value)
                {
                    finishBad("Unit did not respond to command");
                    return;
                }
                if (value.isEmpty())
                {
                    finishBad("Unit did not respond to command");
                    return;
                }
                // Keeps only the text after the first '=', so a reply "X=5" gives "5"; a reply
                // with no '=' is used whole.
                if (value.contains("=")) value = value.substring(value.indexOf("=")+1);
                value = settingToControlValue(value, this.box_controls[i]);
                // The box and its partner get the same text: blank JLabels ignore it, and sliders
                // parse it as a number.
                this.setControlValue(this.box_controls[i], value);
                this.setControlValue(this.slide_controls[i], value);
            }
        }
        this.finishGood();
        
    }
    
    /**
     * Turns control text into the form sent to the unit, as the reverse of settingToControlValue.
     */
    private String controlValueToSetting(String value, JComponent control)
    {
        if (control == this.tf_calstart || control == this.tf_calstop)
        {
            // Converts MHz text back to whole Hz, so "0.3" becomes "300000".
            return String.format("%.0f", Misc.parseD(value) * 1e6d);
        }
        if (control == this.cb_format)
        {
            // Sends a shorter form than the one read back: "polar Z" becomes "polZ" and "rect. S"
            // becomes "recS".
            if (value.equals("VSWR")) return "VSWR";
            if (value.equals("Q-factor")) return "Q";
            String setting = value.contains("pol") ? "pol" : "rec";
            if (value.contains(" Z")) setting += "Z";
            if (value.contains(" S")) setting += "S";
            if (value.contains(" Y")) setting += "Y";
            return setting;
        }
        return value;
    }
    
    private void writeSettings()
    {
        String value, version;
        
        if (this.si.version < 11.099999999)
        {
            JOptionPane.showMessageDialog(this.gui.window,
                "This utility may not work properly with firmware versions under 11.1",
                "Old Firmware", JOptionPane.INFORMATION_MESSAGE);
        }
        
        this.disableControls();
        
        // Computed once before the loop, so the skip rules below use the caltype that was selected
        // when Write was pressed.
        boolean is_cal_std_off = ("STANDARD".equals(this.cb_caltype.getSelectedItem()) || "OFF".equals(this.cb_caltype.getSelectedItem()));
        boolean is_cal_std_off_thru = ("THRU".equals(this.cb_caltype.getSelectedItem()) || "STANDARD".equals(this.cb_caltype.getSelectedItem()) || "OFF".equals(this.cb_caltype.getSelectedItem()));
        
        if (! this.si.openPort())
        {
            this.finishBad("Could not contact unit");
            return;
        }
        version = si.writeCommandAndConfirm("V");
        if (null == version)
        {
            this.finishBad("Unit Could not be contacted");
            return;
        }
        
        for (int i=0;i<this.control_count;i++)
        {
            this.progress.setValue(i);
            this.progress.paint(this.progress.getGraphics());            
            // Skip controls that do not apply to the selected calibration type or unit model
            if (is_cal_std_off && (this.box_controls[i]==this.tf_calstart || this.box_controls[i]==this.tf_calstop)) continue;
            if (is_cal_std_off_thru && (this.box_controls[i]==this.cb_calkit)) continue;
            if (this.si.model != 3002 && (this.box_controls[i]==this.cb_mode)) continue;
            
            // Each setting is sent as its write command, a carriage return, the value and another
            // carriage return, for example "Ccalstart\r300000\r".
            value = this.controlValueToSetting(this.getControlValue(this.box_controls[i]), this.box_controls[i]);
            String config_output = this.write_commands[i] + "\r" + value + "\r";
            value = si.writeCommandAndConfirm(config_output);
            if (null == value)
            {
                finishBad("Unit did not respond to command");
                return;
            }
            if (value.isEmpty())
            {
                finishBad("Unit did not respond to command");
                return;
            }
            // The reply is parsed and shown as in readSettings, so the controls end up showing
            // what the unit echoed back.
            if (value.contains("=")) value = value.substring(value.indexOf("=")+1);
            value = settingToControlValue(value, this.box_controls[i]);
            this.setControlValue(this.box_controls[i], value);
            this.setControlValue(this.slide_controls[i], value);
        }
        this.finishGood();
        
    }
    
    /**
     * Locks all input during a transfer and turns both listen flags off, so values pushed into
     * controls meanwhile do not start box and slider syncing.
     */
    private void disableControls()
    {
        this.progress.setEnabled(true);
        this.bt_read.setEnabled(false);
        this.bt_write.setEnabled(false);
        for (int i=0;i<this.control_count;i++)
        {
            this.box_controls[i].setEnabled(false);
            this.slide_controls[i].setEnabled(false);
        }
        listen_to_boxes = false;
        listen_to_sliders = false;
        // Redraws at once so the disabled state appears before the serial work begins.
        this.paintAll(this.getGraphics());
    }
    
    /**
     * Closes the port and restores the buttons before showing the error; the setting controls come
     * back only after a failed write.
     */
    private void finishBad(String s)
    {
        this.si.closePort();
        this.progress.setValue(0);
        this.progress.setEnabled(false);
        this.bt_read.setEnabled(true);
        this.bt_write.setEnabled(true);
        if (this.was_writing) this.enableControls();
        this.paintAll(this.getGraphics());
        JOptionPane.showMessageDialog(this.gui.window, s, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    private void finishGood()
    {
        this.si.closePort();
        this.enableControls();
    }
    
    /**
     * Re-enables controls using the same caltype rules as actionPerformed, and keeps mode disabled
     * unless the model is 3002, matching what writeSettings skips.
     */
    private void enableControls()
    {
        this.progress.setValue(0);
        this.progress.setEnabled(false);
        this.bt_read.setEnabled(true);
        this.bt_write.setEnabled(true);
        
        boolean is_cal_std_off = ("STANDARD".equals(this.cb_caltype.getSelectedItem()) || "OFF".equals(this.cb_caltype.getSelectedItem()));
        boolean is_cal_std_off_thru = ("THRU".equals(this.cb_caltype.getSelectedItem()) || "STANDARD".equals(this.cb_caltype.getSelectedItem()) || "OFF".equals(this.cb_caltype.getSelectedItem()));
        
        JComponent box_control;
        JComponent slide_control;
        for (int i=0;i<this.control_count;i++)
        {
            box_control = this.box_controls[i];
            if (this.cb_calkit == box_control)
            {
                box_control.setEnabled(! is_cal_std_off_thru);
            }
            else if (this.tf_calstart == box_control || this.tf_calstop == box_control)
            {
                box_control.setEnabled(! is_cal_std_off);
            }
            else if (this.cb_mode == box_control && this.si.model != 3002)
            {
                box_control.setEnabled(false);
            }
            else
            {
                box_control.setEnabled(true);
            }
            slide_control = this.slide_controls[i];
            if (this.sl_calstart == slide_control || this.sl_calstop == slide_control)
            {
                slide_control.setEnabled(! is_cal_std_off);
            }
            else
            {
                slide_control.setEnabled(true);
            }
        }
        listen_to_boxes = true;
        listen_to_sliders = true;
        this.paintAll(this.getGraphics());
    }
    
    /**
     * Copies a slider's value into its text field while listening is on; setText does not fire an
     * action event, so the copy does not come back into the slider.
     */
    @Override public void stateChanged(ChangeEvent e)
    {
        if (! this.listen_to_sliders) return;
        Object o = e.getSource();
        for (int i=0;i<this.control_count;i++)
        {
            if (o==this.slide_controls[i] && o instanceof PreciseJSlider)
            {
                this.setControlValue(this.box_controls[i], Formatter.formatMinimumZeros(((PreciseJSlider)o).getPreciseValue()));
            }
        }
    }
    
    /**
     * Registers this dialog on a control according to its type; a JLabel matches none of the types
     * and gets no listener.
     */
    private void handle(JComponent control)
    {
        if (control instanceof JButton) ((JButton)control).addActionListener(this);
        if (control instanceof JComboBox) ((JComboBox)control).addActionListener(this);
        if (control instanceof JTextField) ((JTextField)control).addActionListener(this);
        if (control instanceof JSlider) ((JSlider)control).addChangeListener(this);
    }
    
    /**
     * Combo boxes select the matching item, text fields take the text and sliders take the parsed
     * number; other components, such as blank labels, are left unchanged.
     */
    private void setControlValue(JComponent c, String s)
    {
        if (c instanceof JComboBox) ((JComboBox)c).setSelectedItem(s);
        if (c instanceof JTextField) ((JTextField)c).setText(s);
        if (c instanceof PreciseJSlider) ((PreciseJSlider)c).setPreciseValue(Misc.parseD(s));
    }
    
    /**
     * Returns the selected string or the field text, or an empty string when nothing is selected,
     * the item is not a String, or the component is of another type.
     */
    private String getControlValue(JComponent c)
    {
        if (c instanceof JComboBox)
        {
            Object o = ((JComboBox)c).getSelectedItem();
            if (null==o) return "";
            if (!(o instanceof String)) return "";
            return (String)o;
        }
        if (c instanceof JTextField) return ((JTextField)c).getText();
        return "";
    }
    
    
    /**
     * Holds a double on the int-based JSlider by storing the value times 1e6, so 0.3 is kept as
     * 300000 and 1000 as 1000000000, which is still within int range.
     */
    private class PreciseJSlider extends JSlider
    {
        private boolean is_integer_value = false;
        public PreciseJSlider(double start, double stop, double labelspacing, double stepsize, double value, boolean is_integer_value)
        {
            super( (int) (start*1e6), (int) (stop*1e6), (int) (value*1e6) );
            this.is_integer_value = is_integer_value;
            this.setPaintLabels(true);
            // A step of 0 leaves the slider continuous; a positive step sets minor ticks and
            // snapping, so a step of 1 gives ticks every 1000000.
            if (stepsize > 0)
            {
                this.setMinorTickSpacing((int) (stepsize*1e6));
                this.setSnapToTicks(true);
            }
            Hashtable sliderlabels = new Hashtable<Integer, JLabel>();
            String numbertext;
            // Labels run from 0 up to stop in steps of labelspacing and are keyed by the scaled
            // value; power, for example, gets 0, 25, 50, 75 and 100.
            for (double v=0;v<=stop;v+=labelspacing)
            {
                numbertext = Formatter.formatMinimumZeros(v);
                sliderlabels.put((int)(1e6*v),new JLabel(numbertext));
            }
            this.setLabelTable(sliderlabels);
            this.updateUI();
        }
        public double getPreciseValue()
        {
            double v = 1e-6 * this.getValue();
            // Integer sliders round, so 63.9999996 reads back as 64.
            if (this.is_integer_value)
            {
                return Math.round(v);
            }
            else
            {
                return v;
            }
        }
        public void setPreciseValue(double value)
        {
            // A NaN from failed parsing is ignored, and the slider stays where it was.
            if (Double.isNaN(value)) return;
            int scaledvalue = (int) (1e6 * value);
            if (scaledvalue > this.getMaximum()) scaledvalue = this.getMaximum();
            if (scaledvalue < this.getMinimum()) scaledvalue = this.getMinimum();
            this.setValue(scaledvalue);
        }
    }
}
