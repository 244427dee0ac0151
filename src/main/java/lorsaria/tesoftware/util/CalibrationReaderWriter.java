/*
 * Shows a small non-modal dialog that moves a calibration between the analyser and a text file.
 * The user picks a file, then presses read or write, and a worker thread runs the serial exchange.
 * The file starts with one header line holding the calibration type, kit, start and end values.
 * After that come rows of hex bytes, 32 bytes to a row. During a transfer the dialog's controls
 * and the main window's go button are disabled, and they are re-enabled at the end of run or in
 * fail.
 */
package lorsaria.tesoftware.util;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

/**
 * The same instance is both the button listener and the Runnable, so each read or write press sets
 * mode and then starts a new thread that runs run on this object.
 */
public class CalibrationReaderWriter extends JDialog implements Runnable, ActionListener{
    SerialInterface si; Brain brain; GUI gui;
    
    JTextField filename; JButton search, read, write;
    JProgressBar progress;
    
    /**
     * mode is set on the event thread just before the worker starts, and run's switch reads it;
     * the initial 0 matches neither case, so the switch does nothing.
     */
    private final int mode_write = 1, mode_read = 2; int mode = 0;
    
    /**
     * 50 pages of 512 bytes make 25,600 bytes, which at 32 bytes per row is 800 hex rows in the
     * file.
     */
    private final int pages = 50;
    
    public CalibrationReaderWriter(GUI gui, Brain brain, SerialInterface si){
        super(gui.window, "Calibration Read/Write", false);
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
        filename = new JTextField("calibration.cal", 30);
        c.gridwidth = GridBagConstraints.RELATIVE;
        gb.setConstraints(filename, c);
        add(filename);
        //
        search = new JButton("search...");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(search, c);
        add(search);
        search.addActionListener(this);
        //
        progress = new JProgressBar(); c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(progress, c);
        add(progress);
        progress.setEnabled(false);
        //
        read = new JButton("Read From Unit"); c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(read, c);
        add(read);
        // Read and write start enabled only when the main go button is enabled and the unit's
        // model number is at least 3000.
        read.setEnabled(gui.go.isEnabled() && si.model>=3000);
        read.addActionListener(this);
        //
        write = new JButton("Write To Unit"); c.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(write, c);
        add(write);
        write.setEnabled(gui.go.isEnabled() && si.model>=3000);
        write.addActionListener(this);
        //
        pack();
        setVisible(true);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if(o==search){ 
            JFileChooser fc = new JFileChooser(brain.lastopened);
            FileNameExtensionFilter fcfilter = new FileNameExtensionFilter("calibration files (*.cal)", "cal");
            fc.setFileFilter(fcfilter);
            // showOpenDialog returns APPROVE_OPTION only on approve, so cancelling or an error
            // leaves the filename field unchanged.
            if(JFileChooser.APPROVE_OPTION!=fc.showOpenDialog(gui.window)){return;}
            brain.lastopened = fc.getSelectedFile();
            String fn = fc.getSelectedFile().getPath();
            // The suffix test is case-sensitive for just ".cal" and ".CAL", so "data" becomes
            // "data.cal" and "x.Cal" becomes "x.Cal.cal".
            if(!fn.endsWith(".CAL") && ! fn.endsWith(".cal")){ fn += ".cal"; }
            filename.setText(fn);
        }
        if(o==write){ mode = mode_write; new Thread(this).start(); }
        if(o==read){ mode = mode_read; new Thread(this).start(); }
    }

    @Override
    public void run() {
        // This early return comes before any input is disabled, so there is nothing to restore.
        if(!si.openPort()){ JOptionPane.showMessageDialog(gui.window, "Could not connect to Analyser", "Error", JOptionPane.ERROR_MESSAGE); return; }
        // This disables the main go button along with this dialog's fields for the whole transfer.
        si.setSerialUpdateEnabled(false); setinputenabled(false);
        // A maximum of 800 fits both modes: read adds 16 for each of the 50 pages, and write adds
        // 1 for each row of an 800-row file.
        progress.setMaximum(800); progress.setValue(0); progress.setEnabled(true);
        si.setSerialUpdateEnabled(false);
        
        File f = new File(filename.getText());
        // Declared out here so the catch below can close whichever file is open.
        PrintStream ps = null;
        BufferedReader br = null;
        try{
        switch(mode){
            case mode_read:
            {
                // PrintStream creates or truncates the file before the unit is contacted, so a
                // later failure leaves it empty or partly written.
                ps = new PrintStream(f);
                String oldtype;
                // The first "J" reply is kept as oldtype so the unit's calibration type can be put
                // back at the end.
                if(null == (oldtype = si.writeCommandAndConfirm("J"))){
                    fail("could not contact unit"); ps.close(); return;
                }
                // Model 3002 skips the switch to the CUSTOM calibration type.
                if(si.model!=3002){
                    si.writeCommandAndConfirm("Ccaltype\rCUSTOM\r");
                }
                String type = si.writeCommandAndConfirm("J");
                String kit = si.writeCommandAndConfirm("H");
                String start = si.writeCommandAndConfirm("K");
                String end = si.writeCommandAndConfirm("L");
                if(null==type || null==kit || null==start || null==end){ fail("could not contact unit"); ps.close(); return; }
                // The header holds the four trimmed replies in the same order that write mode
                // reads them back: type, kit, start, end.
                ps.println(type.trim()+","+kit.trim()+","+start.trim()+","+end.trim());
                // The binary dump is read from the port's stream, not split into lines by the
                // data listener, which is put back afterwards.
                si.port.removeDataListener();
                si.port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 0);
                si.write("DBin\r");
                byte[] calbuf = new byte[512*pages];
                for(int i = 0; i<512*pages; i++){
                    // (i & 0x1FF) is zero once every 512 bytes, so this runs 50 times and adds 16
                    // each time, which brings the bar to 800.
                    if(0==(i & 0x01FF)){ progress.setValue(progress.getValue()+16); }
                    calbuf[i] = (byte)si.in.read();
                }
                si.port.addDataListener(si);
                int li = 0; 
                for(int i = 0; i<512*pages; i++){
                    // toHex gives two lowercase digits per byte, so each row is 64 characters and
                    // 25,600 bytes make 800 rows.
                    ps.print(toHex(calbuf[i]));
                    if(++li==32){ ps.println(""); li = 0; }
                }
                ps.close();
                // The saved type is restored here for every model, including 3002.
                si.writeCommandAndConfirm("Ccaltype\r" + oldtype.trim() + "\r");
            }
            break;
                
            case mode_write:
            {
                br = new BufferedReader(new FileReader(f));
                String oldtype;
                if(null==(oldtype = si.writeCommandAndConfirm("J"))){ 
                    fail("could not contact unit"); br.close(); return; 
                }
                if(si.model!=3002){
                    si.writeCommandAndConfirm("Ccaltype\rCUSTOM\r");
                }
                // The first line must hold four comma-separated fields; if fewer are present,
                // nextToken throws and the catch below handles it.
                String first = br.readLine();
                StringTokenizer stfirst = new StringTokenizer(first, ",");
                si.writeCommandAndConfirm("Ccaltype\r" + stfirst.nextToken().trim() + "\r");
                // A 200 ms pause follows each of the four setting commands before the next one is
                // sent.
                Thread.sleep(200);
                si.writeCommandAndConfirm("Ccalkit\r" + stfirst.nextToken().trim() + "\r");
                Thread.sleep(200);
                si.writeCommandAndConfirm("Ccalstart\r" + stfirst.nextToken().trim() + "\r");
                Thread.sleep(200);
                si.writeCommandAndConfirm("Ccalstop\r" + stfirst.nextToken().trim() + "\r");
                Thread.sleep(200);
                int written = 0;
                String response;
                // The unit must answer "UBin" with a reply containing "Ready" before any data
                // bytes go out.
                if(null==(response = si.writeCommandAndConfirm("UBin\r"))){
                    fail("could not contact unit"); br.close(); return; 
                }
                if(!response.contains("Ready")){ 
                    fail("could not contact unit"); br.close(); return;
                }
                for(String in = br.readLine(); in!=null; in = br.readLine()){
                    // Lines of three characters or fewer are skipped. The others are decoded two
                    // characters at a time, so an odd-length line runs past its end and lands in
                    // the catch.
                    if(in.length()>3){
                        byte[] out = new byte[in.length()/2];
                        for(int i = 0; i<in.length(); i+=2){
                            out[i/2] = fromHex(in.charAt(i), in.charAt(i+1));
                        }
                        si.out.write(out);
                        written += out.length;
                        // Once 512 or more bytes have gone out, for example 16 rows of 32, the
                        // unit must reply "OK". tries reaches 10 on the tenth pass, so up to nine
                        // reads happen before the write is abandoned.
                        if(written>=512){
                            int tries = 0; String reply = "";
                            while(!reply.contains("OK")){
                                if(10==++tries){ fail("could not confirm block, stopped writing"); br.close(); return; }
                                reply = si.read();
                            }
                            // written goes back to 0 rather than keeping any bytes past 512, so
                            // with 34-byte rows a count of 544 is dropped to 0.
                            written = 0; 
                        }
                        // The bar moves one step per data line, whether or not that line finished
                        // a block.
                        progress.setValue(progress.getValue()+1);
                    }
                }
                br.close();
                if(si.model!=3002){
                    si.writeCommandAndConfirm("Ccaltype\r" + oldtype.trim() + "\r");
                }
            }
            break;
        }
        }catch(Throwable ex){
            Logger.getLogger(CalibrationReaderWriter.class.getName()).log(Level.SEVERE, null, ex);
            if(ps!=null){ ps.close(); }
            try{ if(br!=null){ br.close(); } }catch(IOException e){ }
            JOptionPane.showMessageDialog(gui.window, "File doesn't exist or is not writeable", "Error", JOptionPane.ERROR_MESSAGE); }
        // Only the break and catch paths reach this point; the early returns above depend on fail
        // to close the port and re-enable the inputs.
        si.closePort();
        setinputenabled(true); progress.setEnabled(false); progress.setValue(0);
    }
    
    /**
     * Performs the same cleanup as the end of run after showing msg, so each caller returns right
     * after calling it.
     */
    private void fail(String msg){
        JOptionPane.showMessageDialog(gui.window, msg, "Error", JOptionPane.ERROR_MESSAGE);
        si.closePort(); setinputenabled(true); progress.setEnabled(false); progress.setValue(0);
    }
    
    private void setinputenabled(boolean b){
        filename.setEnabled(b); gui.go.setEnabled(b);
        search.setEnabled(b); read.setEnabled(b); write.setEnabled(b);
    }
    
    /**
     * Only the low 8 bits are used, so a negative byte works: -89 & 0xFF is 167, h is 10 and l is
     * 7, giving "a7".
     */
    private String toHex(int n){
        n &= 0xFF;
        int l = n & 0x0F, h = n/16;
        char[] a = new char[2];
        a[0] = (char)((h>=10) ? ('a'+h-10) : ('0'+h));
        a[1] = (char)((l>=10) ? ('a'+l-10) : ('0'+l));
        return new String(a);
    }
    
    /**
     * Reverses toHex for lowercase digits: 'a','7' gives 16*10+7 = 167, which casts to byte -89.
     * Any character below 'a' is treated as a decimal digit.
     */
    private byte fromHex(char h, char l){
        int hv = (h>='a') ? (10+h-'a') : (h-'0');
        int lv = (l>='a') ? (10+l-'a') : (l-'0');
        return (byte)(16*hv+lv);
    }
    
}
