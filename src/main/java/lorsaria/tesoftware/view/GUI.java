/*
 * Builds a Swing main window: a menu bar, a left column of range, sweep, trace, display and
 * connection controls, and a split pane with a table view on the left and a chart area on the
 * right. Every component is left in a public field so other code can read and change it directly.
 * Each interactive component is passed through handle as it is created, which records it in a
 * list. After construction, addListener walks that list and attaches one GUIListener to every
 * entry and to the frame, so the constructor must finish before addListener is called.
 */
package lorsaria.tesoftware.view;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import lorsaria.tesoftware.controller.GUIListener;
import lorsaria.tesoftware.model.DiffSelRenderer;
import lorsaria.tesoftware.util.DataSet;

public class GUI {

    /**
     * Public state kept with the view; filename starts null, and nothing in this class sets either
     * field again.
     */
    public DataSet data = new DataSet();
    public String filename = null;

    public JFrame window;

    public JMenu tablemenu;
    public JMenu chartmenu;
    /**
     * Both submenus are created empty in the constructor and are not passed to handle, so
     * addListener attaches nothing to them.
     */
    public JMenu chartmenu_with_frequency, chartmenu_without_freq;

    public JMenuItem menu_new, menu_open, menu_append, menu_save, menu_saveas, menu_exit,
    menu_filter, menu_typeconverter, menu_vfact, menu_distfault, menu_sigscan, menu_serscan,
    menu_serconfig, menu_unitconfig, menu_calreadwrite, menu_firmware, menu_traces, menu_characimpd,
    menu_lineardeviation, menu_crystalcalc, menu_eleclength, menu_qfactor;

    /**
     * Added to the menu without a ButtonGroup, so it toggles on and off by itself like a check
     * box; it starts unselected.
     */
    public JRadioButtonMenuItem menu_quoted;
    public JMenuItem menu_hwmanual, menu_swmanual,
    menu_online, menu_question, menu_about;

    public JPanel tablecontainer;
    public JPanel chartcontainer;

    /**
     * Horizontal boxes that the constructor leaves empty, placed at the top centre of the table
     * and chart views.
     */
    public Box tableradio;
    public Box chartradio;


    public JTable table;

    public JLabel lbstartfreq;
    public JLabel lbstopfreq;
    public JLabel lbsamples;
    /**
     * The range inputs are plain text; their defaults are strings, and nothing in this class
     * parses or checks them.
     */
    public JTextField startfreq;
    public JTextField stopfreq;
    public JTextField samples;
    public JTextField z0;

    public JRadioButton single;
    public JRadioButton sweep;
    public JRadioButton linear;
    public JRadioButton logarithmic;
    public JCheckBox repeat;
    public JCheckBox appendunits;
    public JCheckBox displayseries;

    public JButton go;
    public JButton stop;
    public JButton delete;
    public JButton newseries;

    public JProgressBar progress;

    public JComboBox seriesbox;
    public JComboBox tabledisplay;
    public JComboBox chartdisplay;
    public JComboBox diffsel;
    public JComboBox modesel;


    public JLabel seriestype;

    public JCheckBox with_frequency;

    public JLabel connectionstatus;
    public JButton connect;

    public Container chart;
    public JLabel watermark;



    // all the difference channel stuff
    public JPanel diff[] = new JPanel[] {null, null, null, null};
    public JLabel difflabel[][] = new JLabel[4][6];

    // components that get the listener attached in addListener
    private ArrayList<Object> listenable = new ArrayList<>();
    /**
     * Returns its argument unchanged so it can wrap a constructor call inside an assignment or an
     * add call. Passing the same component twice puts it in the list twice, and it would then get
     * the listener twice.
     */
    public final <T> T handle(T w) {
        listenable.add(w);
        return w;
    }

    /**
     * Needs the constructor to have set window and filled listenable. Calling it again attaches
     * the same listener a second time, so each event would be delivered twice. The listener type
     * must serve as menu, action, change and window listener, because each branch passes it to a
     * different registration method.
     */
    public void addListener(GUIListener listener) {
        for (Object w : listenable) {
            // JMenu is checked first because it is itself an AbstractButton; with the order
            // reversed, the Table and Chart menus would get an action listener instead of menu
            // events. Entries that match none of the branches, such as a plain JPanel, are
            // skipped.
            if (w instanceof JMenu)
                ((JMenu)w).addMenuListener(listener);
            else if (w instanceof AbstractButton)
                ((AbstractButton)w).addActionListener(listener);
            else if (w instanceof JComboBox)
                ((JComboBox<?>)w).addActionListener(listener);
            else if (w instanceof JTextField)
                ((JTextField)w).addActionListener(listener);
            else if (w instanceof JTabbedPane)
                ((JTabbedPane)w).addChangeListener(listener);
        }
        // The frame is added here directly, so it need not be passed to handle.
        window.addWindowListener(listener);
    }


    /**
     * Creates and lays out every component and sizes the frame, but never calls setVisible.
     * Showing the window and calling addListener are left to the caller.
     */
    public GUI() {
        window = new JFrame("");

        // Closing the frame ends the JVM. JFrame sends windowClosing to its listeners before it
        // applies this default, so a listener added by addListener still sees the close.
        window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // the menu bar
        JMenuBar menu = new JMenuBar();

        // add the file menu
        JMenu file = new JMenu("File");
        file.add(handle(menu_new = new JMenuItem("New")));
        file.add(handle(menu_open = new JMenuItem("Open...")));
        file.add(handle(menu_append = new JMenuItem("Append...")));
        file.add(handle(menu_save = new JMenuItem("Save")));
        file.add(handle(menu_saveas = new JMenuItem("Save As...")));
        file.add(handle(menu_exit = new JMenuItem("Exit")));
        // Ctrl+N, Ctrl+O and Ctrl+S fire the same action events as clicking the items, and Alt+F
        // opens the File menu.
        menu_new.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
        menu_open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        menu_save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        file.setMnemonic(KeyEvent.VK_F);
        menu.add(file);


        // add the util menu
        JMenu util = new JMenu("Utilities");
        util.add(handle(menu_filter = new JMenuItem("Curve smoothing")));
        util.add(handle(menu_typeconverter = new JMenuItem("Type Converter")));
        util.add(handle(menu_lineardeviation = new JMenuItem("Deviation from Linear Phase")));

        util.addSeparator();

        util.add(handle(menu_characimpd = new JMenuItem("Characteristic Impedance")));
        util.add(handle(menu_vfact = new JMenuItem("Velocity Factor")));
        util.add(handle(menu_distfault = new JMenuItem("Distance to Fault/Impulse")));
        util.add(handle(menu_eleclength = new JMenuItem("Electrical Length")));
        util.add(handle(menu_qfactor = new JMenuItem("QFactor")));

        util.addSeparator();

        util.add(handle(menu_crystalcalc = new JMenuItem("Crystal Scan")));

        util.addSeparator();

        util.add(handle(menu_sigscan = new JMenuItem("Interference Scan")));

        menu.add(util);

        // add the table menu
        menu.add(tablemenu = handle(new JMenu("Table")));

        // add the chart menu
        menu.add(chartmenu = handle(new JMenu("Chart")));
        // Only the parent Chart menu is handled; these two submenus are added to it without a
        // listener.
        chartmenu.add(chartmenu_with_frequency = new JMenu("With Frequency"));
        chartmenu.add(chartmenu_without_freq = new JMenu("Without Frequency"));

        // add the setup menu
        JMenu setup = new JMenu("Setup");
        setup.add(handle(menu_serconfig = new JMenuItem("Serial Configuration")));
        setup.add(handle(menu_unitconfig = new JMenuItem("Analyser Configuration")));
        setup.add(handle(menu_calreadwrite = new JMenuItem("Calibration Read/Write")));
        setup.add(handle(menu_firmware = new JMenuItem("Firmware Uploader")));
        setup.add(handle(menu_traces = new JMenuItem("Trace Configuration")));
        setup.add(handle(menu_quoted = new JRadioButtonMenuItem("Use Quoted Fields", false)));
        menu.add(setup);

        // add the help menu
        JMenu help = new JMenu("Help");
        help.add(handle(menu_hwmanual = new JMenuItem("Hardware Manual")));
        help.add(handle(menu_swmanual = new JMenuItem("Software Manual")));
        help.addSeparator();
        help.add(handle(menu_online = new JMenuItem("Online Resources")));
        help.add(handle(menu_question = new JMenuItem("Ask a Question")));
        help.addSeparator();
        help.add(handle(menu_about = new JMenuItem("About")));
        menu.add(help);

        window.setJMenuBar(menu);


        // set up the content pane
        Container contentPane = window.getContentPane();
        contentPane.setLayout(new BorderLayout());

        // the left (control) panel
        JPanel left = new JPanel(new BorderLayout());
        contentPane.add(left, BorderLayout.WEST);


        // the "control" container; first, the master "control" is a box layout
        Box control = new Box(BoxLayout.Y_AXIS);
        // The controls sit at the top of the left column and the connection block at the bottom
        // (see conbottom), so the left column's height is split between them.
        left.add(control, BorderLayout.NORTH);

        // the "range" controls

        // "panel" for the start/stop/samples fields
        JPanel rangecon1 = new JPanel();
        // GroupLayout needs each component placed in both the horizontal and the vertical group,
        // so every label and field below appears once in each.
        GroupLayout layout = new GroupLayout(rangecon1);
        rangecon1.setLayout(layout);
        lbstartfreq = new JLabel("Start (MHz)  ");
        startfreq = new JTextField("0.3", 8);
        lbstopfreq = new JLabel("Stop (MHz)  ");
        stopfreq = new JTextField("300.0", 8);
        lbsamples = new JLabel("Samples  ");
        samples = new JTextField("256", 8);

        SequentialGroup horizontal = layout.createSequentialGroup();

        // Horizontally there are two columns, labels then fields; parallel groups keep each
        // column's members aligned.
        horizontal.addGroup(layout.createParallelGroup().
                addComponent(lbstartfreq).addComponent(lbstopfreq).addComponent(lbsamples));
        horizontal.addGroup(layout.createParallelGroup().
                addComponent(startfreq).addComponent(stopfreq).addComponent(samples));

        layout.setHorizontalGroup(horizontal);

        SequentialGroup vertical = layout.createSequentialGroup();

        // Vertically there are three rows, each pairing one label with its field, so a label lines
        // up with the field beside it.
        vertical.addGroup(layout.createParallelGroup().
                addComponent(lbstartfreq).addComponent(startfreq));
        vertical.addGroup(layout.createParallelGroup().
                addComponent(lbstopfreq).addComponent(stopfreq));
        vertical.addGroup(layout.createParallelGroup().
                addComponent(lbsamples).addComponent(samples));

        layout.setVerticalGroup(vertical);

        // "panel" for the radio buttons
        JPanel rangecon = new JPanel();
        layout = new GroupLayout(rangecon);
        rangecon.setLayout(layout);
        // Putting both buttons in one group makes them exclusive; Frequency Sweep starts selected.
        ButtonGroup singlesweep = new ButtonGroup();
        single = handle(new JRadioButton("Single Frequency", false));
        sweep = handle(new JRadioButton("Frequency Sweep", true));
        singlesweep.add(single);
        singlesweep.add(sweep);

        // The start/stop/samples panel is nested as a single component under the two radio buttons
        // in both axis groups.
        layout.setHorizontalGroup(layout.createParallelGroup().addComponent(single).
                addComponent(sweep).
                addComponent(rangecon1));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(single).
                addComponent(sweep).
                addComponent(rangecon1));

        rangecon.setBorder(BorderFactory.createTitledBorder("Range"));
        control.add(rangecon);


        // the sweep controls
        JPanel freqsweep = new JPanel(new GridLayout(0, 1));
        ButtonGroup loglinear = new ButtonGroup();
        freqsweep.add(linear = handle(new JRadioButton("Linear", true)));
        freqsweep.add(logarithmic = handle(new JRadioButton("Logarithmic", false)));
        loglinear.add(linear);
        loglinear.add(logarithmic);
        // Repeat is not passed to handle, so it fires no events to the listener; its state can
        // only be read from the field.
        freqsweep.add(repeat = new JCheckBox("Repeat", false));
        // Starts with a single empty entry and disabled; the constructor never enables it.
        freqsweep.add(modesel = handle(new JComboBox(new String[]{""})));
        modesel.setEnabled(false);
        freqsweep.add(go = handle(new JButton("Go")));
        freqsweep.add(stop = handle(new JButton("Stop")));
        // Hidden at start; it still holds a slot in the one-column grid.
        freqsweep.add(progress = new JProgressBar());
        progress.setVisible(false);
        freqsweep.setBorder(BorderFactory.createTitledBorder("Frequency Sweep"));
        control.add(freqsweep);



        // the series controls
        JPanel series = new JPanel(new GridLayout(0, 1));

            GridBagConstraints constraints = new GridBagConstraints();
            GridBagLayout gridbag;
            // The traces panel is built on a GridBagLayout, and the same constraints object is
            // changed and reused for each component; setConstraints copies its values, so later
            // changes do not affect components already placed.
            series = new JPanel(gridbag = new GridBagLayout());
            constraints.fill = GridBagConstraints.BOTH;

        // REMAINDER ends the row after each component, so the combo box, type label and check box
        // each take a full row, and weightx 1.0 lets them widen with the panel.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0;
        gridbag.setConstraints(seriesbox = handle(new JComboBox()), constraints);
        series.add(seriesbox);
        seriestype = new JLabel("None Selected");
        // Disabled so the label shows greyed text, starting with "None Selected".
        seriestype.setEnabled(false);

            gridbag.setConstraints(seriestype, constraints);
            series.add(seriestype);
        displayseries = handle(new JCheckBox("Display on Chart", false));

            gridbag.setConstraints(displayseries, constraints);
            series.add(displayseries);

        // RELATIVE makes New the next-to-last cell of its row, and the REMAINDER on Delete closes
        // the same row, so the two buttons sit side by side.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(newseries = handle(new JButton("New")), constraints);
        series.add(newseries);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(delete = handle(new JButton("Delete")), constraints);
        series.add(delete);

        series.setBorder(BorderFactory.createTitledBorder("Traces"));
        control.add(series);


        // the z0 and difference selector
        constraints = new GridBagConstraints();
        JPanel display = new JPanel(gridbag = new GridBagLayout());
        constraints.fill = GridBagConstraints.BOTH;

                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.weightx = 1.0;
                JLabel lbz0 = new JLabel("Z0 (\u03A9)  ");
                    // The Z0 label is next-to-last and the field ends the row, so they share one
                    // row. The label keeps weightx 1.0 while the field is set to 0.0, so extra
                    // width goes to the label's column.
                    constraints.gridwidth = GridBagConstraints.RELATIVE;
                    gridbag.setConstraints(lbz0, constraints);
                    display.add(lbz0);
                    constraints.gridwidth = GridBagConstraints.REMAINDER;
                    constraints.weightx = 0.0;
                    gridbag.setConstraints(z0 = handle(new JTextField("", 8)), constraints);
                    display.add(z0);

                // Reset so the Difference label and its combo box each fill a whole row at full
                // weight.
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.weightx = 1.0;
                JLabel lbdiffsel = new JLabel("Difference");
                    gridbag.setConstraints(lbdiffsel, constraints);
                    display.add(lbdiffsel);
                    gridbag.setConstraints(diffsel = handle(new JComboBox()), constraints);
                    display.add(diffsel);
                    diffsel.setRenderer(new DiffSelRenderer());


        display.setBorder(BorderFactory.createTitledBorder("Display"));
        control.add(display);


        // the difference channel display
        for(int i = 0; i < 4; i++) {

            diff[i] = new JPanel(new GridLayout(3, 2));

            for(int j = 0; j < 6; j++) {

                // GridLayout(3, 2) fills row by row, so j = 0 and 1 form the top row, 2 and 3 the
                // middle and 4 and 5 the bottom; difflabel[2][3], for example, is the right-hand
                // label of the middle row in the third panel.
                diff[i].add(difflabel[i][j] = new JLabel("V"));

            }

            diff[i].setBorder(BorderFactory.createTitledBorder("Placeholder"));
            control.add(diff[i]);
            diff[i].setVisible(false);

        }



        // the bottom left of the control panel is the "connection"
        JPanel conbottom = new JPanel(new BorderLayout());

        // container for filler between the control pane and connection stuff
        conbottom.add(watermark = new JLabel(), BorderLayout.CENTER);

        JPanel connection = new JPanel(new GridLayout(0, 1));
        connection.add(connectionstatus = new JLabel("not connected"));
        connection.add(connect = handle(new JButton("Connect")));
        connection.setBorder(BorderFactory.createTitledBorder("Connection"));
        conbottom.add(connection, BorderLayout.SOUTH);
        left.add(conbottom, BorderLayout.SOUTH);


        // the main split pane: table and charts
        JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // With resize weight 0, all extra width from a larger window goes to the chart side and
        // the table keeps its width.
        right.setResizeWeight(0);
        // Puts the divider 450 pixels from the left edge of the split pane.
        right.setDividerLocation(450);   // start in a reasonable location
        right.setOneTouchExpandable(true);

        contentPane.add(right, BorderLayout.CENTER);



        // the "table" component
        right.setLeftComponent(tablecontainer = new JPanel());
        tablecontainer.setLayout(new BorderLayout());
        JPanel tabletop = new JPanel(new BorderLayout());
        tablecontainer.add(tabletop, BorderLayout.NORTH);
        // JTable shows its column header only inside a JScrollPane, which is also what lets long
        // tables scroll.
        tablecontainer.add(new JScrollPane(table = new JTable()), BorderLayout.CENTER);
        tableradio = new Box(BoxLayout.X_AXIS);
        tabletop.add(tableradio, BorderLayout.CENTER);
        // the box on the left with display information
        tabledisplay = handle(new JComboBox());
        appendunits = handle(new JCheckBox("Append Units", true));
        Box tdap = new Box(BoxLayout.X_AXIS);
        tdap.add(tabledisplay);
        tdap.add(appendunits);
        tabletop.add(tdap, BorderLayout.WEST);

        // make the top panel small; otherwise it will try to be big when it's got lots of radios
        tabletop.setMinimumSize(new Dimension(0, 0));



        // the "chart" component
        JPanel invisibility_bracing = new JPanel(new BorderLayout());
        // The split pane's right side is this wrapper rather than chartcontainer itself, so the
        // split pane keeps its right component whatever is later done to chartcontainer.
        right.setRightComponent(invisibility_bracing);
        invisibility_bracing.add(chartcontainer = new JPanel(), BorderLayout.CENTER);
        chartcontainer.setLayout(new BorderLayout());
        JPanel charttop = new JPanel(new BorderLayout());
        chartcontainer.add(charttop, BorderLayout.NORTH);
        // Passed to handle, but as a plain JPanel it matches none of the types addListener checks,
        // so it gets no listener from it.
        chart = handle(new JPanel(new BorderLayout()));
        chartcontainer.add(chart, BorderLayout.CENTER);
        chartradio = new Box(BoxLayout.X_AXIS);
        charttop.add(chartradio, BorderLayout.CENTER);
        // the box on the left with display information
        Box wfcd = new Box(BoxLayout.X_AXIS);
        // Starts checked; like the other handled check boxes, toggling it sends an action event.
        with_frequency = handle(new JCheckBox("With Frequency", true));
        wfcd.add(with_frequency);
        chartdisplay = handle(new JComboBox());
        wfcd.add(chartdisplay);
        charttop.add(wfcd, BorderLayout.WEST);

        // make the top panel small; otherwise it will try to be big when it's got lots of radios
        charttop.setMinimumSize(new Dimension(0, 0));




        // pack lays out every component first. The 900 by 700 size becomes the frame's normal
        // size, which it returns to when restored from the maximised state set next.
        window.pack();
        window.setSize(new Dimension(900, 700));
        window.setExtendedState(Frame.MAXIMIZED_BOTH);

    }

}
