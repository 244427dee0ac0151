/*
 * Acts as the application's controller. The constructor finds the program directory, builds the
 * GUI and wires the serial, file and listener objects to it. postInit then fills the selectors,
 * menus and table, runs the trial check, reads the saved configuration, shows the window and
 * starts serial discovery. Chart translators are kept in two arrays, with-frequency and
 * without-frequency, and the with_frequency check box decides which one backs the chart selector;
 * updateChartMenus, setDisplay and setChartTranslator all swap that model and keep the selection
 * consistent. During a scan SerialProgressUpdate disables input, refreshes the table and chart
 * from a timer, and re-enables input when the last point arrives.
 */
package lorsaria.tesoftware.controller;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.SplashScreen;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;

import lorsaria.tesoftware.io.FileInterface;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.model.ChartCommon;
import lorsaria.tesoftware.model.DiffSelModel;
import lorsaria.tesoftware.model.SeriesBoxEditor;
import lorsaria.tesoftware.model.SeriesBoxModel;
import lorsaria.tesoftware.model.TableCopyMenu;
import lorsaria.tesoftware.model.TranslatedTableModel;
import lorsaria.tesoftware.model.Translator;
import lorsaria.tesoftware.model.TranslatorGroup;
import lorsaria.tesoftware.model.TranslatorPrototype;
import lorsaria.tesoftware.model.TranslatorSelectorModel;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;
import lorsaria.tesoftware.view.RiemannChart;
import lorsaria.tesoftware.view.TranslatedChart;

/**
 * Implements the serial progress callback, so SerialInterface can report each measured point back
 * to this controller.
 */
public class Brain implements SerialInterface.SerialProgressUpdater {

    public boolean istrial = false; // false for full version
    GUI gui;
    SerialInterface si;
    FileInterface fi;
    /**
     * Starting folder or file for the open and save dialogs. postInit sets it to the home
     * Documents folder, configRead may replace it with the saved last_opened_file, and configWrite
     * saves it when it is not null.
     */
    public File lastopened = null;
    public GUIListener guiListener;
    public static final double DEFAULT_Z0 = 50.0;
    /**
     * Working z0 value; postInit writes DEFAULT_Z0 into the GUI field as 50.0 using the %.1f
     * format.
     */
    public double z0 = DEFAULT_Z0;
    public static final double DEFAULT_VF = 0.66;
    public double vf = DEFAULT_VF;
    public boolean use_quoted_fields = false;  // include double quotes around strings in .csv
    /**
     * Program directory with a trailing separator. The icon, watermark, trial and config file
     * names are appended to it directly, so the separator must stay.
     */
    public String basedir = "";
    /**
     * Field initializers run in order, so this takes the value istrial has at this point.
     * trialCheck can set it true again, and postInit's trial dialogs branch on it.
     */
    public boolean allow1000 = ! istrial;

    // Lists for chart translator selection controls
    public Translator[] table_translators = null;
    /**
     * Filled in postInit, where it keeps only translators whose reference name contains
     * WithFrequency.
     */
    public Translator[] with_freq_translators = null;
    /**
     * Filled in postInit with RiemannChart's translators plus the group translators named
     * WithoutFrequency. Together with the with-frequency array it backs the chart selector and the
     * chart menus.
     */
    public Translator[] without_freq_translators = null;

    // colors
    public Color graph_background_color = Color.black;
    /**
     * These chart colors are defaults. configRead may overwrite them, configWrite saves them, and
     * charts that are ChartCommon are told to update their colors after a read.
     */
    public Color grid_line_color = new Color(0x404040);
    public Color grid_label_color_1 = new Color(0xa08080);
    public Color grid_label_color_2 = new Color(0x8080a0);
    public Color annotation_color = Color.white;
    
    
    // Create instances and link together
    public Brain() {
        // The code source location is a URL path, for example /C:/Program%20Files/App/app.jar for
        // a jar on Windows. The steps below turn that into C:\Program Files\App\.
        basedir = getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
        
        // get directory of path (strip off program name at end)
        int i = basedir.lastIndexOf('/');
        // Keeps everything up to and including the last slash, so a directory path that ends in /
        // is unchanged. If there is no slash, lastIndexOf returns -1 and the result is an empty
        // string.
        basedir = basedir.substring(0, i + 1);
        
        // strip the leading slash from "/C:/" paths
        if(basedir.startsWith("/C:/")) {
            // Only the C: drive form is matched by this test and the next one.
            basedir = basedir.substring(1);
        }
        
        if(basedir.startsWith("C:")) {
            basedir = basedir.replace('/', '\\');
        }
        
        // Only %20 escapes are decoded; any other percent escape stays as it is.
        basedir = basedir.replace("%20", " ");
        gui = new GUI();
        try {
            // The icon and watermark are optional: any failure, including a missing file, is
            // printed and startup continues.
            File iconfile = new File(basedir + "icon.png");
            Image icon = ImageIO.read(iconfile);
            gui.window.setIconImage(icon);
        } catch (Throwable ex) {
            System.err.println("can't read icon.png");
        }
        try {
            gui.watermark.setIcon(new ImageIcon(basedir + "watermark.png"));
            gui.watermark.setHorizontalAlignment(SwingConstants.LEFT);
            // pack recomputes the window size now that the watermark label has an image.
            gui.window.pack();
        }catch(Throwable ex) {
            System.err.println("can't read watermark.png");
        }
        // SerialInterface and FileInterface get this controller so they can call back. GUIListener
        // needs both of them, so it is built last and then attached to the GUI.
        si = new SerialInterface(gui, this);
        fi = new FileInterface(gui, this);
        guiListener = new GUIListener(gui, this, fi, si);
        gui.addListener(guiListener);
        // serial progress timer for delayed updates of the table and graphs
        // to occur while the serial thread is running
        serial_progress_timer = new Timer();
    }

    /**
     * Must run after the constructor, because it fills models of GUI components created there. The
     * order inside matters too: the series box model is set before the chart menus are built,
     * since updateChartMenus and the menu selectors read its selection.
     */
    public void postInit() {
        gui.z0.setText(String.format("%.1f", DEFAULT_Z0));

        // Initialize series selector
        gui.seriesbox.setModel(new SeriesBoxModel(gui, this));
        gui.seriesbox.setEditor(new SeriesBoxEditor(gui));
        gui.seriesbox.setEditable(true);
        
        // Set up chart display translators
        with_freq_translators = new TranslatorGroup(gui,this).ta;
        // RiemannChart's own translators come first in the without-frequency list, followed by the
        // group's WithoutFrequency ones.
        without_freq_translators = RiemannChart.getTranslators();
        // make list with both kinds of translators
        ArrayList<Translator> ta = new ArrayList();
        for(int i=0; i<without_freq_translators.length; ++i) {
            ta.add(without_freq_translators[i]);
        }
        for(int i=0; i<with_freq_translators.length; ++i) {
            Translator t = with_freq_translators[i];
            // The substring WithFrequency does not occur in WithoutFrequency, so this filter and
            // the one below split the group without overlap. Names containing neither word are
            // dropped from both lists.
            if(t.getReferenceName().contains("WithoutFrequency"))
                ta.add(t);
        }
        without_freq_translators = ta.toArray(new Translator[0]);
        // make list with only "WithFrequency" translators
        ta = new ArrayList();
        for(int i=0; i<with_freq_translators.length; ++i) {
            if(with_freq_translators[i].getReferenceName().contains("WithFrequency"))
                ta.add(with_freq_translators[i]);
        }
        with_freq_translators = ta.toArray(new Translator[0]);
        
        
        // Set up table display translators
        table_translators = new TranslatorGroup(gui,this).ta;
        gui.tabledisplay.setModel(new TranslatorSelectorModel(gui, table_translators));
        // Index 0 is selected so the table has a translator before any data arrives; setDisplay
        // later casts this selection to Translator.
        gui.tabledisplay.setSelectedIndex(0);
        
        // setup drop down menus
        for (int i = 0; i < table_translators.length; ++i) {
            // Each menu item keeps its translator and calls setTableTranslator or
            // setChartTranslator when chosen. updateDropDownMenus later enables or disables the
            // items by series type.
            gui.tablemenu.add(new TableMenuSelector(table_translators[i]));
        }
        for (int i = 0; i < with_freq_translators.length; ++i) {
            gui.chartmenu_with_frequency.add(new ChartMenuSelector(with_freq_translators[i]));
        }
        for (int i = 0; i < without_freq_translators.length; ++i) {
            gui.chartmenu_without_freq.add(new ChartMenuSelector(without_freq_translators[i]));
        }
        // Installs the chart selector model from whichever list the with_frequency box selects.
        // With no current chart selection it selects index 0.
        updateChartMenus();

        // Set table model/display characteristics
        gui.table.setModel(new TranslatedTableModel(gui));
        // guiListener also receives row selection changes from the table.
        gui.table.getSelectionModel().addListSelectionListener(guiListener);
        gui.table.setFont(new Font("Monospaced", Font.PLAIN, 12));
        gui.table.setFillsViewportHeight(true);
        DefaultTableCellRenderer dr
                = (DefaultTableCellRenderer) gui.table.getDefaultRenderer(String.class);
        // Right-aligns all String cells, which lines up numeric columns in the monospaced font.
        dr.setHorizontalAlignment(SwingConstants.RIGHT);

        gui.table.addMouseListener(new TableCopyMenu(gui.table));
        gui.data.clear();

        // Setup difference selectors
        gui.diffsel.setModel(new DiffSelModel(gui));
        gui.diffsel.setSelectedItem(null);
        // set up window title for untitled
        changetitle(null);
        gui.filename = null;
        // initialize series type display
        gui.seriesbox.setSelectedItem(null);
        
        // trialCheck runs only in a trial build. It may set allow1000 and istrial before the
        // dialogs below read them.
        if(istrial)
            trialCheck();
        
        // set file/directory for file open and save
        try {
            String homedir = java.lang.System.getProperty("user.home");
            // Tries Documents under home, joined with a backslash. If that does not exist, as on
            // systems that use slash paths, the home folder itself is used.
            lastopened = new File(homedir+"\\Documents");
            if(!lastopened.exists()) {
                // if linux-type home directory is used, Documents useless...
                lastopened = new File(homedir);
            }
        }catch(Throwable ex) {
            System.err.println("failed to get home directory");
        }
            
        // Read after the default above, so a saved last_opened_file and saved colors take
        // precedence.
        configRead();
        // getSplashScreen returns null when no splash was configured at launch; otherwise the
        // splash is closed just before the main window appears.
        SplashScreen splash = SplashScreen.getSplashScreen();
        if(splash == null)
            System.err.println("no splash screen");
        else
            splash.close();
        gui.window.setVisible(true);
        // When istrial is true, allow1000 decides between the informational trial message and the
        // expired message; the expired message also disposes the window.
        if (istrial && allow1000)
        {
            JOptionPane.showMessageDialog(gui.window, "This software is running in 10-day trial mode....\n"
                            + "The unlocked version can be purchased at:\n"
                            + "http://www.vendor.example/online_store.php",
                            "Trial",JOptionPane.INFORMATION_MESSAGE);
        }
        if (istrial && !allow1000)
        {
                JOptionPane.showMessageDialog(gui.window, "Your 10 day trial period is over.....\n"
                                + "The unlocked version can be purchased at:\n"
                                + "http://www.vendor.example/online_store.php",
                                "Trial",JOptionPane.ERROR_MESSAGE);
                gui.window.dispose();
        }
        // Serial device discovery starts last, once the window and all models exist.
        si.discover(null);
    }
    /**
     * Smith chart translator prototype. canUse accepts impedance, reflection and transmission
     * points and rejects every other class.
     */
    public class trSC extends TranslatorPrototype {

        @Override
        public String toString() {
            return "Smith Chart";
        }

        @Override
        public String title() {
            return "Smith Chart";
        }

        @Override
        public boolean canUse(Class c) {
            if (c.equals(DataPoint.Impedance.class)) {
                return true;
            }
            if (c.equals(DataPoint.Reflection.class)) {
                return true;
            }
            if (c.equals(DataPoint.Transmission.class)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Polar impedance translator prototype. Only the display names are set here; everything else
     * comes from TranslatorPrototype.
     */
    public class trPZC extends TranslatorPrototype {
        @Override
        public String toString() {
            return "Polar Z Chart";
        }
        
        @Override
        public String title() {
            return "Polar Impedance Chart";
        }

    }

    /** 
     * Called as part of the data acquisition and display process.
     * index  &lt; 0 : data acquisition has begun
     *   0 &lt;= index &lt; max : measurement in progress
     *   max : measurement series just completed.
     *   @param index is position of the current datapoint
     *   @param max is total number of data points in entire serial transaction
     */

    // use timer to only update table and chart 10 times a second
    private java.util.Timer serial_progress_timer;
    /**
     * Non-null while a refresh task is scheduled. It is reset to null at the end of a scan so the
     * next scan schedules a new task.
     */
    private TimerTask serial_progress_task = null;
    /**
     * Latest index reported. SerialProgressUpdate writes it and the timer task reads it, so the
     * bar shows the newest position without a repaint per point.
     */
    private int serial_progress_index;

    /**
     * Example with max 100: index -1 starts the 100 ms refresh task, index 0 updates the series
     * type label, 1 to 99 only store the index, and 100 stops the task, refreshes once more,
     * closes the port and re-enables input. An index above max is only stored.
     */
    @Override
    public void SerialProgressUpdate(int index, int max) {
        serial_progress_index = index;
        if (index < 0) {
            // We have just set the scan command
            setInputEnabled(false);
            gui.progress.setValue(0);
            gui.progress.setMaximum(max);
            gui.progress.setVisible(true);
            // Guards against scheduling a second task if a start is reported twice before the end.
            if (null == serial_progress_task) {
                serial_progress_task = new TimerTask() {
                    public void run() {
                        // table display is updated 10 times a second
                        gui.progress.setValue(serial_progress_index);
                        ((TranslatedTableModel) gui.table.getModel()).fireTableDataChanged();
                        if (gui.chart instanceof ChartCommon) {
                            ((ChartCommon) gui.chart).update();
                        }
                    }
                };
                // The first run comes after 100 ms and then every 100 ms, which gives the ten
                // updates per second. The task runs on the Timer's thread, not once per data
                // point.
                serial_progress_timer.schedule(serial_progress_task,100,100);
            }
        } else if (index < max) {
            // Display is updated by timer
            if (index == 0)
                updateSeriesTypeDisplay();
        } else if (index == max) {
            // finished: stop the timer and do a final update
            if (null != serial_progress_task) {
                // cancel stops further runs of the task. purge then drops cancelled tasks from the
                // timer's queue, and the same timer is reused for the next scan.
                serial_progress_task.cancel();
            }
            serial_progress_timer.purge();
            serial_progress_task = null;
            gui.progress.setValue(index);
            ((TranslatedTableModel) gui.table.getModel()).fireTableDataChanged();
            if (gui.chart instanceof ChartCommon) {
                ((ChartCommon) gui.chart).update();
            }
            gui.progress.setVisible(false);
            // The port is closed and input re-enabled only after the final refresh, so the
            // controls come back with the full data shown.
            si.closePort();
            setInputEnabled(true);
        }
    }

    /**
     * Overall model for Menu entries that select various translators.
     */
    private class MenuSelector extends JMenuItem {

        protected Translator tr;

        public MenuSelector(Translator tr) {
            super(tr.title());
            this.tr = tr;
        }

        /**
         * Enabled when there is no selected Series or the series is empty. Otherwise the class of
         * the series' first point decides, through the translator's canUse.
         */
        public void updateSelectable() {
            Object s = gui.seriesbox.getSelectedItem();
            if (!(s instanceof Series)) {
                setEnabled(true);
            } else if (((Series) s).isEmpty()) {
                setEnabled(true);
            } else {
                // data in selected series
                setEnabled(tr.canUse(((Series) s).get(0).getClass()));
            }
        }
    }

    /**
     * Menu item that switches the chart to its translator, moving between the with- and
     * without-frequency lists first if needed.
     */
    private class ChartMenuSelector extends MenuSelector implements ActionListener {

        public ChartMenuSelector(Translator tr) {
            super(tr);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setChartTranslator(tr);
        }
    }

    /**
     * Menu item that selects its translator in the table display selector, if that selector holds
     * that exact object.
     */
    private class TableMenuSelector extends MenuSelector implements ActionListener {

        public TableMenuSelector(Translator tr) {
            super(tr);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setTableTranslator(tr);
        }
    }

    /**
     * Both the go and stop buttons follow the same flag here, whereas setInputEnabled does not
     * change the stop button.
     */
    public void setScanEnabled(boolean en) {
        gui.go.setEnabled(en);
        gui.stop.setEnabled(en);
    }

    /**
     * Enables or disables only the stop frequency label and field; start frequency is left
     * unchanged.
     */
    void setSweepEnabled(boolean en) {
        gui.lbstopfreq.setEnabled(en);
        gui.stopfreq.setEnabled(en);
    }

    public void setInputEnabled(boolean en) {
        gui.lbstartfreq.setEnabled(en);
        gui.startfreq.setEnabled(en);
        // The stop frequency stays disabled when sweep is not selected, even if en is true.
        gui.lbstopfreq.setEnabled(en && gui.sweep.isSelected());
        gui.stopfreq.setEnabled(en && gui.sweep.isSelected());
        gui.lbsamples.setEnabled(en);
        gui.samples.setEnabled(en);
        gui.single.setEnabled(en);
        gui.sweep.setEnabled(en);
        gui.go.setEnabled(en);
        gui.newseries.setEnabled(en);
        gui.delete.setEnabled(en);
        gui.seriesbox.setEnabled(en);
        gui.repeat.setEnabled(en);
    }

    /**
     * For each chart panel, shows the values of the first one or two foreground domain and range
     * markers and their absolute difference. Labels are laid out as 0 X1, 1 Y1, 2 X2, 3 Y2, 4 ΔX,
     * 5 ΔY.
     */
    public void updatediff() {
        // hide difference controls if no translated chart is displayed
        if (!(gui.chart instanceof TranslatedChart)) {
            // Only panels 1 and 2 are hidden in this case; panel 0 keeps its current visibility.
            for (int i = 1; i < 3; i++) {
                gui.diff[i].setVisible(false);
            }
            return;
        }
        TranslatedChart chart = (TranslatedChart) gui.chart;
        if (chart == null) {
            return;
        }
        // A single-panel chart is titled Chart. Otherwise index 0 is Top Chart and index 1 is
        // Bottom Chart.
        String[] bordertitle = {
            (chart.cp.length == 1 ? "Chart" : "Top Chart"), "Bottom Chart", "", ""
        };
        // look at markers in each of the chartpanels of chart
        for (int i = 0; i < chart.cp.length; i++) {
            if (chart.cp[i] == null) {
                gui.diff[i].setVisible(false);
                continue;
            }
            ((TitledBorder) gui.diff[i].getBorder()).setTitle(bordertitle[i]);
            // Labels are cleared first, so values from an earlier marker set do not remain when
            // fewer markers exist now.
            for (int j = 0; j < 6; j++) {
                gui.difflabel[i][j].setText("");
            }
            XYPlot xy = chart.cp[i].getChart().getXYPlot();
            Collection xmarklist = xy.getDomainMarkers(Layer.FOREGROUND);
            Collection ymarklist = xy.getRangeMarkers(Layer.FOREGROUND);
            boolean ispresent = false;
            if (xmarklist != null && !xmarklist.isEmpty()) {
                ispresent = true;
                Iterator xmarkiter = xmarklist.iterator();
                double x1 = ((ValueMarker) xmarkiter.next()).getValue();
                gui.difflabel[i][0].setText(String.format("X1 = %.6f", x1));
                // A difference is shown only for exactly two markers. For example, X1 = 1.5 and X2
                // = 3.0 give ΔX = 1.500000; with three or more markers only X1 is shown.
                if (xmarklist.size() == 2) {
                    double x2 = ((ValueMarker) xmarkiter.next()).getValue();
                    gui.difflabel[i][2].setText(String.format("X2 = %.6f", x2));
                    gui.difflabel[i][4].setText(String.format("\u0394X = %.6f", Math.abs(x2 - x1)));
                }
            }
            if (ymarklist != null && !ymarklist.isEmpty()) {
                ispresent = true;
                Iterator ymarkiter = ymarklist.iterator();
                double y1 = ((ValueMarker) ymarkiter.next()).getValue();
                gui.difflabel[i][1].setText(String.format(" Y1 = %.3f", y1));
                if (ymarklist.size() == 2) {
                    double y2 = ((ValueMarker) ymarkiter.next()).getValue();
                    gui.difflabel[i][3].setText(String.format(" Y2 = %.3f", y2));
                    gui.difflabel[i][5].setText(String.format(" \u0394Y = %.3f", Math.abs(y2 - y1)));
                }
            }
            // The panel is shown only when at least one domain or range marker exists.
            gui.diff[i].setVisible(ispresent);
        }
    }

    // update chart system menus
    public void updateChartMenus() {
        // disable container while updating components
        // reduce repainting
        boolean chartcontainer_visibility = gui.chartcontainer.isVisible();
        // Hidden during the update, so the model changes and button clicks below do not repaint
        // the container piece by piece. The previous visibility is restored at the end.
        gui.chartcontainer.setVisible(false);
        
        Translator[] translators = null;
        
        // Update chart menu
        // get the currently selected chart translator
        Translator current_translator = (Translator) gui.chartdisplay.getSelectedItem();
        if (gui.with_frequency.isSelected()) {
            translators = with_freq_translators;
        } else {
            translators = without_freq_translators;
        }
        
        // Type of the first point of the selected series, or null when there is no series or it is
        // empty. A null type lets every similar translator match.
        Class current_type = null;
        Object s = gui.seriesbox.getSelectedItem();
        if (s instanceof Series) {
            if (!((Series) s).isEmpty()) {
                current_type = ((Series) s).get(0).getClass();
            }
        }
        // The selection is replaced together with the model, which is why the previous translator
        // was read above.
        gui.chartdisplay.setModel(new TranslatorSelectorModel(gui, translators));
        
        // Detect change in chart rectangular / polar / dB selection
        boolean has_changed = false;
        if (null != current_translator) {
            // get selector status for current translator
            Boolean is_rect_selected = false;
            Boolean is_polar_selected = false;
            JRadioButton[] selecters = current_translator.selecters();
            // Records whether the old translator showed a rectangular view or a non-dB polar view,
            // so the same view can be picked on its replacement.
            for (int i = 0; i < selecters.length; i++) {
                if (selecters[i].isSelected() && selecters[i].getText().contains("Rect")) {
                    is_rect_selected = true;
                    break;
                } else if (selecters[i].isSelected()
                        && selecters[i].getText().contains("Polar")
                        && !selecters[i].getText().contains("dB")) {
                    is_polar_selected = true;
                    break;
                }
            }
            // Find item of similar translator in new translator group
            for (int i = 0; !has_changed && i < translators.length; ++i) {
                if (current_translator == translators[i]) {
                    gui.chartdisplay.setSelectedItem(current_translator);
                    has_changed = true;
                    break;
                }
                // search for similar translators when setting the new translator
                final String[] common_names = {
                    "Impedance", "Admittance", "Refl", "Trans", "Q",};
                // Fragments are plain substrings, so Q matches any name containing a capital Q.
                // The candidate must also accept the current series type when one is known.
                for (int j = 0; j < common_names.length; ++j) {
                    if (current_translator.toString().contains(common_names[j])
                            && translators[i].toString().contains(common_names[j])
                            && (null == current_type || translators[i].canUse(current_type))) {
                        current_translator = translators[i];
                        gui.chartdisplay.setSelectedItem(translators[i]);
                        has_changed = true;
                        break;
                    }
                }
            }
            if (has_changed) {
                // Select the chart selector with same setting
                selecters = current_translator.selecters();
                for (int i = 0; i < selecters.length; i++) {
                    if (is_rect_selected && selecters[i].getText().contains("Rect")) {
                        // doClick fires the button's listeners as a user click would, switching
                        // the new translator to the matching view.
                        selecters[i].doClick();
                        break;
                    } else if (is_polar_selected && selecters[i].getText().contains("Polar")) {
                        selecters[i].doClick();
                        break;
                    }
                }
            } else {
                // No similar translator was found, so the first entry of the new list is used.
                gui.chartdisplay.setSelectedIndex(0);
            }
        } else {
            gui.chartdisplay.setSelectedIndex(0);
        }
        // Paints the combo box right away while the container is still hidden.
        gui.chartdisplay.paintAll(gui.chartdisplay.getGraphics());
        // restore visibility state
        gui.chartcontainer.setVisible(chartcontainer_visibility);
    }

    /**
     * Update selectability of all the entries in drop down menus (after
     * change of data in series box)
     */
    public void updateDropDownMenus() {
        // Only items that are MenuSelector instances are updated; other items in these menus are
        // left as they are.
        JMenu[] menus = {gui.tablemenu, gui.chartmenu_with_frequency,
            gui.chartmenu_without_freq};
        for (int i = 0; i < menus.length; ++i) {
            JMenu menu = menus[i];
            for (int j = 0; j < menu.getItemCount(); ++j) {
                JMenuItem item = menu.getItem(j);
                if (item instanceof MenuSelector) {
                    ((MenuSelector) item).updateSelectable();
                }
            }
        }
    }

    /* Check whether table and chart display can be updated when series
     * of specified type is added
     *
     */
    public void setDisplay(Class c) {
        System.err.println("setDisplay(" + c + ")");
        // table display
        if (!((Translator) gui.tabledisplay.getSelectedItem()).canUse(c)) {
            // Runs only when the current table translator cannot show c. The first entry whose
            // preferred type equals c is selected; if none matches, the selection is kept.
            for (int i = 0; i < gui.tabledisplay.getItemCount(); ++i) {
                if (((Translator) gui.tabledisplay.getItemAt(i)).preferredType().equals(c)) {
                    gui.tabledisplay.setSelectedIndex(i);
                    break;
                }
            }
        }
        boolean chart_already_selected = false;
        Translator current_translator = (Translator) gui.chartdisplay.getSelectedItem();
        if (null != current_translator) {
            chart_already_selected = current_translator.canUse(c);
        }

        // The chart is switched only when its current translator cannot use c; a null selection
        // also counts as unable.
        if (! chart_already_selected) {
            // Try to pick a preferred translator for the chart
            boolean has_changed = false;
            for (int i = 0; i < gui.chartdisplay.getItemCount(); ++i) {
                if (((Translator) gui.chartdisplay.getItemAt(i)).preferredType().equals(c)) {
                    gui.chartdisplay.setSelectedIndex(i);
                    has_changed = true;
                    break;
                }
            }
            // No preferred match in the current list. TDR data goes to the without-frequency list
            // and every other type to the with-frequency list, and the first translator there
            // whose canUse accepts c is selected. If none does, the list is still swapped but
            // nothing is selected here.
            if (!has_changed) {
                // pick first translator that uses specified type
                Translator[] translators = null;
                boolean with_frequency;
                if (c.equals(DataPoint.TDR.class)) {
                    translators = without_freq_translators;
                    with_frequency = false;
                } else {
                    translators = with_freq_translators;
                    with_frequency = true;
                }
                // select correct frequency/no frequency translators
                gui.with_frequency.setSelected(with_frequency);
                gui.chartdisplay.setModel(new TranslatorSelectorModel(gui, translators));

                // pick a translator from appropriate translator list in which type can be used
                for (int i = 0; i < translators.length; ++i) {
                    if (translators[i].canUse(c)) {
                        gui.chartdisplay.setSelectedItem(translators[i]);
                        break;
                    }
                }
            }
        }
    }

    /** update the seriestype text field */
    public void updateSeriesTypeDisplay() {
        // Without a selected Series the label reads None Selected and is greyed out.
        Object o = gui.seriesbox.getSelectedItem();
        if (!(o instanceof Series)) {
            gui.seriestype.setText("None Selected");
            gui.seriestype.setEnabled(false);
            return;
        }
        gui.seriestype.setText("Type:  " + ((Series) o).getTypeName());
        gui.seriestype.setEnabled(true);
    }
    public String titlename = "Untitled";
    String progtitle = "Example Analyser";

    /** change the text in the window title
     *  used for untitled and open/save by filename. */
    public final void changetitle(String name) {
        // For example, data.csv gives titlename data and a window title of data.csv, a dash and
        // progtitle. null becomes Untitled, and only a lowercase .csv suffix is removed.
        name = (name == null ? "Untitled" : name);
        titlename = name; // save name without extension..
        if (name.endsWith(".csv")) {
            titlename = name.substring(0, name.length() - 4);
        }
        gui.window.setTitle(name + " - " + progtitle);
        // The chart title is refreshed only after titlename has been set, so it sees the new
        // value.
        if (gui.chart instanceof ChartCommon) {
            ((ChartCommon) gui.chart).updateTitle();
        }
    }
    private final String trial_filename = "7101900866.ini";
    /**
     * Number of consecutive days, ending today, whose key trialCheck accepts.
     */
    private final int trial_days = 10;
    /**
     * Read by configRead and written by configWrite, in basedir.
     */
    private final String config_filename = "ImpedanceAnalyser.conf";

    /**
     * Determine if unlocked version of the program is present/running.
     * The trial file must contain the MD5 digest of the unlock string, or the
     * MD5 digest of one of the last trial_days day numbers (as hex).
     */
    public void trialCheck() {
        // A missing or unreadable key file makes the method return, leaving istrial and allow1000
        // as they were.
        File trial_file = new File(basedir + trial_filename);
        if (!trial_file.exists()) {
            return;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(trial_file);
        } catch (FileNotFoundException ex) {
            // can't get input from file
            return;
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(Brain.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // try to get serial code for unlocked version
        md5.update("UNLOCKED".getBytes());
        // digest also resets the MessageDigest, so each later update starts from an empty state.
        byte[] unlock_digest = md5.digest();
        // Exactly one digest length is read, 16 bytes for MD5; a shorter read counts as no valid
        // key.
        byte[] trial_contents = new byte[unlock_digest.length];
        try {
            if (unlock_digest.length != in.read(trial_contents)) {
                // could not read file: not a valid key
                in.close();
                return;
            }
        } catch (IOException ex) {
            // could not read file
            return;
        }
        try {
            in.close();
        } catch (IOException ex) {
            return;
        }
        // if file contents are a match, then we are done
        if (Arrays.equals(trial_contents, unlock_digest)) {
            allow1000 = true;
            istrial = false;
            System.err.println("Successfully unlocked");
            return;
        }

        // check that trial entry on last several days
        long day_of_epoc = Calendar.getInstance().getTimeInMillis() / 86400000;
        for (long i = day_of_epoc; i > day_of_epoc - trial_days; --i) {
            md5.update(Long.toHexString(i).getBytes());
            byte[] day_digest = md5.digest();
            if (Arrays.equals(trial_contents, day_digest)) {
                allow1000 = true;
                System.err.println("Successfully unlocked");
                return;
            }
        }
    }

    /** write configuration file */
    public void configWrite() {
        System.err.println("configWrite(): writing to config file " + basedir + config_filename);
        File conf_file = new File(basedir + config_filename);
        try {
            // Opening the stream replaces any previous file content. Each setting is then written
            // as one key = value line that configRead parses back.
            PrintStream ps = new PrintStream(conf_file);

            ps.println("use_quoted_fields = " + use_quoted_fields);
            if (null != lastopened) {
                ps.println("last_opened_file = " + lastopened.getPath());
            }
            // Colors are written through Misc.colorNameHex and read back with Color.decode, so the
            // two must agree on the text form.
            ps.println("graph_background_color = " 
                    + lorsaria.tesoftware.util.Misc.colorNameHex(graph_background_color));
            ps.println("grid_line_color = " 
                    + lorsaria.tesoftware.util.Misc.colorNameHex(grid_line_color));
            ps.println("grid_label_color_1 = " 
                    + lorsaria.tesoftware.util.Misc.colorNameHex(grid_label_color_1));
            ps.println("grid_label_color_2 = " 
                    + lorsaria.tesoftware.util.Misc.colorNameHex(grid_label_color_2));
            ps.println("annotation_color = " 
                    + lorsaria.tesoftware.util.Misc.colorNameHex(annotation_color));

            ps.close();
        } catch (FileNotFoundException ex) {
            System.err.println("configWrite(): could not open config file for writing");
        }
    }

    /** read configuration file */
    public void configRead() {
        System.err.println("configRead(): reading config file " + basedir + config_filename);

        File conf_file = new File(basedir + config_filename);
        if (!conf_file.exists()) {
            System.err.println("configRead(): configuration file does not exist");
            return;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(conf_file));
            String line;
            // Each line is split at the first = and both parts are trimmed, so a value may itself
            // contain =. Lines without = and unknown keys are ignored, and a key repeated later
            // overrides the earlier one.
            while (null != (line = br.readLine())) {
                // split line into fields separated by equals.
                int sep = line.indexOf("=");
                if (sep < 0) {
                    continue; // skip lines that don't have equals sign
                }
                String variable = line.substring(0, sep).trim();
                String value = line.substring(sep + 1).trim();
                if (variable.equals("use_quoted_fields")) {
                    // Any value other than exactly true turns quoting off.
                    use_quoted_fields = value.equals("true");
                    gui.menu_quoted.setSelected(use_quoted_fields);
                }
                if (variable.equals("last_opened_file")) {
                    lastopened = new File(value);
                }
                if (variable.equals("graph_background_color")) {
                    // Color.decode accepts forms such as 0x404040 or #404040. A malformed value
                    // throws, which ends reading at that line and skips the chart color update;
                    // settings read before it stay applied.
                    graph_background_color = Color.decode(value);
                }
                if (variable.equals("grid_line_color")) {
                    grid_line_color = Color.decode(value);
                }
                if (variable.equals("grid_label_color_1")) {
                    grid_label_color_1 = Color.decode(value);
                }
                if (variable.equals("grid_label_color_2")) {
                    grid_label_color_2 = Color.decode(value);
                }
                if (variable.equals("annotation_color")) {
                    annotation_color = Color.decode(value);
                }
            }
            // A chart already on screen is told to update its colors only after the whole file has
            // been read.
            br.close();
            
            // any colors that are used in graphs may have been updated
            if( gui.chart instanceof ChartCommon) {
                ((ChartCommon)gui.chart).updateColors();
            }
        
        } catch (Throwable ex) {
            System.err.println("configRead(): could not open config file for read");
        }
    }

    /** loop through ALL translators and clears annotations from every single one */
    public void clearAllAnnotations() {
        // Only the two chart translator arrays are visited; table_translators are not.
        for (int i = 0; i < with_freq_translators.length; ++i) {
            with_freq_translators[i].clearAllAnnotations();
        }
        for (int i = 0; i < without_freq_translators.length; ++i) {
            without_freq_translators[i].clearAllAnnotations();
        }
    }
    
    /**
     * Compares by identity, so only the exact object held in the table selector is selected. A
     * null or absent translator leaves the selection unchanged.
     */
    public void setTableTranslator(Translator tr) {
        if( null == tr)
            return;
        for(int i=0;i<gui.tabledisplay.getItemCount(); ++i) {
            if( gui.tabledisplay.getItemAt(i) == tr) {
                gui.tabledisplay.setSelectedItem(tr);
                return;
            }
        }
    }
    /**
     * Matches on getReferenceName and skips entries that are not Translators.
     */
    public void setTableTranslator(String s) {
        if( null == s)
            return;
        for(int i=0;i<gui.tabledisplay.getItemCount(); ++i) {
            Object ctr = gui.tabledisplay.getItemAt(i);
            if((ctr instanceof Translator)
                    &&((Translator)ctr).getReferenceName().equals(s)) {
                gui.tabledisplay.setSelectedItem(ctr);
                return;
            }
        }
    }
    public void setChartTranslator(Translator tr) {
        if( null == tr)
            return;
        // The chart/frequency translators are split into two lists
        boolean with_frequency = tr.getReferenceName().contains("WithFrequency");
        // The list is chosen from the reference name. If it differs from the with_frequency box,
        // the box and the chart selector model are switched first, so the search below can find
        // tr.
        if( with_frequency != gui.with_frequency.isSelected()) {
            // switched with/out frequency
            gui.with_frequency.setSelected(with_frequency);
            // This path installs a plain DefaultComboBoxModel, whereas updateChartMenus and
            // setDisplay install a TranslatorSelectorModel.
            gui.chartdisplay.setModel(new DefaultComboBoxModel(
                    with_frequency ? with_freq_translators : without_freq_translators));
        }
        for(int i=0;i<gui.chartdisplay.getItemCount(); ++i) {
            if( gui.chartdisplay.getItemAt(i) == tr) {
                gui.chartdisplay.setSelectedItem(tr);
                return;
            }
        }
    }
    /**
     * Searches the chosen array itself rather than the combo box, skipping null entries. A name
     * found in neither list still switches the list but selects nothing.
     */
    public void setChartTranslator(String s) {
        if( null == s)
            return;
        // The chart/frequency translators are split into two lists
        boolean with_frequency = s.contains("WithFrequency");
        Translator[] translators = with_frequency ? with_freq_translators
                : without_freq_translators;
        if( with_frequency != gui.with_frequency.isSelected()) {
            // switched with/out frequency
            gui.with_frequency.setSelected(with_frequency);
            gui.chartdisplay.setModel(new DefaultComboBoxModel(translators));
        }
        for(int i=0;i<translators.length; ++i) {
            Translator ctr = translators[i];
            if(null != ctr && ctr.getReferenceName().equals(s)) {
                gui.chartdisplay.setSelectedItem(ctr);
                return;
            }
        }
    }
    /**
     * With-frequency translators are searched first. The first exact reference-name match is
     * returned, or null if there is none.
     */
    public Translator getChartTranslatorByName(String s) {
        for(int i=0;i<with_freq_translators.length; ++i) {
            Translator tr = with_freq_translators[i];
            if( tr.getReferenceName().equals(s))
                return tr;
        }
        for(int i=0;i<without_freq_translators.length; ++i) {
            Translator tr = without_freq_translators[i];
            if( tr.getReferenceName().equals(s))
                return tr;
        }
        return null;
    }
    
    /**
     * Fifteen colors, handed out in turn by automaticSeriesColorSelect.
     */
    public Color[] series_colors = { // colors used for new series
        new Color(0xff5555),
        new Color(0x5555ff),
        new Color(0x55ff55),
        new Color(0xffff55),
        new Color(0xff55ff),
        new Color(0x55ffff),
        new Color(0xffafaf),
        new Color(0x808080),
            
        new Color(0xc00000),
        new Color(0x0000c0),
        new Color(0x00c000),
        new Color(0xc0c000),
        new Color(0xc000c0),
        new Color(0x00c0c0),
        new Color(0x404040)
        
        };
    /** returns one of series_colors, default color  used when adding a new series */
    public Color automaticSeriesColorSelect() {
        // The index is the current series count modulo 15: with no series the first color is used,
        // and with 16 series the second.
        return (series_colors[gui.data.size()%series_colors.length]);
    }

    /** program entry point: main method to create controller object and start */
    public static void main(String[] args) {
        // The Windows look and feel is tried only when the OS name contains win in any letter
        // case; a failure keeps the default look.
        String os = System.getProperty("os.name");
        if (os.toLowerCase().contains("win")) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Throwable ex) {
                System.err.println("Windows look and feel not found");
            }
        }
        (new Brain()).postInit();
        // Printed after postInit returns, when the window is already visible and discovery has
        // been started.
        System.err.println("finished initializing");
    }
}
