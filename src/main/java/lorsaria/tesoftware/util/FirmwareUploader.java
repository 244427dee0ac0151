/*
 * Shows a non-modal dialog that writes an Intel HEX firmware file to the analyser over a chosen
 * serial port and then verifies it. The port list comes from a model that a background timer
 * refreshes every two seconds, and the file comes from a chooser. The write button starts run on a
 * new thread. run sends every file line, then rereads the file and compares each data record with
 * the lines the unit sends back, stopping at the end-of-file record. On failure, errorhandle
 * restores the controls, turns serial updates back on in si and closes any opened port.
 */
package lorsaria.tesoftware.util;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

public class FirmwareUploader extends JDialog implements Runnable, ActionListener
{
	SerialInterface si;
	Brain brain;
	GUI gui;
	JTextField filename;
	JButton search;
	JButton write;
	JProgressBar progress;
	JComboBox portselect;
	Timer timer;
	/**
	 * Cleared at the start of each run and set only after openPort succeeds, so errorhandle can
	 * tell whether there is a port to close.
	 */
	SerialPort port;
	
	/**
	 * Sets the progress maximum to pages * 32 = 6144. The bar advances one step per line sent,
	 * then restarts from zero and advances one step per record verified.
	 */
	private final int pages = 192;

	public FirmwareUploader (GUI gui, Brain brain, SerialInterface si)
	{
		super (gui.window, "Firmware Uploader", false);
		
		this.gui = gui;
		this.brain = brain;
		this.si = si;
		
		int response = JOptionPane.showConfirmDialog(gui.window, 	"This procedure will erase and rewrite the analyser's firmware. Do you want to proceed?", 
																	"Warning", JOptionPane.YES_NO_OPTION );

		// Only the No answer stops here; any other result goes on to build and show the dialog.
		if (response == JOptionPane.NO_OPTION)
		{
			dispose();
			return;
		}
		
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gb;
		setLayout(gb = new GridBagLayout());
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.insets = new Insets (4, 4, 4, 4);
		
		// --------------------------
		JLabel label = new JLabel ("Port:");
		// RELATIVE makes the label the next-to-last cell of its row, and REMAINDER lets the combo
		// box fill the rest of that row. The filename field and search button use the same
		// pairing.
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints (label, c);
		add (label);

		portselect = new JComboBox (new PortSelectModel());
		portselect.setRenderer (new PortSelectRenderer());
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints (portselect, c);
		add (portselect);

		// --------------------------
		filename = new JTextField ("...", 15);
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints (filename, c);
		add (filename);
		
		// --------------------------
		search = new JButton ("search...");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints (search, c);
		add (search);
		search.addActionListener (this);
		// --------------------------
		progress = new JProgressBar ();
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints (progress, c);
		add (progress);
		progress.setEnabled (false);
		// --------------------------
		write = new JButton ("Write To Unit");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints (write, c);
		add (write);
		write.addActionListener (this);
		// --------------------------
		
		// refresh the port select box periodically
		timer = new Timer ();
		// java.util.Timer runs the task on its own background thread, not on the Swing event
		// thread.
		timer.schedule (new UpdateTask (), 2000, 2000);
		// The timer's thread is not a daemon, so it is stopped when the dialog is closed.
		addWindowListener (new WindowAdapter ()
		{
			public void windowClosing (WindowEvent e) { timer.cancel (); }
		});
		
		pack();
		setVisible (true);
	}
	
	public void actionPerformed (ActionEvent e)
	{
		Object o = e.getSource();
		
		if (o == search)
		{
			JFileChooser fc;
			
			fc = new JFileChooser (brain.lastopened);
			FileNameExtensionFilter fcfilter = new FileNameExtensionFilter("Intel Hex Files (*.hex)", "hex");
			fc.setFileFilter(fcfilter);
			// Any result other than APPROVE_OPTION, such as cancel, leaves the filename unchanged.
			if (JFileChooser.APPROVE_OPTION != fc.showOpenDialog (gui.window))
				return;
			
			// do this so we know where to open file dialogs in the future
			brain.lastopened = fc.getSelectedFile();
			
			String fn = fc.getSelectedFile().getPath();
			
			filename.setText (fn);
		}
		
		if (o == write)
		{
			// The upload runs on its own thread, so its blocking serial reads stay off the event
			// thread.
			new Thread (this).start();
		}
	}
	
	public void run()
	{
		// the main method to load the firmware file
		
		JOptionPane.showMessageDialog (	gui.window,  	"Turn off the unit. Then, while holding down the \"System\" or\n" + 
														"\"System Z0\" button, turn the unit back on.",
														"Instruction", JOptionPane.INFORMATION_MESSAGE);
		
		setinputenabled (false);
		progress.setMaximum (pages * 32);
		progress.setValue (0);
		progress.setEnabled (true);
		
		si.setSerialUpdateEnabled (false);
		
		// open the port
		port = null;
		
		// This is null if no port matched si.portname and none was chosen; the resulting exception
		// is caught below as a failed open.
		SerialPort sp = (SerialPort) portselect.getSelectedItem();
		
		try
		{
			if (!sp.openPort (500))
				throw new Exception ("could not open serial port");
			port = sp;
		}
		catch (Throwable ex)
		{
			errorhandle ("Failed to open port");
			return; // save it from opening two dialog boxes when clicking the "ok" button
		}
		
		// set the baud rate
		try
		{
			// Sets 115200 baud, 8 data bits, 1 stop bit and no parity.
			if (!port.setComPortParameters (115200, 8, 1, SerialPort.NO_PARITY))
				throw new Exception ("could not set serial port parameters");

			port.removeDataListener();
			
			// set the read timeout to 2000ms
			if (!port.setComPortTimeouts (SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 2000))
				throw new Exception ("could not set serial receive timeout");
		}
		catch (Throwable ex)
		{
			errorhandle (ex.toString());
			return;
		}
		
		File f = new File (filename.getText());
		BufferedReader fileread = null;

		try
		{
			fileread = new BufferedReader (new FileReader (f));
			InputStream portin = port.getInputStream();
			OutputStream portout = port.getOutputStream();
			BufferedWriter portwrite = new BufferedWriter (new OutputStreamWriter (portout));
			String fileline, portline;
			
			// Write pass: every line, record or not, is sent with a carriage return and flushed at
			// once.
			while (null != (fileline = fileread.readLine()))
			{
				portwrite.write (fileline + "\r");
				portwrite.flush();
				progress.setValue (progress.getValue() + 1);
			}
			
			progress.setValue (0);
			fileread.close();
			// Reopening the file restarts it at the first line for the verify pass.
			fileread = new BufferedReader (new FileReader (f));
			BufferedReader portread = new BufferedReader (new InputStreamReader (portin));
			
			while (null != (fileline = fileread.readLine()))
			{
				if (!fileline.startsWith (":")) // not a hex line...
					continue;
				
				// Lines starting with ':00000001' are the Intel HEX end-of-file record (zero
				// length, address 0000, type 01). Verification stops there without waiting for a
				// reply.
				if (fileline.startsWith (":00000001")) // end of file
					break;
				
				// skip over non-hex response lines
				while (!(portline = retryReadLine (portread)).startsWith (":"));
				
				if (portline.startsWith (":00000001")) // end of file
					break;
				
				progress.setValue (progress.getValue() + 1);
				
				// otherwise, line must match
				if (!portline.equals (fileline))
				{
					errorhandle ("Verify failed");
					return;
				}
			}
		}
		catch (Throwable e)
		{
			System.err.println (e.toString());
			errorhandle ("File or Serial Port IO error");
			return;
		}
		finally
		{
			// The reader of whichever pass was running is closed on every path.
			try { if (null != fileread) fileread.close(); } catch (IOException ex) { }
		}
		
		// set port back to standard speed
		try
		{
			if (!port.setComPortParameters (115200, 8, 1, SerialPort.NO_PARITY))
				throw new Exception ("could not set serial port parameters");
		}
		catch (Throwable ex)
		{
			errorhandle ("Failed to reset port speed");
			return;
		}
		
		port.closePort ();
		
		JOptionPane.showMessageDialog (	gui.window,  	"Verify Succeeded.",
										"Success", JOptionPane.INFORMATION_MESSAGE);
		
		// all good
		si.setSerialUpdateEnabled (true);
		setinputenabled (true);
		progress.setValue (0);
		progress.setEnabled (false);
	}
	
	/**
	 * Disables or enables every input of this dialog together with gui.go, so a second upload
	 * can't be started while one runs.
	 */
	private void setinputenabled (boolean b)
	{
		filename.setEnabled (b);
		gui.go.setEnabled (b);
		search.setEnabled (b);
		write.setEnabled (b);
		portselect.setEnabled (b);
	}
	
	/**
	 * Failure path for run: it reports s and then undoes the state that run changed. Callers
	 * return right after it, so this is all the cleanup a failed upload gets.
	 */
	private void errorhandle (String s)
	{
		JOptionPane.showMessageDialog (	gui.window,  	s,
										"Error", JOptionPane.ERROR_MESSAGE);

		si.setSerialUpdateEnabled (true);
		progress.setEnabled (false);
		setinputenabled (true);
		progress.setValue (0);
		progress.setEnabled (false);
		// the port is still null when opening it failed
		if (null != port)
			port.closePort ();
	}
	
	/**
	 * Makes up to six readLine attempts in all and rethrows the sixth exception. The line is
	 * returned as read, including null at end of stream.
	 */
	private String retryReadLine (BufferedReader br) throws Throwable
	{
		int tries = 6;
		
		while (true)
		{
			try
			{
				return br.readLine();
			}
			catch (Throwable t)
			{
				if (0 == --tries)
					throw t;
			}
		}
	}
	
	/**
	 * Combo-box model over the ports from SerialPort.getCommPorts(). The constructor preselects
	 * the port whose system name equals si.portname and leaves nothing selected if none matches.
	 */
	private class PortSelectModel extends AbstractListModel implements ComboBoxModel
	{
		Object selected;
		ArrayList elements;
		
		public PortSelectModel()
		{
			selected = null;
			elements = new ArrayList();
			
			populate ();
			
			for (int i = 0; i < elements.size(); i++)
			{
				SerialPort sp = (SerialPort) elements.get (i);
				
				if (sp.getSystemPortName().equals (si.portname))
				{
					setSelectedItem (sp);
					break;
				}
			}
		}
		
		/**
		 * Replaces the whole list with the ports present now and leaves selected as it was.
		 */
		private void populate()
		{
			SerialPort allports[] = SerialPort.getCommPorts();

			elements.clear();
			
			for (int i = 0; i < allports.length; i++)
				elements.add (allports[i]);
			fireContentsChanged (this, -1, -1);
		}
		
		/**
		 * Ignores items that are not in the current list.
		 */
		public void setSelectedItem (Object anItem)
		{
			if (elements.contains (anItem))
				selected = anItem;
		}
		
		public Object getSelectedItem()		{ return selected; }
		public int getSize()				{ return elements.size(); }
		
		public Object getElementAt(int index)
		{
			// Indexes at or past the end return null, which the renderer shows as blank text.
			if (elements.size() <= index)
				return null;
			
			return elements.get (index);
		}
	}
	
	private class PortSelectRenderer extends JLabel implements ListCellRenderer
	{
		public PortSelectRenderer()
		{
			setHorizontalAlignment (LEFT);
			setVerticalAlignment (CENTER);
		}
		
		public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
		    if (isSelected)
		    {
		    	setBackground (list.getSelectionBackground());
		    	setForeground (list.getSelectionForeground());
		    }
		    else
		    {
		    	setBackground (list.getBackground());
		    	setForeground (list.getForeground());
		    }
			// Only selected rows paint their background; other rows are transparent over the list.
			setOpaque (isSelected);
			
			if (null == value)
				setText ("");
			
			if (value instanceof SerialPort)
			{
				SerialPort sp = (SerialPort) value;
				
				// Shows the same system port name that the model matches against si.portname.
				setText (sp.getSystemPortName());
			}
			
			return this;
		}
	}
	
	private class UpdateTask extends TimerTask
	{
		public void run()
		{
			// The list is rebuilt on the event thread, which the combo box reads it from.
			SwingUtilities.invokeLater (() -> ((PortSelectModel)portselect.getModel()).populate());
		}
	}
}
