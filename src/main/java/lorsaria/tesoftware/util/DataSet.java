/*
 * Holds a list of Series and finds the ones a Translator can use, judging each Series by the class
 * of its first point and skipping empty ones. The counting and lookup methods apply identical
 * filters, so getCompatible(n) for n below countCompatible always returns a Series.
 */
package lorsaria.tesoftware.util;

import java.util.ArrayList;

import lorsaria.tesoftware.model.Translator;

/**
 * A set of data series generated in the same location, environment, time, etc. Contains functionality to find a data series which can be translated to a particular desired series type.
 */

public class DataSet extends ArrayList<Series> {

	public int countCompatibleDisplayable(Translator tr) {
		int c=0;
		// The isEmpty check must come before get(0), otherwise an empty Series would throw.
		for (int i=0; i<size(); i++)
			if (get(i).display && !get(i).isEmpty() && tr.canUse(get(i).get(0).getClass()))
				c++;
		return c;
	}

	public int countCompatible(Translator tr) {
		int c=0;
		for (int i=0; i<size(); i++)
			if (!get(i).isEmpty() && tr.canUse(get(i).get(0).getClass()))
				c++;
		return c;
	}

	/**
	 * n indexes only the matching displayable series, not the whole list. For example, with
	 * matches at positions 1 and 4, n=1 returns the Series at 4; an n beyond the last match
	 * returns null.
	 */
	public Series getCompatibleDisplayable(int n, Translator tr) {
		for (int i=0; i<size(); i++)
			if (get(i).display && !get(i).isEmpty() && tr.canUse(get(i).get(0).getClass()))
				if (0==n--)
					return get(i);
		return null;
	}

	public Series getCompatible(int n, Translator tr) {
		for (int i=0; i<size(); i++)
			if (!get(i).isEmpty() && tr.canUse(get(i).get(0).getClass()))
				if (0==n--)
					return get(i);
		return null;
	}

}
