/*
 * Models one measurement as a fixed, indexed list of doubles, with a subclass per record layout:
 * three two-value records (Phase, TDR, Spectrum), three frequency-plus-complex records
 * (Transmission, Reflection, Impedance) and a frequency-plus-four-complex record (SParameters).
 * Each subclass writes itself as one quoted CSV line in toFileString and reads that same column
 * order back in parseFileString. parseFileString acts as a factory: it returns a new object or
 * null and leaves the receiver unchanged, so any instance can serve as a parser for its type.
 * getElement and setElement expose fields by index, with element 0 always the first column, which
 * lets generic code such as parseSerialString rescale it without knowing the subclass.
 * parseSerialSParameters instead reads a serial line of magnitude and degree pairs into four
 * separate points.
 */
package lorsaria.tesoftware.util;

/**
 * DataPoint represents a single measurement taken from the TE unit. Primarily this includes the measured frequency and whatever value is actually measured
 */
public abstract class DataPoint {

	/**
	 * Element 0 is f and element 1 is p, matching the column order written by toFileString and
	 * read by parseFileString.
	 */
	public static class Phase extends DataPoint {
		public Phase(double f, double p) {
			super();
			this.p = p;
			this.f = f;
		}

		public double f;
		public double p;

		public String toFileString() {
			// %f writes six decimal places, so f=1.23456789 is saved as "1.234568" and precision
			// below that is lost on a save and reload.
			return String.format("\"%f\",\"%f\"", f, p);
		}

		/**
		 * Returns null unless there are exactly two fields and both parse to non-NaN values; the
		 * receiver's own fields are never read or changed.
		 */
		public DataPoint parseFileString(String s) {
			// break input string into fields
			QuotedFieldTokenizer st = new QuotedFieldTokenizer(s);
			// make sure there are exactly 2 fields
			if (2 != st.countTokens())
				return null;

			// read in the fields
			double f = Misc.parseD(st.nextToken());
			double p = Misc.parseD(st.nextToken());
			if (Double.isNaN(p) || Double.isNaN(f))  // make sure each value is a valid number
				return null;
			return new DataPoint.Phase(f, p); // return result object
		}

		/**
		 * Indices other than 0 and 1 yield NaN rather than throwing, the same as the base class
		 * default.
		 */
		public double getElement(int n) {
			switch (n) {
				case 0:
					return this.f;
				case 1:
					return this.p;
			}
			return Double.NaN;
		}
		/**
		 * Indices other than 0 and 1 are silently ignored.
		 */
		public void setElement(int n, double v) {
			switch (n) {
				case 0:
					this.f = v;
					break;
				case 1:
					this.p = v;
					break;
			}
		}

		/**
		 * Must equal the number of indices getElement and setElement accept, so callers can loop
		 * from 0 to this value minus one.
		 */
		public int getElementNumber() {
			return 2;
		}
	}

	/**
	 * Same two-column layout as Phase, with t at element 0 and g at element 1.
	 */
	public static class TDR extends DataPoint {
		public TDR(double t, double g) {
			super();
			this.t = t;
			this.g = g;
		}

		public double t;
		public double g;

		public String toFileString() {
			return String.format("\"%f\",\"%f\"", t, g);
		}

		/**
		 * Same rules as Phase.parseFileString: exactly two fields, neither NaN, otherwise null.
		 */
		public DataPoint parseFileString(String s) {
			// break input string into fields
			QuotedFieldTokenizer st = new QuotedFieldTokenizer(s);
			// make sure there are exactly 2 fields
			if (2 != st.countTokens())
				return null;

			// read in the fields
			double t = Misc.parseD(st.nextToken());
			double g = Misc.parseD(st.nextToken());

			if (Double.isNaN(t) || Double.isNaN(g))  // make sure each value is a valid number
				return null;
			return new DataPoint.TDR(t, g); // return result object
		}

		public double getElement(int n) {
			switch (n) {
				case 0:
					return this.t;
				case 1:
					return this.g;
			}
			return Double.NaN;
		}
		public void setElement(int n, double v) {
			switch (n) {
				case 0:
					this.t = v;
					break;
				case 1:
					this.g = v;
					break;
			}
		}

		public int getElementNumber() {
			return 2;
		}
	}

	/**
	 * Same two-column layout as Phase, with f at element 0 and v at element 1.
	 */
	public static class Spectrum extends DataPoint {
		public Spectrum(double f, double v) {
			super();
			this.f = f;
			this.v = v;
		}

		public double f;
		public double v;

		public String toFileString() {
			return String.format("\"%f\",\"%f\"", f, v);
		}

		public DataPoint parseFileString(String s) {
			// break input string into fields
			QuotedFieldTokenizer st = new QuotedFieldTokenizer(s);
			// make sure there are exactly 2 fields
			if (2 != st.countTokens())
				return null;

			// read in the fields
			double f = Misc.parseD(st.nextToken());
			double v = Misc.parseD(st.nextToken());

			if (Double.isNaN(v) || Double.isNaN(f))  // make sure each value is a valid number
				return null;
			return new DataPoint.Spectrum(f, v); // return result object
		}

		public double getElement(int n) {
			switch (n) {
				case 0:
					return this.f;
				case 1:
					return this.v;
			}
			return Double.NaN;
		}
		public void setElement(int n, double v) {
			switch (n) {
				case 0:
					this.f = v;
					break;
				case 1:
					// The parameter v shadows the field v here, so this.v is required; without it
					// the assignment would write to the parameter and the point would be
					// unchanged.
					this.v = v;
					break;
			}
		}

		public int getElementNumber() {
			return 2;
		}
	}

	/* represents an actual S parameter measurement */
	public static class SParameters extends DataPoint {
		/**
		 * The parameter order is s11, s21, s22, s12, which differs from the field declaration
		 * order, so callers must pass s22 before s12. The Complex objects are stored by reference,
		 * not copied.
		 */
		public SParameters(double f, Complex s11, Complex s21, Complex s22, Complex s12) {
			super();
			this.f = f;
			this.s11 = s11;
			this.s21 = s21;
			this.s12 = s12;
			this.s22 = s22;
		}

		public double f;
		public Complex s11;
		public Complex s21;
		public Complex s12;
		public Complex s22;

		public String toFileString() {
			// Nine columns: f, then real and imaginary parts of s11, s21, s22 and s12 in that
			// order, which is the same order parseFileString reads and getElement numbers.
			return String.format("\"%f\",\"%f\",\"%f\",\"%f\",\"%f\",\"%f\",\"%f\",\"%f\",\"%f\"",
					f, s11.r, s11.i, s21.r, s21.i, s22.r, s22.i, s12.r, s12.i);
		}

		public DataPoint parseFileString(String s) {
			// break input string into fields
			QuotedFieldTokenizer st = new QuotedFieldTokenizer(s);
			// make sure there are exactly 9 fields
			if (9 != st.countTokens())
				return null;

			// read in the fields
			double f = Misc.parseD(st.nextToken());
			// Each Complex starts from new Complex(0) and then gets its public r and i set
			// directly from consecutive fields.
			Complex s11 = new Complex(0);
			s11.r = Misc.parseD(st.nextToken());
			s11.i = Misc.parseD(st.nextToken());

			Complex s21 = new Complex(0);
			s21.r = Misc.parseD(st.nextToken());
			s21.i = Misc.parseD(st.nextToken());

			Complex s22 = new Complex(0);
			s22.r = Misc.parseD(st.nextToken());
			s22.i = Misc.parseD(st.nextToken());

			Complex s12 = new Complex(0);
			s12.r = Misc.parseD(st.nextToken());
			s12.i = Misc.parseD(st.nextToken());

		    // All nine values are parsed before the NaN check, so a single bad field anywhere on
		    // the line makes the whole record null.
		    if (Double.isNaN(s11.r)||Double.isNaN(s11.i)||Double.isNaN(s21.r)||Double.isNaN(s21.i)||Double.isNaN(s22.r)||Double.isNaN(s22.i)||Double.isNaN(s12.r)||Double.isNaN(s12.i)||Double.isNaN(f))  // make sure each value is a valid number
		        return null;
		    return new DataPoint.SParameters(f, s11, s21, s22, s12); // return result object
		}

		/**
		 * Element n is file column n: 0 is f, 1 and 2 are s11, 3 and 4 are s21, 5 and 6 are s22, 7
		 * and 8 are s12, with real before imaginary. For example, element 6 is s22.i.
		 */
		public double getElement(int n) {
			switch(n) {
				case 0:
					return this.f;
				case 1:
					return this.s11.r;
				case 2:
					return this.s11.i;
				case 3:
					return this.s21.r;
				case 4:
					return this.s21.i;
				case 5:
					return this.s22.r;
				case 6:
					return this.s22.i;
				case 7:
					return this.s12.r;
				case 8:
					return this.s12.i;
			}
			return Double.NaN;
		}

		/**
		 * Writes into the stored Complex objects themselves, so any other holder of the same
		 * Complex passed to the constructor sees the change.
		 */
		public void setElement(int n, double v) {
			switch(n) {
				case 0:
					this.f = v;
					break;
				case 1:
					this.s11.r = v;
					break;
				case 2:
					this.s11.i = v;
					break;
				case 3:
					this.s21.r = v;
					break;
				case 4:
					this.s21.i = v;
					break;
				case 5:
					this.s22.r = v;
					break;
				case 6:
					this.s22.i = v;
					break;
				case 7:
					this.s12.r = v;
					break;
				case 8:
					this.s12.i = v;
					break;
			}
		}

		public int getElementNumber() { return 9; }
	}

	/* represents a transmision measurement (eg s21) */
	public static class Transmission extends DataPoint {
		/**
		 * Holds f and one Complex t, which is kept by reference; elements are f, t.r and t.i.
		 */
		public Transmission(double f, Complex t) {
			super();
			this.f = f;
			this.t = t;
		}

		public double f;
		public Complex t;

		public String toFileString() {
			return String.format("\"%f\",\"%f\",\"%f\"", f, t.r, t.i);
		}

		/**
		 * Exactly three fields, f followed by real and imaginary parts; a NaN in any of them
		 * yields null.
		 */
		public DataPoint parseFileString(String s) {
			// break input string into fields
			QuotedFieldTokenizer st = new QuotedFieldTokenizer(s);
			// make sure there are exactly 3 fields
			if (3 != st.countTokens())
				return null;

			// read in the fields
			double f = Misc.parseD(st.nextToken());
			Complex t = new Complex(0);
			t.r = Misc.parseD(st.nextToken());
			t.i = Misc.parseD(st.nextToken());

		    if (Double.isNaN(t.r)||Double.isNaN(t.i)||Double.isNaN(f))  // make sure each value is a valid number
		        return null;
		    return new DataPoint.Transmission(f, t); // return result object
		}

		/**
		 * Element 1 is the real part and element 2 the imaginary part; any other index other than
		 * 0 gives NaN.
		 */
		public double getElement(int n) {
			switch(n) {
				case 0:
					return this.f;
				case 1:
					return this.t.r;
				case 2:
					return this.t.i;
			}
			return Double.NaN;
		}
		public void setElement(int n, double v) {
			switch(n) {
				case 0:
					this.f = v;
					break;
				case 1:
					this.t.r = v;
					break;
				case 2:
					this.t.i = v;
					break;
			}
		}

		public int getElementNumber() { return 3; }
	}

	/* represents a reflection measurement (eg s11) */
	public static class Reflection extends DataPoint {
		/**
		 * Same three-element layout as Transmission, with the Complex held in g.
		 */
		public Reflection(double f, Complex g) {
			super();
			this.f = f;
			this.g = g;
		}

		public double f;
		public Complex g;

		public String toFileString() {
			return String.format("\"%f\",\"%f\",\"%f\"", f, g.r, g.i);
		}

		/**
		 * Same parsing rules as Transmission.parseFileString, returning a Reflection.
		 */
		public DataPoint parseFileString(String s) {
			// break input string into fields
			QuotedFieldTokenizer st = new QuotedFieldTokenizer(s);
			// make sure there are exactly 3 fields
			if (3 != st.countTokens())
				return null;

			// read in the fields
			double f = Misc.parseD(st.nextToken());
			Complex g = new Complex(0);
			g.r = Misc.parseD(st.nextToken());
			g.i = Misc.parseD(st.nextToken());

		    if (Double.isNaN(g.r)||Double.isNaN(g.i)||Double.isNaN(f))  // make sure each value is a valid number
		        return null;
		    return new DataPoint.Reflection(f, g); // return result object
		}

		public double getElement(int n) {
			switch(n) {
				case 0:
					return this.f;
				case 1:
					return this.g.r;
				case 2:
					return this.g.i;
			}
			return Double.NaN;
		}
		public void setElement(int n, double v) {
			switch(n) {
				case 0:
					this.f = v;
					break;
				case 1:
					this.g.r = v;
					break;
				case 2:
					this.g.i = v;
					break;
			}
		}

		public int getElementNumber() { return 3; }
	}

	/* represents an impedance measurement */
	public static class Impedance extends DataPoint {
		/**
		 * Same three-element layout as Transmission, with the Complex held in z.
		 */
		public Impedance(double f, Complex z) {
			super();
			this.f = f;
			this.z = z;
		}

		public double f;
		public Complex z;

		public String toFileString() {
			return String.format("\"%f\",\"%f\",\"%f\"", f, z.r, z.i);
		}

		/**
		 * Same parsing rules as Transmission.parseFileString, returning an Impedance.
		 */
		public DataPoint parseFileString(String s) {
			// break input string into fields
			QuotedFieldTokenizer st = new QuotedFieldTokenizer(s);
			// make sure there are exactly 3 fields
			if (3 != st.countTokens())
				return null;

			// read in the fields
			double f = Misc.parseD(st.nextToken());
			Complex z = new Complex(0);
			z.r = Misc.parseD(st.nextToken());
			z.i = Misc.parseD(st.nextToken());

		    if (Double.isNaN(z.r)||Double.isNaN(z.i)||Double.isNaN(f))  // make sure each value is a valid number
		        return null;
		    return new DataPoint.Impedance(f, z); // return result object
		}

		public double getElement(int n) {
			switch(n) {
				case 0:
					return this.f;
				case 1:
					return this.z.r;
				case 2:
					return this.z.i;
			}
			return Double.NaN;
		}
		public void setElement(int n, double v) {
			switch(n) {
				case 0:
					this.f = v;
					break;
				case 1:
					this.z.r = v;
					break;
				case 2:
					this.z.i = v;
					break;
			}
		}

		public int getElementNumber() { return 3; }
	}



	/* parse and return an array of values obtained from a set of single port S parameter recordings */
	public static DataPoint[] parseSerialSParameters(String s) {
		// All or nothing: any bad field returns null and discards slots that were already filled.
		DataPoint rv[] = new DataPoint[4];     // allocate data points
		QuotedFieldTokenizer st = new QuotedFieldTokenizer(s); // break input down into fields
		// Expected layout is a frequency in Hz followed by four magnitude and angle pairs.
		if (9!=st.countTokens())  // make sure there are 9 parts to this information
			return null;

		// The division is done before the NaN check, which is harmless because NaN / 1e6 is still
		// NaN. For example, 2500000 Hz becomes 2.5.
		double f = Misc.parseD(st.nextToken()) / 1e6;  // convert to MHz
		if (Double.isNaN(f))  // make sure the frequency is valid
			return null;

		// read in the reflection
		double r = Misc.parseD(st.nextToken());
		// Angles arrive in degrees and are converted to radians before Complex.pol; for example,
		// 90 becomes about 1.5708.
		double A = Misc.parseD(st.nextToken()) * (Math.PI/180);
		if (Double.isNaN(r) || Double.isNaN(A))
			return null;
		// Slots alternate Reflection, Transmission, Reflection, Transmission in the order the
		// pairs appear, and all four share the same frequency.
		rv[0] = new DataPoint.Reflection(f, Complex.pol(r,A));

		// read in the transmission
		r = Misc.parseD(st.nextToken());
		A = Misc.parseD(st.nextToken()) * (Math.PI/180);
		if (Double.isNaN(r) || Double.isNaN(A))
			return null;
		rv[1] = new DataPoint.Transmission(f, Complex.pol(r,A));

		// read in the reflection
		r = Misc.parseD(st.nextToken());
		A = Misc.parseD(st.nextToken()) * (Math.PI/180);
		if (Double.isNaN(r) || Double.isNaN(A))
			return null;
		rv[2] = new DataPoint.Reflection(f, Complex.pol(r,A));

		// read in the transmission
		r = Misc.parseD(st.nextToken());
		A = Misc.parseD(st.nextToken()) * (Math.PI/180);
		if (Double.isNaN(r) || Double.isNaN(A))
			return null;
		rv[3] = new DataPoint.Transmission(f, Complex.pol(r,A));

		return rv;
	}

    /* parse a value set string obtained from the TE unit, place it into a data point, then return the data point */
    public DataPoint parseSerialString(String s) {
        // Dispatches to the subclass parseFileString, so the serial format must match that
        // subclass's file column layout; on a plain DataPoint this always gives null.
        DataPoint rv = parseFileString(s);
        if (null == rv)
            return null;
        // Divides element 0 by 1e6 whatever it holds, so for TDR this scales t. For example, a
        // Phase line "1000000","45" yields f=1.0.
        rv.setElement(0,rv.getElement(0)/1e6); // convert frequency from Hz to MHz
        return rv;
    }

    /* parse a value set string obtained from the results file, place it into a data point, then return the data point. Note that derrived classes should override this to be useful */
    public DataPoint parseFileString(String s) {
        // Because this returns null, parseSerialString on a base instance also returns null.
        return null; // derrived classes should override to return a value parsed from the file format
    }

	/* return a CSV format string representing the datapoint's data */
    public String toFileString() {
        // An empty string means a base instance writes an empty line.
        return "";  // derrived classes should override to write themselves out
    }

	/**
	 * These defaults (NaN for every index, no-op writes) describe a point with zero elements,
	 * which is consistent with getElementNumber returning 0.
	 */
	public double getElement(int n) { return Double.NaN; }
	public void setElement(int n, double v) { return; }

	public int getElementNumber() { return 0; }
}
