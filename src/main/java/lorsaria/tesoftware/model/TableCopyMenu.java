/*
 * Right-click menu for the data table: Copy puts the selected cells, or the whole table when
 * nothing is selected, on the system clipboard as tab-separated rows, as spreadsheets paste them.
 */
package lorsaria.tesoftware.model;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class TableCopyMenu extends MouseAdapter implements ActionListener {

	JTable table;
	JPopupMenu menu = new JPopupMenu();
	JMenuItem copy = new JMenuItem("Copy");

	public TableCopyMenu(JTable table) {
		this.table = table;
		copy.addActionListener(this);
		menu.add(copy);
	}

	// The popup trigger comes on press on some systems and on release on others.
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) menu.show(table, e.getX(), e.getY());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) menu.show(table, e.getX(), e.getY());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if (rows.length == 0 || cols.length == 0) {
			rows = new int[table.getRowCount()];
			for (int i = 0; i < rows.length; i++) rows[i] = i;
			cols = new int[table.getColumnCount()];
			for (int i = 0; i < cols.length; i++) cols[i] = i;
		}
		StringBuilder text = new StringBuilder();
		for (int r : rows) {
			for (int c = 0; c < cols.length; c++) {
				if (c > 0) text.append('\t');
				Object v = table.getValueAt(r, cols[c]);
				text.append(v == null ? "" : v.toString().trim());
			}
			text.append('\n');
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
			new StringSelection(text.toString()), null);
	}
}
