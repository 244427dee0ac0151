/*
 * Contract for converting series points into displayed dependent values, with titles, units,
 * ranges and chart prefixes for each pair of value and variant. It also covers the radio buttons
 * that choose a variant and annotations stored per value and variant state.
 */
package lorsaria.tesoftware.model;

import javax.swing.JRadioButton;

import org.jfree.data.Range;

import lorsaria.tesoftware.util.Series;

public interface Translator
{	
	int cnum(); //Number of dependant values
	int rnum(); //Number of display variants for dependant values
	boolean isUnitPostFix(int cn,int rn); //Ensurence to make postfix unit w/o parentheses
	/**
	 * The point index i is translated for value c and variant r.
	 */
	double translate(Series s,int i,int c, int r); //Point translation
	String columntitle(int c, int r); //Title for subcolumn c, rn
	String unit(int c,int r); //Unit for subcolumn c, rn
	String title(); //Title for all columns
	Range defRange(int c, int r); //Default range for subcolumn c, rn
	String modname(String s, int i); //SeriesModifier table column title name
	Class preferredType(); //Series type preferred for display (Impedance, Reflection)
	boolean canUse(Class c); //Series type according to translator
	/**
	 * Radio buttons that choose the display variant.
	 */
	JRadioButton[] selecters();
	/**
	 * The argument is the chart or table that must be refreshed when a selector changes.
	 */
	void setUpdate(Object t);
	double domainValue(Series s, int i); //Domain value x with name domainName()
	String domainName();
	String chartPrefixSI(int c,int r);
	double chartPrefixMultiplier(int c,int r);
	boolean canBeLogarithmic();
	/**
	 * Number of selector states, used with cnum to size the annotation storage, and the state
	 * currently selected.
	 */
	int getSelecterStateCount();
	int getSelecterState();
	public void clearAllAnnotations();
	public void clearAnnotations(int cn, int selecter_state);
	/**
	 * Annotations are kept separately for each dependent value and selector state.
	 */
	Annotation[] getAnnotations(int cn, int selecter_state);
	void removeLastAnnotation(int cn, int selecter_state);
	void addAnnotation(int cn, int selecter_state, double domain_value, double range_value, String label);
	String getReferenceName();
	int countAnnotations();
	boolean hasFrequencylessEquivalent();
	
	/**
	 * A single labelled marker at a domain and range position.
	 */
	public static class Annotation
	{
		public double domain_value;
		public double range_value;
		public String label;
	}}
