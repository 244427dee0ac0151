/*
 * Combo-box model that exposes the shared series list and drives the rest of the display from the
 * selection. Adding and removing go straight to that list and fire list events. Selecting a series
 * sets the data type shown through the controller, updates the display checkbox, refreshes the
 * table and repaints both translator selectors. Removing a series also clears it from the
 * difference selector and moves the selection to a neighbour.
 */
package lorsaria.tesoftware.model;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Misc;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

public class SeriesBoxModel extends AbstractListModel implements MutableComboBoxModel, ListDataListener
{
	GUI gui;
	Brain brain;
	Series selected = null;
	
	public SeriesBoxModel(GUI gui, Brain brain){ this.gui=gui; this.brain=brain; };
	public int getSize(){ return gui.data.size(); }
	public Object getElementAt(int i){ return gui.data.get(i); }
			
	/**
	 * Only Series objects are accepted. A series without a colour gets one chosen by the
	 * controller, is appended at the end, and becomes the selection.
	 */
	public void addElement(Object e)
	{
		if(!(e instanceof Series)) return; 
		//autoselect color if none exists
		if (null==((Series)e).color)
		{
			((Series)e).color = brain.automaticSeriesColorSelect();
			// Prints the chosen colour in hex form to standard error.
			System.err.println(Misc.colorNameHex(((Series)e).color));
		}
		gui.data.add((Series)e);
		int i = gui.data.size()-1; 
		fireIntervalAdded(this,i,i);
		setSelectedItem(e);
	}
	public void removeElement(Object o)
	{
		// The difference selector is cleared before removal so that it does not keep pointing at a
		// series that has gone.
		if(o==gui.diffsel.getSelectedItem()) gui.diffsel.setSelectedItem(null);
		int i=gui.data.indexOf(o);
		if(i==-1) return;
		gui.data.remove(i); 
		fireIntervalRemoved(this,i,i); 
		// The selection falls back to the preceding series. For example, removing index 2 selects
		// the series now at index 1. Removing index 0 selects the new first series, or nothing if
		// the list is now empty.
		if(--i>=0) setSelectedItem(gui.data.get(i));
		else if(!gui.data.isEmpty()) setSelectedItem(gui.data.get(0)); 
		else setSelectedItem(null);
	}
	/**
	 * Inserting does not change the selection. Non-Series values are ignored.
	 */
	public void insertElementAt(Object e, int i)
	{
		if( !(e instanceof Series) ) return; 
		gui.data.add(i,(Series)e); //list inserting, elements from i on are shifted back
		fireIntervalAdded(this,i,i);
	}
	public void removeElementAt(int i)
	{
		// An index at or past the end is ignored. A negative index is not checked here and goes to
		// the list unchanged.
		if( i>=gui.data.size() ) return;
		gui.data.remove(i);
		fireIntervalRemoved(this,i,i);
	}
	public void setSelectedItem(Object o)
	{
		// A non-null object that is not in the list leaves the selection unchanged. It only resets
		// the display to the impedance type and refreshes the type display.
		if(!gui.data.contains(o) && o!=null)
		{
			brain.setDisplay(DataPoint.Impedance.class);
			brain.updateSeriesTypeDisplay();
			return;
		}
		selected = (Series) o;
		if (selected!=null)
		{
			// The display type follows the class of the first data point. An empty series or no
			// selection falls back to impedance.
			if(selected.size()>0)
			{
				DataPoint first = selected.get(0);
				brain.setDisplay(first.getClass());
			}
			else brain.setDisplay(DataPoint.Impedance.class);
		}
		else brain.setDisplay(DataPoint.Impedance.class);
		// After the change event, the display checkbox mirrors the series' own display flag, and
		// it is disabled when nothing is selected.
		fireContentsChanged(this,-1,-1);
		if(null==selected)
		{
			gui.displayseries.setSelected(false);
			gui.displayseries.setEnabled(false);
		}
		else
		{
			gui.displayseries.setSelected(selected.display);
			gui.displayseries.setEnabled(true);
		}
		((AbstractTableModel) gui.table.getModel()).fireTableDataChanged();
		// Both selectors are repainted directly so that their translator lists, which depend on
		// the selected series type, are redrawn at once.
		gui.chartdisplay.paint(gui.chartdisplay.getGraphics());
		gui.tabledisplay.paint(gui.tabledisplay.getGraphics());
		brain.updateSeriesTypeDisplay();
	}
	public Object getSelectedItem(){ return selected; }
	/**
	 * An empty list gives the range 0 to -1.
	 */
	public void extFireAllChanged(){ fireContentsChanged(this,0,gui.data.size()-1); }
	public void intervalAdded(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
	public void intervalRemoved(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
	public void contentsChanged(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
}
