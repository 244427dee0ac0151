/*
 * List of data points with a display name, an optional calibration label, a visibility flag and a
 * colour; toString gives the bare name.
 */
package lorsaria.tesoftware.util;

import java.awt.Color;
import java.util.ArrayList;

/*
 * Named series of data points
 */
public class Series extends ArrayList<DataPoint> {

	public String name;
	public String caltype;
	public boolean display = true;
	public Color color = null;

	public Series(String name) {
		this.name = name;
		caltype = null;
	}

	@Override
	public String toString() {
		return name;
	}

	public String getNameCal() {
		if (caltype == null) {
			return name;
		}
		return name + " (Cal = " + caltype + ")";
	}

	public String getTypeName() {
		if (isEmpty()) {
			return "Empty";
		}
		return get(0).getClass().getSimpleName();
	}

	@Override
	public boolean equals(Object o) {
		// Identity equality, so two series holding equal points still compare as different.
		return this == o;
	}
}
