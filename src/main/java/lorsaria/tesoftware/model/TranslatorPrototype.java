/*
 * Base translator with one dependent value, one variant and one selector state, which accepts
 * impedance and reflection series. It returns neutral titles, units and prefixes. Annotations live
 * in a flat list of lists with one entry for each pair of dependent value and selector state. The
 * radio selectors are wired to a listener that rebuilds the given chart or table when a button
 * becomes selected.
 */
package lorsaria.tesoftware.model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.jfree.data.Range;

import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Series;

public class TranslatorPrototype implements Translator
{	
	public TranslatorPrototype()
	{
		annotation_storage = new ArrayList<ArrayList<Annotation>>();
		// cnum() and getSelecterStateCount() are dispatched to subclass overrides even here, so
		// the storage is sized for the subclass's pairs.
		for(int i=0;i<cnum()*getSelecterStateCount();i++) annotation_storage.add(new ArrayList<Annotation>());
	}
	
	public int cnum(){ return 1; }
	public int rnum(){ return 1; }
	public boolean isUnitPostFix(int c,int r){ return false; }
	public double translate(Series s,int i,int c, int r){ return 0; }
	public String columntitle(int c, int r){ return ""; }
	public String unit(int c,int r){ return null; }
	public String title(){ return ""; }
	public Range defRange(int c, int r){ return null; }
	public String modname(String s, int i){ return s; }
	public Class preferredType(){ return DataPoint.Impedance.class; }
	public boolean canUse(Class c){ return c.equals(DataPoint.Impedance.class) || c.equals(DataPoint.Reflection.class); }
	/**
	 * The domain value is element 0 of the point.
	 */
	public double domainValue(Series s, int i){ return s.get(i).getElement(0); }
	public String domainName(){ return "Frequency (MHz)"; }
	public JRadioButton[] selecters(){ return new JRadioButton[0]; }
	/**
	 * Each selector loses only its last registered action listener before the new updater is
	 * added. Repeated calls therefore replace the previous updater only while it is still the last
	 * listener.
	 */
	public void setUpdate(Object o)
	{
		JRadioButton sel[]=selecters();
		ChartTableUpdater ctu = new ChartTableUpdater(o);
		for(int i=0;i<sel.length;i++)
		{
			ActionListener a[]=sel[i].getActionListeners();
			if(a.length!=0) sel[i].removeActionListener(a[a.length-1]);
			sel[i].addActionListener(ctu);
		}
	}
	public String chartPrefixSI(int c,int r){ return ""; }
	public boolean canBeLogarithmic(){ return true; }
	public double chartPrefixMultiplier(int c,int r){return 1.0;}
	public int getSelecterStateCount(){ return 1; }
	public int getSelecterState(){ return 0; }
	
	/**
	 * This null initializer runs before the constructor body, so the lists built in the
	 * constructor are kept.
	 */
	private ArrayList<ArrayList<Annotation>> annotation_storage = null;
	public void clearAllAnnotations()
	{
		annotation_storage = new ArrayList<ArrayList<Annotation>>();
		for(int i=0;i<cnum()*getSelecterStateCount();i++) annotation_storage.add(new ArrayList<Annotation>());
	}
	public void clearAnnotations(int cn, int selecter_state)
	{
		// The flat index is cn + selecter_state * cnum. For example, cnum 2, state 1 and cn 0 give
		// index 2. An out-of-range pair throws from the list.
		int asi = cn+selecter_state*cnum();
		annotation_storage.set(asi,new ArrayList<Annotation>());
	}
	public Annotation[] getAnnotations(int cn, int selecter_state)
	{
		int asi = cn+selecter_state*cnum();
		ArrayList<Annotation> rv = annotation_storage.get(asi);
		// A pair with no list yields an empty array.
		if(null==rv) return new Annotation[0];
		return rv.toArray(new Annotation[0]);
	}
	public void removeLastAnnotation(int cn, int selecter_state)
	{
		int asi = cn+selecter_state*cnum();
		ArrayList<Annotation> ca = annotation_storage.get(asi);
		if(null==ca) return;
		if(0==ca.size()) return;
		ca.remove(ca.size()-1);
	}
	public void addAnnotation(int cn, int selecter_state, double domain_value, double range_value, String label)
	{
		int asi = cn+selecter_state*cnum();
		ArrayList<Annotation>ca=annotation_storage.get(asi);
		// A missing list is recreated so that the annotation can still be stored.
		if(null==ca) annotation_storage.set(asi,ca=new ArrayList<Annotation>());
		Annotation a = new Annotation();
		a.domain_value=domain_value;
		a.range_value=range_value;
		a.label=label;
		ca.add(a);
	};
	public String getReferenceName(){ return "Prototype"; }
	/**
	 * Sums the annotation count over every pair of value and state.
	 */
	public int countAnnotations(){ int total=0; for(int i=0;i<cnum()*getSelecterStateCount(); i++)total+=annotation_storage.get(i).size();return total; }
	public boolean hasFrequencylessEquivalent(){ return true; }
	
	/**
	 * Refreshes its target when a selector fires.
	 */
	private class ChartTableUpdater implements ActionListener
	{		
		Object t;
		ChartTableUpdater(Object o){ t=o; }
		public void actionPerformed(ActionEvent e)
		{
			// Radio buttons also fire on deselection, and those events are ignored so that each
			// switch rebuilds only once.
			if (e.getSource() instanceof JRadioButton) if(!((JRadioButton)e.getSource()).isSelected()) return;
			// A chart target has its structure updated, and a table target gets a structure event
			// on its model, which also rebuilds the columns.
			if(t instanceof ChartCommon) ((ChartCommon)t).updateStructure();
			if(t instanceof JTable) ((AbstractTableModel)((JTable)t).getModel()).fireTableStructureChanged();
		};
	}
}
