/*
 * Combo-box model over a fixed translator list that shows only the translators able to use the
 * data type of the selected series. When no series with a first point is selected, it shows all of
 * them. Filtering runs on every query, so changing the series changes the visible entries without
 * changing the stored list.
 */
package lorsaria.tesoftware.model;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

public class TranslatorSelectorModel extends AbstractListModel implements MutableComboBoxModel, ListDataListener
{
	GUI gui;
	Translator selected = null;
	ArrayList<Translator> elements;
	public TranslatorSelectorModel(GUI gui,Translator[] initial)
	{
		this.gui=gui;
		elements = new ArrayList<Translator>();
		for(int i=0;i<initial.length;i++) elements.add(initial[i]);
	}
	public ArrayList<Translator> getInnerArray(){return elements;}
	public int getSize()
	{
		int count=0;
		Object s = gui.seriesbox.getSelectedItem();
		// The full list is shown when there is no selected series, when it is empty, or when its
		// first point is null.
		if(!(s instanceof Series)) return elements.size();
		if(((Series)s).size()<1) return elements.size();
		Object dp = ((Series)s).get(0);
		if(null==dp) return elements.size();
		Class c = dp.getClass();
		for(int i=0;i<elements.size();i++)
		{
			// Only translators that accept the class of the first point are counted.
			if(elements.get(i).canUse(c)) count++;
		}
		return count;
	}
	public Object getElementAt(int i)
	{
		Object s = gui.seriesbox.getSelectedItem();
		if(!(s instanceof Series)) return elements.get(i);
		if(((Series)s).size()<1) return elements.get(i);
		Object dp = ((Series)s).get(0);
		if(null==dp) return elements.get(i);
		Class c = dp.getClass();
		// Returns the i-th translator that can use the type. For example, with A, B and C where
		// only B cannot, index 1 gives C. Indices past the filtered count give null.
		for(int j=0;j<elements.size();j++) if(elements.get(j).canUse(c)) if(i--==0) return elements.get(j);
		return null;
	}
	public void addElement(Object e)
	{
		// Non-translators are ignored, and no list event is fired.
		if(e instanceof Translator) elements.add((Translator)e);
	}
	public void removeElement(Object o){}
	public void insertElementAt(Object e, int i){}
	public void removeElementAt(int i){}
	/**
	 * The selection changes only to a translator already in the list. Other values leave the
	 * previous selection, and a non-Translator argument fails the cast.
	 */
	public void setSelectedItem(Object o){ if(elements.contains((Translator)o)) selected=(Translator)o; }
	public Object getSelectedItem(){ return selected; }
	/**
	 * The event range uses the filtered size.
	 */
	public void extFireAllChanged(){ fireContentsChanged(this,0,getSize()-1); }
	public void intervalAdded(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
	public void intervalRemoved(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
	public void contentsChanged(ListDataEvent lde) { throw new UnsupportedOperationException("Not supported yet."); }
}
