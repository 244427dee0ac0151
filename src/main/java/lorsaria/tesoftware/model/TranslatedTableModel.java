/*
 * Table model that shows the selected series through the translator picked in the table display
 * selector. Column 0 holds the domain value. Each further column holds one pair of dependent value
 * and display variant. Row and column counts and every cell are read live from the two selectors,
 * so a selection change needs only a data or structure event.
 */
package lorsaria.tesoftware.model;

import javax.swing.table.AbstractTableModel;

import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

public class TranslatedTableModel extends AbstractTableModel
{
	GUI gui;
	public TranslatedTableModel(GUI gui){ this.gui=gui; }
	public int getRowCount()
	{
		// The row count is 0 when no series is selected, when the series is empty, or when the
		// translator cannot use the type of the first point.
		Series s = (Series)gui.seriesbox.getSelectedItem();
		if(null==s) return 0;
		if(0==s.size()) return 0;
		Translator tr = (Translator) gui.tabledisplay.getSelectedItem();
		if(!tr.canUse(s.get(0).getClass())) return 0;
		return s.size();
	}
	public int getColumnCount()
	{
		Translator tr = (Translator) gui.tabledisplay.getSelectedItem();
		// One domain column plus one per pair of value and variant. For example, cnum 2 and rnum 3
		// give 7 columns.
		return 1+tr.cnum()*tr.rnum();
	}
	public Object getValueAt(int r,int c)
	{
		Series s = (Series)gui.seriesbox.getSelectedItem();
		if(null==s) return null;
		if(r>=s.size()) return null;
		DataPoint dp = s.get(r);
		Translator tr = (Translator) gui.tabledisplay.getSelectedItem();
		if(!tr.canUse(dp.getClass())) return null;
		// The domain value is printed with six decimals.
		if(0==c) return String.format("%.6f",tr.domainValue(s,r));
		c--;
		// The column is mapped to a pair of value and variant. For example, column 5 with rnum 3
		// becomes index 4, so chn is 1 and rgn is 1.
		int chn = c/tr.rnum(),rgn = c-chn*tr.rnum();
		double v = tr.translate(s,r,chn,rgn);
		String u = tr.isUnitPostFix(chn,rgn) ? tr.unit(chn,rgn) : null;
		u=null==u?"":u;
		// Values shown with a postfix unit use engineering prefixes and the unit text, and other
		// values use three decimals.
		return tr.isUnitPostFix(chn,rgn) ? engFormat(v)+u : defaultFormat(v);
	}
	public String getColumnName(int c)
	{
		Translator tr = (Translator) gui.tabledisplay.getSelectedItem();
		if(0==c) return tr.domainName();
		c--;
		int chn = c/tr.rnum(),rgn = c-chn*tr.rnum();
		String t = tr.columntitle(chn,rgn);
		String u = tr.unit(chn,rgn);
		// The unit goes in parentheses after the title only when it is non-null and is not shown
		// as a postfix in the cells.
		return t + (!(null==u || tr.isUnitPostFix(chn,rgn))?" ("+u+")":"");
	}
	
	String defaultFormat(double d){ return String.format("%.3f",d); }
	/**
	 * Scales the value by the largest matching SI prefix and formats it with three decimals and
	 * the prefix character. For example, 4700 gives "4.700k" and 0.0025 gives "2.500m". Unscaled
	 * values end in a space.
	 */
	String engFormat(double d)
	{
		char[] so = {' ','m','\u03bc','n','p'};
		double[] son = {1.0,1e-3,1e-6,1e-9,1e-12};
		char[] bo = {' ','k','M','G','T'};
		double[] bon = {1.0,1e3,1e6,1e9,1e12};
		// NaN is handled first so that it never reaches a magnitude comparison.
		if(Double.isNaN(d)) return "NaN";
		double dmag = Math.abs(d);
		// A magnitude of 1e15 or more stays in the largest prefix, and one below 1e-12, zero
		// included, uses the smallest. So 0 prints as "0.000p".
		if(dmag>=1000.0*bon[bon.length-1]) return String.format("%.3f%c", d/=bon[bon.length-1],bo[bo.length-1]);
		if(dmag<son[son.length-1]) return String.format("%.3f%c", d/=son[son.length-1],so[so.length-1]);
		for (int i=bon.length-1;i>=0 ;i--) if(dmag>=bon[i]) return String.format("%.3f%c", d/=bon[i],bo[i]);
		for(int i=0;i<son.length;i++) if(dmag>=son[i]) return String.format("%.3f%c", d/=son[i],so[i]);
		return null;
	}
}
