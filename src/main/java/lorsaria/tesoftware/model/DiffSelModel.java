/*
 * Combo-box model that lists the series compatible with the translator chosen in the chart display
 * selector, behind a leading empty slot. Contents come from the shared data and selector on every
 * query rather than from a stored list, so the add, insert and remove calls have no effect.
 * Selection is held locally as a Series.
 */
package lorsaria.tesoftware.model;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

public class DiffSelModel extends AbstractListModel implements MutableComboBoxModel, ListDataListener
{
	GUI gui;
	Series selected = null;
	public DiffSelModel(GUI gui) { this.gui=gui; }
	/**
	 * The size is the number of series compatible with the current chart translator plus one for
	 * the empty slot, or 0 when no translator is selected. For example, three compatible series
	 * give a size of 4.
	 */
	public int getSize()
	{
		Translator tr = (Translator) gui.chartdisplay.getSelectedItem();
		if(null==tr) return 0;
		return gui.data.countCompatible(tr) + 1;
	}
	public Object getElementAt(int i)
	{
		// Index 0 and out-of-range indices give null; index i maps to compatible series i-1, so
		// index 1 is the first compatible series.
		if(0==i || i>=getSize()) return null;
		Translator tr = (Translator) gui.chartdisplay.getSelectedItem();
		return gui.data.getCompatible(i-1,tr);
	}
	public void addElement(Object e){}
	public void removeElement(Object o){}
	public void insertElementAt(Object e,int i){}
	public void removeElementAt(int i){}
	public void setSelectedItem(Object o){ selected=(Series)o; }
	public Object getSelectedItem(){ return selected; }
	/**
	 * The event covers indices 0 to getSize()-1.
	 */
	public void extFireAllChanged(){ fireContentsChanged(this,0,getSize()-1); }
	public void intervalAdded(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
	public void intervalRemoved(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
	public void contentsChanged(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
	
}
