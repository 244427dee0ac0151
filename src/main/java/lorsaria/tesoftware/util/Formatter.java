/*
 * Static helpers that turn doubles into display text. engFormat and engFormatMZ scale a value by a
 * power of 1000 and append an SI prefix letter; engFormatMZ also trims zeros through
 * formatMinimumZeros.
 */
package lorsaria.tesoftware.util;

public class Formatter
{
	public static String defaultFormat (double d)
	{
		return String.format("%.3f", d);
	}
	
	public static String formatMinimumZeros (double value)
	{
		if (Math.abs (value) < 1.0e-15)
			return "0";
		
		String rv = String.format("%.6f", value);
		int end;
		
		// Steps back over trailing zeros, and also drops a final decimal separator, which may be
		// ',' because String.format uses the default locale. Example: 2.5 gives "2.500000" and
		// then "2.5", while 3.0 gives "3".
		for (end = rv.length() - 1; '0' == rv.charAt(end); end--)
			;
		
		if ('.' != rv.charAt (end) && ',' != rv.charAt (end))
			end++;
		
		return rv.substring (0, end);
	}
	
	public static String engFormat(double d)
	{
		char so[] = {' ', 'm', '\u03BC', 'n', 'p' };
		double son[] = {1.0, 1e-3,   1e-6,   1e-9,  1e-12};
		char bo[] = {' ', 'k', 'M',    'G',   'T' };
		double bon[] = {1.0, 1e3,  1e6,    1e9,   1e12};
		
		if (Double.isNaN (d))
			return "NaN";
		
		double dmag = Math.abs (d);
		
		if (dmag >= 1000.0 * bon[bon.length - 1])
		{
			d /= bon[bon.length - 1];
			return String.format("%.3f%c", d, bo[bo.length - 1]);
		}
		
		if (dmag < son[son.length - 1])
		{
			d /= son[son.length - 1];
			return String.format("%.3f%c", d, so[so.length - 1]);
		}
		
		// Picks the largest factor not above the magnitude, so 4700 gives "4.700k" and 5 gives
		// "5.000 " with the space prefix.
		for (int i = bon.length - 1; i >= 0; i--)
			if (dmag >= bon[i])
			{
				d /= bon[i];
				return String.format("%.3f%c", d, bo[i]);
			}

		for (int i = 0; i < son.length; i++)
			if (dmag >= son[i])
			{
				d /= son[i];
				return String.format("%.3f%c", d, so[i]);
			}
		
		return null;
	}
	
	public static String engFormatMZ (double d)
	{
		char so[] = {' ', 'm', '\u03BC', 'n', 'p' };
		double son[] = {1.0, 1e-3,   1e-6,   1e-9,  1e-12};
		char bo[] = {' ', 'k', 'M',    'G',   'T' };
		double bon[] = {1.0, 1e3,  1e6,    1e9,   1e12};
		
		if (Double.isNaN (d))
			return "NaN";
		
		// Unlike engFormat, magnitudes below 1e-15 give "0", and mantissas are trimmed, so 4700
		// gives "4.7k".
		if (Math.abs (d) < 0.001 * son[son.length - 1])
			return "0";
		
		double dmag = Math.abs (d);
		
		if (dmag >= 1000.0 * bon[bon.length - 1])
		{
			d /= bon[bon.length - 1];
			return formatMinimumZeros(d) + bo[bo.length - 1];
		}
		
		if (dmag < son[son.length - 1])
		{
			d /= son[son.length - 1];
			return formatMinimumZeros(d) + so[so.length - 1];
		}
		
		for (int i = bon.length - 1; i >= 0; i--)
			if (dmag >= bon[i])
			{
				d /= bon[i];
				return formatMinimumZeros(d) + bo[i];
			}

		for (int i = 0; i < son.length; i++)
			if (dmag >= son[i])
			{
				d /= son[i];
				return formatMinimumZeros(d) + so[i];
			}
		
		return null;
	}
}
