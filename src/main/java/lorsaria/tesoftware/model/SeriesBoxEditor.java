/*
 * Combo-box editor for the series selector that turns edited text into a Series: it renames the
 * series being edited or creates and adds a new one. It remembers the last Series passed to
 * setItem.
 */
package lorsaria.tesoftware.model;

import javax.swing.plaf.basic.BasicComboBoxEditor;

import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

public class SeriesBoxEditor extends BasicComboBoxEditor
{
	GUI gui = null;
	Series item = null;
	public SeriesBoxEditor(GUI gui)
	{
		this.gui=gui;
	}

	public Object getItem()
	{
		// There are three cases. A Series is kept as is. Text with a remembered series renames
		// that series in place. Text with no remembered series builds a new Series that is added
		// to the series box. In both text cases focus then moves off the window. Anything else
		// returns null.
		Object o = super.getItem();
		if (o instanceof Series) return item=(Series)o;			//standard replacement
		if (item!=null && o instanceof String)					//modification of existing series
		{ 
			item.name=(String)o;
			gui.window.transferFocus();
			return item;
		}
		if (item==null && o instanceof String)					//creation of new series
		{ 
			gui.seriesbox.addItem(item=new Series((String)o));
			gui.window.transferFocus();
			return item;
		}
		return null;
	}

	public void setItem(Object o)
	{
		super.setItem(o);
		// A non-Series value such as a blank entry clears the remembered series, so the next typed
		// text creates a new series instead of renaming one.
		item = o instanceof Series ? (Series)o : null;
	}
}
