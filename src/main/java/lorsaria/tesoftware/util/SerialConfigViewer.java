/*
 * Non-modal dialog that shows the serial port in use and its line settings, and lets the user pick
 * a port and a baud rate. The port combo box reads straight from si.portlist through
 * PortSelectModel, and a java.util.Timer refreshes that list every 10 seconds until the window
 * closes. Connect runs si.discover on the event thread and then refreshes the labels. A baud
 * change reaches si.setBaudrate only while a port name is set, and the baudrate_changeable flag
 * keeps label updates from being taken as user choices.
 */
package lorsaria.tesoftware.util;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.io.SerialInterface;
import lorsaria.tesoftware.view.GUI;

/*
 * Dialog displaying serial port status information and parameters
 */
public class SerialConfigViewer extends JDialog implements ActionListener, WindowListener {

	SerialInterface si;
	Brain brain;
	GUI gui;

	JComboBox portselect;
	JButton connect;

	JLabel status;
	JLabel length;
	JLabel parity;
	JLabel stopbits;
	JComboBox baudrate;

	Timer timer;

	/**
	 * False while updateLabels or displayTrying set the baud combo box, so the action events those
	 * changes fire are ignored by actionPerformed.
	 */
	boolean baudrate_changeable = false;

	/**
	 * Keeps no list of its own: size and elements come live from si.portlist, and only the
	 * selection is stored here.
	 */
	private class PortSelectModel extends AbstractListModel implements ComboBoxModel {

		Object selected = null;

		/**
		 * Preselects the entry whose system name equals si.portname; with no match the selection
		 * stays null.
		 */
		public PortSelectModel() {
			// search for previously selected port
			for (int i = 0; i < si.portlist.size(); i++) {
				SerialPort sp = si.portlist.get(i);
				if (sp.getSystemPortName().equals(si.portname)) {
					setSelectedItem(sp);
					break;
				}
			}
		}

		private void populate() {
			si.updatePortList();
			fireContentsChanged(this, -1, -1);
		}

		@Override
		public void setSelectedItem(Object anItem) {
			// Items not in the current port list are ignored, and the previous selection is kept.
			if (si.portlist.contains(anItem)) {
				selected = anItem;
			}
		}

		@Override
		public Object getSelectedItem() {
			return selected;
		}

		@Override
		public int getSize() {
			return si.portlist.size();
		}

		@Override
		public Object getElementAt(int index) {
			// Indexes past the current size of si.portlist give null instead of an exception.
			if (si.portlist.size() <= index) {
				return null;
			}
			return si.portlist.get(index);
		}
	}

	/**
	 * Shows each SerialPort by its system port name, and a null value as empty text.
	 */
	private class PortSelectRenderer extends JLabel implements ListCellRenderer {

		public PortSelectRenderer() {
			setHorizontalAlignment(JLabel.LEFT);
			setVerticalAlignment(JLabel.CENTER);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// Opaque only when selected, so the selection colours paint while other rows show the
			// list behind them.
			setOpaque(isSelected);

			if (value == null) {
				setText("");
			}

			if (value instanceof SerialPort) {
				setText(((SerialPort) value).getSystemPortName());
			}

			return this;
		}
	}

	public SerialConfigViewer(GUI gui, Brain brain, SerialInterface si) {
		super(gui.window, "Serial Configuration", false);

		this.gui = gui;
		this.brain = brain;
		this.si = si;

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout gb;
		setLayout(gb = new GridBagLayout());
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0d;
		c.insets = new Insets(4, 4, 4, 4);

		JLabel lb;

		portselect = new JComboBox(new PortSelectModel());
		portselect.setRenderer(new PortSelectRenderer());

		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(portselect, c);
		add(portselect);

		connect = new JButton("Connect");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(connect, c);
		connect.addActionListener(this);
		add(connect);

		lb = new JLabel("Status:");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		status = new JLabel("--", JLabel.RIGHT);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(status, c);
		add(status);

		lb = new JLabel("Baud Rate:");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		baudrate = new JComboBox(new String[]{"9600", "115200"});
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(baudrate, c);
		add(baudrate);
		baudrate.addActionListener(this);

		lb = new JLabel("Word Length:");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		length = new JLabel("--", JLabel.RIGHT);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(length, c);
		add(length);

		lb = new JLabel("Parity:");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		parity = new JLabel("--", JLabel.RIGHT);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(parity, c);
		add(parity);

		lb = new JLabel("Stop Bits:");
		c.gridwidth = GridBagConstraints.RELATIVE;
		gb.setConstraints(lb, c);
		add(lb);

		stopbits = new JLabel("--", JLabel.RIGHT);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(stopbits, c);
		add(stopbits);

		pack();

		// Fixes the width at 220 pixels while keeping the packed height, then packs again to apply
		// it.
		Dimension d = getSize();
		d.width = 220;
		setPreferredSize(d);

		pack();
		setVisible(true);

		timer = new Timer();
		// First refresh after 10 seconds, then every 10 seconds; windowClosing cancels it.
		timer.schedule(new UpdateTask(), 10000L, 10000L);
		addWindowListener(this);

		updateLabels();
		baudrate_changeable = true;
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == connect) {
			SerialPort sp = (SerialPort) portselect.getSelectedItem();
			if (sp == null || !(sp instanceof SerialPort)) {
				return;
			}
			displayTrying();
			connect.setEnabled(false);
			portselect.setEnabled(false);
			gui.connect.setEnabled(false);
			// Repaints both windows at once because the discovery below blocks the event thread,
			// and queued repaints would wait until it returns.
			gui.connect.paintAll(gui.connect.getGraphics());
			paintAll(getGraphics());
			si.discover((SerialPort) portselect.getSelectedItem());
			updateLabels();
			connect.setEnabled(true);
			portselect.setEnabled(true);
			gui.connect.setEnabled(true);
		}

		if (o == baudrate && baudrate_changeable) {
			String s = (String) baudrate.getSelectedItem();
			if (si.portname != null) {
				int rate = Misc.parseI(s);
				// Only the two offered rates are passed on; any other value returns with no
				// change.
				if (rate != 9600 && rate != 115200) {
					return;
				}
				si.setBaudrate(rate);
				updateLabels();
			}
		}
	}

	private class UpdateTask extends TimerTask {

		public void run() {
			// The list is rebuilt on the event thread, which the combo box reads it from.
			SwingUtilities.invokeLater(() -> ((PortSelectModel) portselect.getModel()).populate());
		}
	}

	private void updateLabels() {
		baudrate_changeable = false;

		// A non-null si.portname counts as connected; word length, parity and stop bits are fixed
		// text, not read from the port.
		boolean iscon = si.portname != null;
		status.setText(iscon ? "connected" : "unconnected");
		// Selecting the item fires an action event, which is ignored because baudrate_changeable
		// is false here.
		baudrate.setSelectedItem(String.format("%d", si.baudrate));
		baudrate.setEnabled(iscon);
		length.setText(iscon ? "8 bits" : "--");
		parity.setText(iscon ? "none" : "--");
		stopbits.setText(iscon ? "1 bit" : "--");

		baudrate_changeable = true;
	}

	private void displayTrying() {
		baudrate_changeable = false;

		status.setText("trying");
		baudrate.setEnabled(false);
		length.setText("--");
		parity.setText("--");
		stopbits.setText("--");

		baudrate_changeable = true;
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		// Stops the refresh timer; its thread is not a daemon, so without this it keeps running
		// after the dialog closes.
		timer.cancel();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}
}
