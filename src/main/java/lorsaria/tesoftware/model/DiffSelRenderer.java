/*
 * Renderer for the Difference combo box: shows a Series by its name and the leading empty slot of
 * DiffSelModel as "None", in the list's normal and selection colours.
 */
package lorsaria.tesoftware.model;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import lorsaria.tesoftware.util.Series;

public class DiffSelRenderer extends JLabel implements ListCellRenderer {

	public DiffSelRenderer() {
		setHorizontalAlignment(JLabel.LEFT);
		setVerticalAlignment(JLabel.CENTER);
		setOpaque(true);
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
		setFont(list.getFont());
		setText(value instanceof Series ? ((Series) value).name : "None");
		return this;
	}
}
