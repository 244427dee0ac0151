/*
 * Runs all serial traffic with the analyzer units through jSerialComm. discover opens each
 * candidate port at 9600 and then 115200 baud, sends "V", and parses the identification reply to
 * set model, version, frequency limits and the GUI controls. Incoming bytes are split at carriage
 * returns into serialEvent. While update_enabled is false, each line is queued for read, so
 * writeCommandAndConfirm can pair a command with its reply. While it is true, lines are treated as
 * sweep data: they are parsed, stored into storage at index, and reported to updater. startscan
 * validates input, sets the data format and saves the sweep parameters, then sendSweepCommand
 * starts the sweep; endsweep trims the results and optionally restarts the sweep.
 */
package lorsaria.tesoftware.io;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Misc;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

/**
 * Performs all serial port communication with the TE analyzers,
 * including automatic detection and connection of the correct port, settings,
 * and verification of a compatible remote unit. Also sends commands and data
 * from the rest of the program to the unit, and parses the unit's responses
 * back into the rest of the program.
 */
public class SerialInterface implements SerialPortMessageListener {

    /**
     * Every status and control change goes to this GUI.
     */
    GUI gui;
    Brain brain;
    /**
     * port, in, out and bufout are set together by openPort, and port and out are cleared by
     * closePort. write needs bufout to be set.
     */
    public SerialPort port = null;
    public String portname = null;
    public InputStream in = null;
    public OutputStream out = null;
    public BufferedWriter bufout = null;
    /**
     * Serial speed used by openPort. discover leaves it at the rate the unit answered on, and
     * setBaudrate overwrites it with the rate the unit reports.
     */
    public int baudrate;
    /**
     * Zero means no unit is identified; discover sets it to the four digits after "TE" in the
     * identification reply.
     */
    public int model;
    public double version;
    /**
     * Valid scan and single-reading range, in MHz, set by setFreqLims from model.
     */
    public double minfreq;
    public double maxfreq;
    public double minscanfreq = 0.5;
    
    /**
     * Saved by startscan; serialEvent uses them to work out each reading's frequency, and
     * sendSweepCommand resends them on every repeat.
     */
    double startfreq, stopfreq;
    /**
     * index is the slot in storage for the next reading and is reset to 0 at the start of each
     * sweep.
     */
    int samples, index;
    boolean sweeplog, repeat, is4param;
    /**
     * Sweep command text, written last by sendSweepCommand.
     */
    String sweep_command;
    /**
     * Holds one DataPoint per reading, or, when is4param is set, four Series at positions 0 to 3.
     */
    ArrayList storage;
    SerialProgressUpdater updater = null;
    /**
     * Gate for singlefreq.
     */
    boolean allowmanual = false;
    /**
     * When null, parseData decodes replies itself as magnitude 'A' angle.
     */
    DataPoint parser = null;
    /**
     * Milliseconds; used both by openPort and as the wait in read.
     */
    private final int rxtimeout = 500;
    boolean portopen = false;
    /**
     * Set by stopscan so that a later "END" line does not call endsweep; closePort clears it.
     */
    boolean stopflag = false;
    /**
     * Set when a write fails, which makes the next openPort rebuild portlist; cleared by a good
     * write and by discover.
     */
    boolean errorflag = false;
    /**
     * Selects the route in serialEvent: false queues lines for read, true treats them as sweep
     * data.
     */
    boolean update_enabled = false;
    /**
     * Holds at most 100 lines; when it is full, add throws inside serialEvent and the line is
     * dropped.
     */
    ArrayBlockingQueue<String> received = null;
    
    public ArrayList<SerialPort> portlist = null; // for holding serial ports that are found.

    /**
     * Create a SerialInterface for a program.
     * @param gui GUI associated with the program.
     * @param brain Brain associated with the program.
     */
    public SerialInterface(GUI gui, Brain brain) {
        this.gui = gui;
        this.brain = brain;
        this.received = new ArrayBlockingQueue<>(100);
    }

    /** Set the frequency limits appropriate for the current model number. */
    private void setFreqLims() {
        // Model numbers not listed below leave minfreq and maxfreq at their previous values.
        minscanfreq = 0.5;
        switch (model) {
            case 1000: minfreq = .5; maxfreq = 150; break;
            case 3000: minfreq = .03; maxfreq = 300; break;
            case 3001: minfreq = .03; maxfreq = 300; break;
            case 3002: minfreq = .03; maxfreq = 300; break;
        }
    }

    /**
     * Most public entry points call this with false first, so replies land in the received queue
     * instead of being taken as sweep data.
     */
    public void setSerialUpdateEnabled(boolean b) {
        this.update_enabled = b;
    }

    // shutter port
    /**
     * Close the port. Closes the output streams and releases the port.
     */
    public void closePort() {
        // Disabled before anything else, so a line arriving during the close is queued rather than
        // written into storage.
        this.setSerialUpdateEnabled(false);
        if (!this.portopen) {
            System.err.println("closePort(): port not open");
            return;
        }
        else if (this.port != null && this.portopen) {
            // Stale replies are cleared so the next session's read cannot return them.
            this.received.clear();
            try {
                this.bufout.close();
                this.out.close();
            } catch (IOException ex) {
                Logger.getLogger(SerialInterface.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The listener is detached before the close, so no more serialEvent calls arrive for
            // this port.
            this.port.removeDataListener();
            this.port.closePort();
            this.port = null;
            this.out = null;
            this.portopen = false;
            // Reset so the next sweep's "END" line is handled again.
            this.stopflag = false;
            System.err.println("closePort(): port closed");
        }
    }
    
    /**
     * Takes a fresh snapshot of the system's ports, replacing the previous list; openPort looks up
     * portname in it.
     */
    public void updatePortList() {
        SerialPort allports[] = SerialPort.getCommPorts();
        this.portlist = new ArrayList<>();
        for (int i = 0; i < allports.length; i++) {
            this.portlist.add(allports[i]);
        }
    }

    /**
     * Opens the port described by portname using the settings contained in baudrate.
     * Uses the val(ue)s of those fields and tries to associate the port with the
     * InputStream, OutputStream, and BufferedWriter.  Automatically adds a serial
     * event listener to the port (to handle serial events).
     * @return Success (true) or failure(false) of the port opening.
     */
    public boolean openPort() {
        this.setSerialUpdateEnabled(false);
        // Saved so the label can be put back after the temporary "testing port..." text when the
        // open succeeds.
        String statustext = this.gui.connectionstatus.getText();
        if (true == this.portopen) {
            System.err.println("openPort(): port already open");
            return false;
        }
        if (null == this.portname) {
            System.err.println("openPort(): portname is null");
            return false;
        }
        // After a failed write, the port list is rebuilt, so a port that vanished or reappeared is
        // looked up afresh.
        if (this.errorflag) {
            this.gui.connectionstatus.setText("getting port list...");
            this.updatePortList();
            this.errorflag = false;
        }
        boolean foundport = false;
        SerialPort sp = null;
        this.gui.connectionstatus.setText("testing port...");
        // Linear search by system name. portlist must already be filled, by updatePortList or
        // discover, before the first call.
        for (int i = 0; i < this.portlist.size(); i++) {
            try {
                sp = this.portlist.get(i);
                if (sp.getSystemPortName().equals(this.portname)) {
                    foundport = true;
                    break;
                }
            } catch (Throwable ex) {
            }
        }
        if (!foundport) {
            System.err.println("openPort(): port no longer exists");
            this.portname = null;
            this.gui.connectionstatus.setText("no unit detected");
            return false;
        }
        System.err.println("openPort(): port " + sp.getSystemPortName() + " exists");

        // port exists, try to open it:
        try {
            System.err.println("trying open port");
            // Closing first releases the port in case it was left open, before it is opened again.
            sp.closePort();
            if (!sp.openPort(this.rxtimeout)) {
                throw(new Exception("Could not open port"));
            }
            this.port = sp;
            System.err.println("trying set params");
            // Uses 8 data bits, 1 stop bit and no parity at the current baudrate.
            if (!this.port.setComPortParameters(this.baudrate, 8, 1, SerialPort.NO_PARITY)) {
                throw(new Exception("Could not set serial port paramms"));
            }
            System.err.println("getting io streams");
            this.out = this.port.getOutputStream();
            this.in = this.port.getInputStream();
            // write sends all text through this buffered writer.
            this.bufout = new BufferedWriter(new OutputStreamWriter(this.out));
            System.err.println("trying add listener");
            // Any earlier listener is removed before this one is added, so each message reaches
            // serialEvent once.
            this.port.removeDataListener();
            if (!this.port.addDataListener(this)) {
                throw(new Exception("could not add serial port handler"));
            }
            System.err.println("alright!");
        } catch (Throwable ex) {
            System.err.println("openPort(): " + ex.toString());
            if (this.port != null) {
                this.port.closePort();
            }
            this.received.clear();
            this.out = null;
            this.in = null;
            this.portname = null;
            this.gui.connectionstatus.setText("no unit detected");
            return false;
        }
        // portopen is set only after every step above has succeeded.
        this.portopen = true;
        this.gui.connectionstatus.setText(statustext);
        System.err.println("openPort(): port opened");
        return true;
    }
    
    /**
     * Write a string to the serial port, with commas replaced by periods.
     * The string will not have a newline appended.
     * @param s The string to be sent.
     */
    public void write(String s) {
        // String.format follows the default locale, so a value such as 0.5 can come out as
        // "S0,500000"; this turns it into "S0.500000". Commas anywhere else in s are changed as
        // well.
        s = s.replace(',', '.');
        // Flushed at once so the command leaves before read starts waiting. An IOException sets
        // errorflag, which the next openPort acts on.
        try {
            this.bufout.write(s);
            this.bufout.flush();
        } catch (IOException ex) {
            System.err.println("write(): write failed!");
            this.errorflag = true;
            return;
        }
        this.errorflag = false;
    }
    
    /**
     * Reads a line received from the serial port, waiting up to 500ms.
     * @return The read line, or null upon a timeout or an error.
     */
    public String read() {
        String rv = null;
        try {
            // Waits up to 500 ms for a line queued by serialEvent; poll returns null on timeout.
            rv = this.received.poll(this.rxtimeout, TimeUnit.MILLISECONDS);
        } catch (Throwable ex) {
            rv = null;
        }
        return rv;
    }
    
    /**
     * Empties both the queued lines and any bytes still pending on the input stream. Exceptions
     * are ignored, for example when in is null.
     */
    public void clearInputBuffer() {
        this.received.clear();
        int n = 0;
        try {
            n = this.in.available();
            for (int i = 0; i < n; i++) {
                this.in.read();
            }
        } catch (Throwable e) {}
    }

    /**
     * Writes a command to the port, then waits for a reply.
     * @param s the command to send.
     * @return The reply string, or null in the case of no reply.
     */
    public String writeCommandAndConfirm(String s) {
        // Disables sweep handling so the reply is queued and can be read below.
        this.setSerialUpdateEnabled(false);
        this.clearInputBuffer();
        String reply;
        // Makes up to five attempts, resending s each time, so the worst case is about 2.5 s. A
        // whitespace-only line trims to "" in serialEvent and ends the call with null at once,
        // without retrying.
        for (int i = 0; i < 5; i++) {
            System.err.println("writeCommandAndConfirm(): command: " + s);
            this.write(s);
            reply = this.read();
            if (null != reply) {
                if (reply.isEmpty()) {
                    System.err.println("writeCommandAndConfirm(): no reply!");
                    return null;
                }
                System.err.println("writeCommandAndConfirm(): reply: " + reply);
                return reply;
            }
        }
        System.err.println("writeCommandAndConfirm(): no reply!");
        return null;
    }

    /**
     * Autodetects the model number and establishes communication with the unit.
     * If successful, sets the model and version variables.  If not, sets the
     * connectionstatus label to "no unit detected".
     */
    public void discover(SerialPort target) {
        String s;
        int mdl = 0;
        double vsn = 0;
        this.errorflag = false;
        if (this.port != null) {
            this.port.closePort();
        }
        ArrayList<SerialPort> searchlist = null;
        // A given target limits the search to that one port; otherwise the whole port list is
        // rebuilt and searched.
        if (target != null) {
            searchlist = new ArrayList<>();
            searchlist.add(target);
        } else {
            this.gui.connectionstatus.setText("getting port list...");
            this.updatePortList();
            searchlist = this.portlist;
        }
        for (int i = 0; i < searchlist.size(); i++) {
            // Each port is tried at two speeds: 9600, then 9600 + 105600 = 115200. The next step,
            // 220800, exceeds 115200 and ends the loop.
            baudrate = 9600;
            while (baudrate <= 115200) {
                // Each attempt opens the port, sends "V" and closes again, so only the identity
                // and baudrate are kept.
                closePort();
                this.portname = searchlist.get(i).getSystemPortName();
                gui.connectionstatus.setText("searching - " + portname);
                s = openPort() ? writeCommandAndConfirm("V") : null;
                closePort();
                // Expected layout is "TE", four model digits, " F/W V" and a three-character
                // version. For example, "TE3002 F/W V2.1" gives model 3002 and version 2.1.
                // Non-digits in the model field make parseInt throw out of discover.
                if (s != null && s.length() >= 15 && s.substring(0, 2).compareTo("TE") == 0) {
                    mdl = Integer.parseInt(s.substring(2, 6));
                    // Model 1000 is accepted only when brain.allow1000 is set.
                    if (1000 != mdl || this.brain.allow1000) {
                        if (s.substring(6, 12).compareTo(" F/W V") == 0) {
                            vsn = java.lang.Double.parseDouble(s.substring(12, 15));
                            gui.connectionstatus.setText("TE" + mdl + " V" + vsn + " on " + this.portname);
                            this.model = mdl;
                            this.version = vsn;
                            this.brain.setScanEnabled(true);
                            this.setFreqLims();
                            // A 3001 gets a fixed Reflection mode, a 3002 can choose S11 or S21,
                            // and any other model gets a fixed Impedance mode.
                            switch (this.model) {
                                case 3001:
                                    gui.modesel.setModel(new DefaultComboBoxModel<>(new String[]{"Reflection"}));
                                    gui.modesel.setSelectedIndex(0);
                                    gui.modesel.setEnabled(false);
                                    break;
                                case 3002:
                                    gui.modesel.setModel(new DefaultComboBoxModel<>(new String[]{"S11     (Reflection)", "S21     (Transmission)", "S-Parameters"}));
                                    gui.modesel.setSelectedIndex(0);
                                    gui.modesel.setEnabled(true);
                                    break;
                                default:
                                    gui.modesel.setModel(new DefaultComboBoxModel<>(new String[]{"Impedance"}));
                                    gui.modesel.setSelectedIndex(0);
                                    gui.modesel.setEnabled(false);
                                    break;
                            }
                            if (this.model == 1000) {
                                // set default freqs to 0.5, 150 MHz for te1000
                                gui.startfreq.setText("0.5");
                                gui.stopfreq.setText("150.0");
                            } else {
                                gui.startfreq.setText("0.3");
                                gui.stopfreq.setText("300.0");
                            }
                            this.setmenuitemsenabled();
                            this.gui.connect.setEnabled(true);
                            // Stops at the first match. The port is left closed, with portname and
                            // baudrate ready for the next openPort.
                            return;
                        }
                    }
                }
                this.baudrate += 105600;
            }
        }
        // No port answered: the identity is cleared, and model 0 makes setmenuitemsenabled disable
        // every analysis menu.
        this.portname = null;
        this.model = 0;
        this.version = 0;
        gui.connectionstatus.setText("no unit detected");
        this.brain.setScanEnabled(false);
        gui.modesel.setModel(new DefaultComboBoxModel<>(new String[]{""}));
        gui.modesel.setSelectedIndex(0);
        gui.modesel.setEnabled(false);
        this.setmenuitemsenabled();
        this.gui.connect.setEnabled(true);
    }

    /**
     * Sets the baudrate of the port to the given value.
     * @param baud Baud rate
     * @return Success (true) or failure
     */
    private boolean setspeed(int baud) {
        // Changes only the local port settings. A null port throws inside the try, and the
        // exception is logged and gives false.
        try {
            if (!this.port.setComPortParameters(baud, 8, 1, SerialPort.NO_PARITY)) {
                throw(new Exception("could not set serial port parameters"));
            }
            return true;
        } catch (Throwable ex) {
            Logger.getLogger(SerialInterface.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * Attempts to set the baudrate on the unit.
     * @param baudrate Baud rate
     * @return Success (true) or failure
     */
    public boolean setBaudrate(int baudrate) {
        String reply;
        // Opens at the current baudrate. Each early false return below closes the port again.
        if (!this.openPort()) {
            return false;
        }

        // The command is CR, then baud rate, then two CRs in a row.
        // The reply should start with 'Changing' and end with the actual
        // baud rate, which should equal baudrate.
        reply = this.writeCommandAndConfirm("Cbaud\r" + baudrate + "\r\r");
        if (null == reply) {
            this.closePort();
            return false;
        }
        if (!reply.startsWith("Changing")) {
            this.closePort();
            return false;
        }
        // Takes the last space-separated token, so a reply ending " 115200" gives 115200. The
        // field is overwritten even when the value does not match.
        this.baudrate = Misc.parseI(reply.substring(reply.lastIndexOf(' ')).trim());
        if (this.baudrate != baudrate) {
            this.closePort();
            return false;
        }
        this.closePort();
        return true;
    }

    /**
     * Calibration read/write and the signal scan need a 3000-series model; the remaining tools
     * need any identified unit.
     */
    private void setmenuitemsenabled() {
        this.gui.menu_calreadwrite.setEnabled(this.model >= 3000);
        this.gui.menu_sigscan.setEnabled(this.model >= 3000);
        this.gui.menu_characimpd.setEnabled(this.model > 0);
        this.gui.menu_vfact.setEnabled(this.model > 0);
        this.gui.menu_distfault.setEnabled(this.model > 0);
        this.gui.menu_crystalcalc.setEnabled(this.model > 0);
        this.gui.menu_eleclength.setEnabled(this.model > 0);
        this.gui.menu_qfactor.setEnabled(this.model > 0);
    }
    
    /**
     * Initiates a frequency sweep.  Checks the input, sets the data format on
     * the unit, warns if the scan goes outside the calibrated range, stores the
     * scan parameters, then calls sendSweepCommand.
     * @param startfreq Start frequency for scan
     * @param stopfreq Stop frequency for scan
     * @param samples Number of samples to take in the scan
     * @param parser The Datapoint object to be given completed readings for parsing
     * @param com Sweep command to send.  Also specifies log or linear scaling
     * @param repeat Whether to repeat the scan
     * @param storage Series or Series[] to store incoming data.  Incoming data
     *          must match this in type, or an error will result.
     * @param updater Object to recieve updates on scan progress
     * @param is4param Whether to scan all 4 S-params
     */
    public void startscan(double startfreq, double stopfreq, int samples, DataPoint parser, String com, boolean repeat, ArrayList/*Series|Series[]*/ storage, SerialProgressUpdater updater, boolean is4param) {
        // 3000-series units allow up to 10000 samples, others 1000. For example, a model 1000 with
        // minfreq 0.5 rejects a start of 0.3 with "Bad input" and closes the port.
        int maxsamples = (this.model >= 3000) ? 10000 : 1000;
        if (Double.isNaN(startfreq) || Double.isNaN(stopfreq)
            || startfreq > stopfreq
            || samples < 1 || maxsamples < samples
            || startfreq < this.minfreq || this.maxfreq < startfreq
            || stopfreq < this.minfreq
                || this.maxfreq < stopfreq) {
            JOptionPane.showMessageDialog(this.gui.window, "Bad input", "Error", JOptionPane.ERROR_MESSAGE);
            this.closePort();
            return;
        }

        // set the data format:
        this.setMode(parser);
        // Sent after setMode, so recZ is the format in force for a four-parameter scan.
        if (is4param) {
            this.writeCommandAndConfirm("Cformat\rrecZ\r");
        }

        // check the scan freqs against the calibrated freqs:
        if (this.model > 3000 && !com.startsWith("B")) {
            String reply = null; // read reply
            double calstart = Double.NaN, calstop = Double.NaN; // parsed cal freqs
            if (null != (reply = this.writeCommandAndConfirm("K"))) {
                calstart = Misc.parseD(reply) / 1e6;
            }
            if (null != (reply = this.writeCommandAndConfirm("L"))) {
                calstop = Misc.parseD(reply) / 1e6;
            }
            if (!Double.isNaN(calstart) && !Double.isNaN(calstop)) {
                if (startfreq < calstart || stopfreq > calstop) {
                    new Thread(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(gui.window, "Scan goes outside calibrated range", "Warning", JOptionPane.ERROR_MESSAGE);
                        }
                    }).start();
                }
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(gui.window, "No response from unit", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }).start();
            }
        }

        // for TE3002, record the calibration type:
        if (this.model == 3002) {
            String reply;
            if (null == (reply = this.writeCommandAndConfirm("J"))) {
                reply = "?";
            }
            if (is4param) {
                ((Series)storage.get(0)).caltype = reply.trim();
                ((Series)storage.get(1)).caltype = reply.trim();
                ((Series)storage.get(2)).caltype = reply.trim();
                ((Series)storage.get(3)).caltype = reply.trim();
            } else {
                ((Series)storage).caltype = reply.trim();
            }
        }

        // store the parameters of this scan:
        this.startfreq = startfreq;
        this.stopfreq = stopfreq;
        this.samples = samples;
        // A command starting with "G" selects log spacing of the reading frequencies in
        // serialEvent.
        this.sweeplog = com.startsWith("G");
        this.repeat = repeat;
        this.storage = storage;
        this.updater = updater;
        this.sweep_command = com;
        this.is4param = is4param;

        // Readings overwrite storage from slot 0, so data from an earlier sweep is replaced rather
        // than appended to.
        this.index = 0;
        this.sendSweepCommand();
    }
    
    /**
     * The parser is stored even when null. The format is chosen by exact class, so a subclass of
     * these types sends no format command.
     */
    public void setMode(DataPoint parser) {
        this.parser = parser;
        if (parser == null) return;

        Class c = parser.getClass();
        if (c.equals(DataPoint.Impedance.class)) {
            this.writeCommandAndConfirm("Cformat\rrecZ\r");
        }
        if (c.equals(DataPoint.Reflection.class) || c.equals(DataPoint.Transmission.class)
                || c.equals(DataPoint.SParameters.class)) {
            this.writeCommandAndConfirm("Cformat\rrecS\r");
        }
    }
    
    /**
     * Sets whether manual readings may be taken.  Call this with false after a
     * scan is complete (or after calibration, or at other times when a unit may
     * be in use, for whatever reason), then call it with true when it becomes
     * appropriate to take manual readings again.  Call with true after successful
     * connection to a unit.
     */
    public void enableManual(boolean allowmanual) {
        this.allowmanual = allowmanual;
    }
    
    /**
     * Takes a reading at a single frequency.
     * @param f The frequency (in MHZ) at which to take the reading
     * @return An intransient datapoint containing the reading, or null if there's an error
     */
    public DataPoint singlefreq(double f) {
        // Returns null when f is outside the model's range or manual readings are disabled.
        if (f < this.minfreq || f > this.maxfreq || !this.allowmanual)
            return null;
        else {
            // With updater null, serialEvent stores no sweep data, so the scan's series cannot be
            // touched by this reading.
            this.storage = null;
            this.updater = null;
            DataPoint parsed = null;
            String reply;
            // Resends while a reply arrives but cannot be parsed; only a missing reply ends the
            // loop with null. For example, 10.5 is sent as "F10.500000\r".
            while (parsed == null) {
                reply = this.writeCommandAndConfirm(String.format("F%.6f\r", f));
                if (null == reply) {
                    return null;
                }
                parsed = this.parseData(f, reply);
            }
            return parsed;
        }
    }
    
    /**
     * Stop the scan in progress by sending a carriage return to the unit.
     * Also stops repeating the scan and disallows manual readings.
     */
    public void stopscan() {
        this.setSerialUpdateEnabled(false);
        if (!this.portopen) {
            System.err.println("stopscan(): port not open");
            return;
        }
        // Set before the carriage return is sent, so any "END" line is not taken as a finished
        // sweep until closePort clears the flag. With no port open there is no sweep to end.
        this.stopflag = true;
        this.write("\r");
        if (this.updater != null) {
            // Reported as index of index, meaning complete.
            this.updater.SerialProgressUpdate(this.index, this.index);
        }
        this.repeat = false;
        this.allowmanual = false;
    }
    
    @Override
    public void serialEvent(SerialPortEvent e) {
        // Each event carries one message ending at the carriage return delimiter; trim strips that
        // return, and a whitespace-only message becomes "".
        String s = new String(e.getReceivedData()).trim();
        System.err.println("serialEvent: received: " + s);
        if (!this.update_enabled) {
            try {
                this.received.add(s);
                return;
            } catch (Throwable e1) {
                return;
            }
        }
        System.err.println("received async: " + s);
        if (this.updater != null) {
            // Sync lines are reported as progress -1 of samples.
            if (s.startsWith("INT") || s.startsWith("BEGIN") || s.contains(" Z ") || s.contains(" S ")) { // sync message
                this.updater.SerialProgressUpdate(-1, this.samples);
            }
            // A data line starts with a digit or a minus sign; anything else falls through to the
            // "END" check.
            if (!s.isEmpty() && (('0' <= s.charAt(0) && s.charAt(0) <= '9') || s.charAt(0) == '-')) {
                // q runs from 0 to 1 across the sweep. For example, with samples 5 and index 2, q
                // is 0.5: linear 1 to 9 MHz gives 5, and log 1 to 100 gives 100^0.5 = 10. With one
                // sample the division would be 0/0, so q is forced to 0.
                double q = (double)this.index / (this.samples - 1); // range from 0 to 1
                if (this.samples == 1) q = 0;
                double freq = this.sweeplog ? startfreq * java.lang.Math.pow(stopfreq / startfreq, q) :
                    this.startfreq + (this.stopfreq - this.startfreq) * q;

                // Each line yields four points, placed at index in series 0 to 3, replacing an
                // earlier sweep's entry or appending. The frequency computed above is not used
                // here.
                if (this.is4param) {
                    DataPoint[] dp = DataPoint.parseSerialSParameters(s);
                    if (null != dp) {
                        for (int i = 0; i < 4; i++) {
                            if (this.index < ((Series)this.storage.get(i)).size()) {
                                ((Series)this.storage.get(i)).set(this.index, dp[i]);
                            } else {
                                ((Series)this.storage.get(i)).add(this.index, dp[i]);
                            }
                        }
                        this.updater.SerialProgressUpdate(this.index, this.samples);
                        this.index++;
                    }
                } else {
                    // An unparsable line is ignored and does not advance index.
                    DataPoint dp = this.parseData(freq, s);
                    if (null != dp) {
                        if (this.index < this.storage.size()) {
                            this.storage.set(this.index, dp);
                        } else {
                            this.storage.add(this.index, dp);
                        }
                        this.updater.SerialProgressUpdate(this.index, this.samples);
                        this.index++;
                    }
                }
                // A one-sample sweep ends after its first reading, without waiting for "END".
                if (this.samples == 1) {
                    this.endsweep();
                }
            }
            if (s.startsWith("END") && !this.stopflag) { // end of sweep
                this.endsweep();
            }
        }
    }
    
    /**
     * Disables sweep handling, then trims storage down to samples, since entries can remain from
     * an earlier, longer sweep.
     */
    private void endsweep() {
        this.setSerialUpdateEnabled(false);
        if (this.is4param) {
            for (int i = 0; i < 4; i++) {
                Series s = (Series)this.storage.get(i);
                if (s.size() > this.samples) {
                    while (s.size() > this.samples) {
                        s.remove(this.samples);
                    }
                }
            }
        } else {
            if (this.storage.size() > this.samples) {
                while (this.storage.size() > this.samples) {
                    this.storage.remove(this.samples);
                }
                if (this.updater != null) {
                    // After trimming, progress is reported as index - 1 of index.
                    this.updater.SerialProgressUpdate(this.index - 1, this.index);
                }
            }
        }
        // Repeats restart from slot 0 with the same saved parameters. The commands go out from
        // another thread, since their replies arrive on this serial event thread.
        if (this.repeat) {
            this.index = 0;
            new Thread(this::sendSweepCommand).start();
        } else {
            if (this.updater != null) {
                this.updater.SerialProgressUpdate(this.index, this.index);
            }
        }
    }

    private void sendSweepCommand() {
        // For every model, sweep handling is enabled just before the write that starts the sweep,
        // so even a reading sent at once is parsed as sweep data.
        // Model 1000 receives start, stop, points and the command in one unconfirmed write.
        if (1000 == this.model) {
            this.setSerialUpdateEnabled(true);
            this.write(String.format("S%f\rE%f\rP%d\r%s", startfreq, stopfreq, samples, sweep_command));
        } else {
            // Each setting is confirmed in turn while sweep handling is off, so its reply goes to
            // the queue.
            this.writeCommandAndConfirm(String.format("S%f\r", startfreq));
            this.writeCommandAndConfirm(String.format("E%f\r", stopfreq));
            this.writeCommandAndConfirm(String.format("P%d\r", samples));
            this.setSerialUpdateEnabled(true);
            this.write(sweep_command); // This should result in the scan running. MUST be the last command.
        }
    }
    
    /**
     * With no parser, "50A90" gives magnitude 50 and angle 90 degrees, converted to pi/2 radians
     * and stored as an Impedance at f. With a parser, f is not used.
     */
    private DataPoint parseData(double f, String s) {
        if (this.parser == null) {
            // magnitude and angle in degrees, separated by 'A'
            int ai = s.indexOf('A');
            if (ai < 0) return null;
            double mag = Misc.parseD(s.substring(0, ai));
            double angle = Misc.parseD(s.substring(ai + 1)) * (java.lang.Math.PI / 180);
            return new DataPoint.Impedance(f, Complex.pol(mag, angle));
        } else return this.parser.parseSerialString(s);
    }
    
    @Override
    public int getListeningEvents() {
        // Only data-received events reach serialEvent.
        return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
    }
    
    @Override
    public byte[] getMessageDelimiter() {
        // 0x0D is carriage return, the end of each unit message.
        return new byte[] { (byte)0x0D };
    }
    
    @Override
    public boolean delimiterIndicatesEndOfMessage() {
        // With this true, each event's data ends at the delimiter, so serialEvent gets one line
        // per call.
        return true;
    }

    /** Interface for observers of serial port progress */
    public interface SerialProgressUpdater {
        /**
         * Called with (-1, samples) for sync lines, (index, samples) per reading, and (n, n) when
         * the sweep ends or is stopped.
         */
        void SerialProgressUpdate(int periodscompleted, int totalperiods);
    }
}
