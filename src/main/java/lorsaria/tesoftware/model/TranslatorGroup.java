/*
 * Holds thirteen Translator implementations. Each one turns a point of a Series into one or two
 * column values, with titles, units and default ranges. The constructor stores gui and brain and
 * then fills ta in a fixed order. The inner classes read brain.z0, brain.vf and gui.appendunits on
 * every call, so changes there show on the next call. Impedance and Reflection points are
 * converted to whichever form a translator needs, while other translators cast straight to
 * Transmission, Phase, Spectrum or TDR and throw ClassCastException on any other point type. Each
 * translator keeps its own radio buttons in a ButtonGroup, and translate, columntitle and unit all
 * branch on the selected button, so these methods must change together.
 */
package lorsaria.tesoftware.model;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.jfree.data.Range;

import lorsaria.tesoftware.controller.Brain;
import lorsaria.tesoftware.util.Complex;
import lorsaria.tesoftware.util.DataPoint;
import lorsaria.tesoftware.util.Misc;
import lorsaria.tesoftware.util.Series;
import lorsaria.tesoftware.view.GUI;

public class TranslatorGroup 
{
	/**
	 * Only its appendunits check box is read, to decide unit suffixes in isUnitPostFix.
	 */
	GUI gui;
	/**
	 * Supplies z0 for converting between impedance and reflection points and vf for TDR distances;
	 * both are read at call time, not cached.
	 */
	Brain brain;
	
	public TranslatorGroup(GUI g, Brain b)
	{
		gui = g;
		brain = b;
		
		// Indices in ta follow this order: 0 Z, 1 Y, 2 RLC, 3 REFL, 4 VSWR, 5 LOSS, 6 Q, 7 Band, 8
		// TDR, 9 TRANS, 10 GD, 11 DLP, 12 IL. Reordering changes what each index refers to.
		ta =	new Translator[]
				// Impedance-like formats
				{	new trZ(),
				 	new trY(),
					new trRLC(),
				// S-parameter-like
					new trREFL(),
					new trVSWR(),
					new trLOSS(),
					new trQ(),
					new trBand(), 
				// TDR
					new trTDR(),
				// Transmission
					new trTRANS(),
					new trGD(),
					new trDLP(),
					new trIL()
				};
	}
	
	/**
	 * Public and filled once by the constructor; each element is an inner-class instance bound to
	 * this group's gui and brain.
	 */
	public Translator[] ta;
	
	/**
	 * Impedance plotter
	 */
	public class trZ extends TranslatorPrototype implements Translator
	{
		private JRadioButton polar = new JRadioButton("Polar",true);
		private JRadioButton rect = new JRadioButton("Rect.",true);
		private JRadioButton parallel = new JRadioButton("Parallel",true);
		public trZ()
		{
			// All three buttons start selected, but ButtonGroup.add clears a selected button when
			// the group already holds a selection, so only polar remains selected after these
			// adds.
			ButtonGroup bg = new ButtonGroup();
			bg.add(polar);
			bg.add(rect);
			bg.add(parallel);
		}
		public JRadioButton[] selecters()
		{
			return new JRadioButton[]{polar,rect,parallel};
		}
		
		public int cnum()
		{
			return 2;
		}
		
		public boolean isUnitPostFix(int cn, int rn)
		{
			// Column 0 follows the append-units box; column 1 follows it only in rect or parallel
			// mode. A cn outside 0..1 throws ArrayIndexOutOfBoundsException.
			boolean[] b = new boolean[]{gui.appendunits.isSelected(),(polar.isSelected() ? false : gui.appendunits.isSelected())}; 
			return b[cn];
		}

		public double translate(Series s, int i, int cn, int rn)
		{
			// Impedance points are used as they are; any other point is cast to Reflection, passed
			// through Misc.GtoZ and multiplied by brain.z0, so a Transmission point here throws
			// ClassCastException.
			DataPoint dp = s.get(i);
			Complex z = null;
			if (dp instanceof DataPoint.Impedance)
			{
				z = ((DataPoint.Impedance)dp).z;
			}
			else
			{
				z = Misc.GtoZ(((DataPoint.Reflection)dp).g).mul(brain.z0); 
			}
			
			/*
			 * Implement the polar (magnitude,degrees)
			 */
			if (polar.isSelected())
				{ switch(cn) {
					case 0:	return z.mag();
					case 1:	return ((180/Math.PI)*z.arg());	}
				}
			/*
			 * Implement rectangular (resistance,reactance)
			 */

			if (rect.isSelected())
				{ switch(cn) {
					case 0:	return z.r;
					case 1:	return z.i;	}
				}
			/*
			 * Implement parallel equivalent (resistance,reactance)
			 */
			if (parallel.isSelected())
			{
				// qs is Q squared, giving the parallel form R(1+Q²), X(1+1/Q²). Example: z =
				// 10+20j gives qs = 4, so 50 Ω and 25 Ω. With X = 0, qs is 0 and column 1 becomes
				// 0·Infinity, which is NaN.
				double qs = z.i/z.r;
				qs *= qs;
				switch(cn) {
				case 0: return (z.r*(1+qs));
				case 1: return (z.i*(1+1/qs));
				}
			}
			
			// Reached when cn is not 0 or 1, or when no button in the group is selected.
			return Double.NaN;
			
		}
		
		public String columntitle(int cn, int rn)
		{
			/*
			 * Implement the polar (magnitude,degrees)
			 */
			if (polar.isSelected())
				{ switch(cn) {
					case 0: return "Magnitude";
					case 1: return "Angle";	}
				}
			/*
			 * Rectangular and parallel (resistance,reactance)
			 */
			switch(cn) {
				case 0: return "Resistance";
				case 1: return "Reactance";	
			}
			return null;
		}

		public String unit(int cn, int rn)
		{
			switch(cn) {
				case 0:
					return "Ω";
				case 1:
					// Column 0 is in ohms in every mode, including the polar magnitude.
					return (polar.isSelected() ?  "°" : "Ω"); 
				}
			return null;
		}

		public String toString()
		{
			return "Impedance";
		}

		public String title()
		{
			return "Impedance";
		}

		public Range defRange(int cn, int rn)
		{
			// Only the polar angle column gets a default of -90 to 90 degrees; every other column
			// and mode returns null.
			if(! polar.isSelected() || cn != 1) return null;
			return new Range(-90,90);
		}
		@Override
		public int getSelecterStateCount()
		{
			return 3;
		}

		@Override
		public int getSelecterState()
		{
			// Encodes the selection as 0 polar, 1 rect, 2 parallel, which fits the count of 3
			// above.
			if(polar.isSelected()) return 0;
			if(rect.isSelected()) return 1;
			return 2;
		}

		@Override
		public String getReferenceName()
		{
			return "WithFrequency.Impedance";
		}
	}
	
	/**
	 * Admittance plotter
	 */
	public class trY extends TranslatorPrototype implements Translator
	{
		private JRadioButton polar = new JRadioButton("Polar",true);
		private JRadioButton rect = new JRadioButton("Rect.",false);
		
		/**
		 * Polar is the only button created selected, so it is the starting mode.
		 */
		public trY()
		{
			ButtonGroup bg = new ButtonGroup();
			bg.add(polar);
			bg.add(rect);
		}
		public JRadioButton[] selecters()
		{
			return new JRadioButton[]{polar,rect};
		}

		public int cnum()
		{
			return 2;
		}

		public boolean isUnitPostFix(int cn, int rn)
		{
			// Same rule as in trZ: column 1 carries units only outside polar mode.
			boolean[] b = new boolean[]{gui.appendunits.isSelected(),(polar.isSelected() ? false : gui.appendunits.isSelected())}; 
			return b[cn];
		}

		public double translate(Series s, int i, int cn, int rn)
		{
			// Points are converted to ohms exactly as in trZ before y is formed.
			DataPoint dp = s.get(i);
			Complex z = null;
			if (dp instanceof DataPoint.Impedance)
			{
				z = ((DataPoint.Impedance)dp).z;
			}
			else
			{
				z = Misc.GtoZ(((DataPoint.Reflection)dp).g).mul(brain.z0); 
			}
		
			// Complex.u divided by z gives y, so every column below describes y, not z.
			Complex y = Complex.u.div(z);

			/*
			 * Implement the polar (magnitude,degrees)
			 */
			if (polar.isSelected())
				{ switch(cn) {
					case 0:	return y.mag();
					case 1:	return ((180/Math.PI)*y.arg());	}
				}
			/*
			 * Implement rectangular (conductance,susceptance)
			 */

			if (rect.isSelected())
				{ switch(cn) {
					case 0:	return y.r;
					case 1:	return y.i;	}
				}

			return Double.NaN;

		}

		public String columntitle(int cn, int rn)
		{
			/*
			 * Implement the polar (magnitude,degrees)
			 */
			if (polar.isSelected())
				{ switch(cn) {
					case 0: return "Magnitude";
					case 1: return "Angle";	}
				}
			/*
			 * Rectangular (conductance,susceptance)
			 */
			switch(cn) {
				case 0: return "Conductance";
				case 1: return "Susceptance";	
			}
			return null;
		}

		public String unit(int cn, int rn)
		{
			switch(cn) {
				case 0:
					return "S";
				case 1:
					return (polar.isSelected() ?  "°" : "S"); 
				}
			return null;
		}

		public String toString()
		{
			return "Admittance";
		}

		public String title()
		{
			return "Admittance";
		}

		public Range defRange(int cn, int rn)
		{
			// The polar angle column defaults to -90 to 90 degrees; other cases return null.
			if(! polar.isSelected() || cn != 1) return null;
			return new Range(-90,90);
		}
		@Override
		public int getSelecterStateCount()
		{
			return 2;
		}

		@Override
		public int getSelecterState()
		{
			// 0 for polar and 1 for rect, matching the count of 2 above.
			if(polar.isSelected()) return 0;
			return 1;
		}

		@Override
		public String getReferenceName()
		{
			return "WithFrequency.Admittance";
		}
	}
	
	/**
	 * Eqv. RLC plotter
	 */
	public class trRLC extends TranslatorPrototype implements Translator
	{
		private JRadioButton series, parallel, ind, cap;
		/**
		 * Two independent groups, so one of series/parallel and one of ind/cap are selected
		 * together; series and cap start selected.
		 */
		trRLC()
		{
			ButtonGroup sp = new ButtonGroup();
			ButtonGroup ic = new ButtonGroup();
			sp.add(series = new JRadioButton("Series",true));
			sp.add(parallel = new JRadioButton("Parallel",false));
			ic.add(ind = new JRadioButton("Ind.",false));
			ic.add(cap = new JRadioButton("Cap.",true));
		}
		
		public JRadioButton[] selecters()
		{
			return new JRadioButton[]{series,parallel,ind,cap};
		}

		public int cnum()
		{
			return 2;
		}

		public boolean isUnitPostFix(int cn, int rn)
		{
			// Column 1, the L or C value, always takes a unit suffix; only column 0 follows the
			// append-units box.
			boolean[] b = new boolean[]{gui.appendunits.isSelected(),true}; 
			return b[cn];
		}

		public double translate(Series s, int i, int cn, int rn)
		{
			DataPoint dp = s.get(i);
			Complex z = null;
			// The frequency comes from the same point as z, so each row uses its own f in MHz.
			double f = 0;
			if (dp instanceof DataPoint.Impedance)
			{
				z = ((DataPoint.Impedance)dp).z;
				f = ((DataPoint.Impedance)dp).f;
			}
			else
			{
				z = Misc.GtoZ(((DataPoint.Reflection)dp).g).mul(brain.z0); 
				f = ((DataPoint.Reflection)dp).f;
			}
			/*
			 * f is in MHz:
			 * L = X/(2*pi*f)
			 * C = -1/(2*pi*f*X)
			 */
			/*
			 * Implement series equivalent
			 */
			if (series.isSelected())
			{ switch(cn) { 
				case 0:	return z.r;
				// When neither ind nor cap is selected, case 1 leaves the switch, the parallel
				// check fails, and NaN is returned.
				case 1:	{
					// Example for ind: X = 62.83 Ω at f = 10 MHz gives otpf = 1/6.283e7 and L =
					// 1e-6 H.
					double otpf = 1/(2*Math.PI*1e6*f);
					if(ind.isSelected())
						return z.i * otpf;
					// Example for cap: X = -15.915 Ω at 10 MHz gives C = 1.5915e-8/15.915 = 1e-9
					// F.
					if(cap.isSelected())
						return -otpf/z.i;
				}
			}}
			/*
			 * Implement parallel equivalent
			 */
			if (parallel.isSelected())
			{
				double qs = z.i/z.r;
				qs *= qs;
				switch(cn) {
				case 0: return (z.r*(1+qs));
				case 1: {
					double otpf = 1/(2*Math.PI*1e6*f);
					// Reactance is first put into its parallel form as in trZ, then turned into L
					// or C with the same formulas as the series branch.
					double x = z.i*(1+1/qs);
					if(ind.isSelected())
						return x * otpf;
					if(cap.isSelected())
						return -otpf/x;
				}}
			}

			return Double.NaN;

		}

		public String columntitle(int cn, int rn)
		{
			switch(cn) {
			case 0:
				return "Resistance";
			case 1:
				// The title checks only ind, so any other state is labelled Capacitance.
				return (ind.isSelected() ? "Inductance" : "Capacitance");
			default:
				return null;
			}
		}

		public String unit(int cn, int rn)
		{
			switch(cn) {
			case 0:
				return "Ω";
			case 1:
				return (ind.isSelected() ?  "H" : "F"); 
			}
			return null;
		}

		public String toString()
		{
			return "Eqv. RLC";
		}

		public String title()
		{
			return "Equivalent RLC circuit";
		}

		/**
		 * Paired with chartPrefixMultiplier: column 1 in henries times 1e9 reads in nH, and farads
		 * times 1e12 reads in pF. The two methods must stay in step.
		 */
		public String chartPrefixSI(int cn, int rn)
		{
			if(cn != 1) return "";
			return (ind.isSelected() ? "n" : "p");
		}

		public double chartPrefixMultiplier(int cn, int rn)
		{
			if(cn != 1) return 1;
			return (ind.isSelected() ? 1e9 : 1e12);
		}

		@Override
		public int getSelecterStateCount()
		{
			return 4;
		}

		@Override
		public int getSelecterState()
		{
			// Both groups map to 0 series+ind, 1 parallel+ind, 2 series+cap, 3 parallel+cap.
			if (series.isSelected() && ind.isSelected()) return 0;
			if (parallel.isSelected() && ind.isSelected()) return 1;
			if (series.isSelected() && cap.isSelected()) return 2;
			if (parallel.isSelected() && cap.isSelected()) return 3;
			return 4;		}

		@Override
		public String getReferenceName()
		{
			return "WithFrequency.EquivalentCircuit";
		}

		@Override
		public boolean hasFrequencylessEquivalent()
		{
			return false;
		}
	}

	/**
	 * S-11, S-22 (etc.)
	 */
	public class trREFL extends TranslatorPrototype implements Translator
	{
		private JRadioButton polarlog = new JRadioButton("Polar (dB)",false);
		private JRadioButton polar = new JRadioButton("Polar",true);
		private JRadioButton rect = new JRadioButton("Rect.",false);
		public trREFL()
		{
			// Polar is the starting mode; polarlog and rect start cleared.
			ButtonGroup bg = new ButtonGroup();
			bg.add(polarlog);
			bg.add(polar);
			bg.add(rect);
		}
		public JRadioButton[] selecters()
		{
			return new JRadioButton[]{polarlog,polar,rect};
		}
		
		
		public int cnum()
		{
			return 2;
		}

		public boolean isUnitPostFix(int cn, int rn)
		{
			return false;
		}

		public double translate(Series s, int i, int cn, int rn)
		{
			DataPoint dp = s.get(i);
			Complex g = null;
						
			// Impedance is divided by brain.z0 before Misc.ZtoG, while Reflection points are used
			// as stored.
			if (dp instanceof DataPoint.Impedance)
			{
				g = Misc.ZtoG(((DataPoint.Impedance)dp).z.div(brain.z0));
			}
			else
			{
				g = ((DataPoint.Reflection)dp).g;
			}
			
			/*
			 * Implement the polar-log (magnitude in decibels, degrees)
			 */
			if (polarlog.isSelected())
				{ switch(cn) {
					// 20·log10 of the magnitude: |Γ| = 0.1 gives -20 dB, and a zero magnitude
					// gives -Infinity.
					case 0:	return 20*Math.log10(g.mag());
					case 1:	return ((180/Math.PI)*g.arg());	}
				}

			
			/*
			 * Implement the polar (magnitude,degrees)
			 */
			if (polar.isSelected())
				{ switch(cn) {
					case 0:	return g.mag();
					case 1:	return ((180/Math.PI)*g.arg());	}
				}
			/*
			 * Implement rectangular (real-imag)
			 */

			if (rect.isSelected())
				{ switch(cn) {
					case 0:	return g.r;
					case 1:	return g.i;	}
				}

			return Double.NaN;
			
		}
		
		public String columntitle(int cn, int rn)
		{
			/*
			 * Implement the polar (magnitude,degrees)
			 */
			if (!rect.isSelected())
				{ switch(cn) {
					case 0: return "Magnitude";
					case 1: return "Angle";	}
				}
			/*
			 * Rectangular (real-imag)
			 */
			switch(cn) {
				case 0: return "Real";
				case 1: return "Imaginary";	
			}
			return null;
		}

		public String unit(int cn, int rn)
		{
			switch(cn) {
				case 0:
					// Column 0 carries dB only in polar-log, and column 1 carries the degree sign
					// only in plain polar; every other case returns null.
					return (polarlog.isSelected() ?  "dB" : null);
				case 1:
					return (polar.isSelected() ?  "°" : null); 
				}
			return null;
		}

		public String toString()
		{
			return "Refl. Coeff.";
		}

		public String title()
		{
			return "Reflection Coefficient";
		}

		public Range defRange(int cn, int rn)
		{
			// Both polar modes give the angle column a default of -180 to 180 degrees.
			if(rect.isSelected() || cn != 1) return null;
			return new Range(-180, 180);
		}

		public Class preferredType()
		{
			return DataPoint.Reflection.class;
		}
		@Override
		public int getSelecterStateCount()
		{
			return 3;
		}

		@Override
		public int getSelecterState()
		{
			// 0 polarlog, 1 polar, 2 rect, in the same order as selecters().
			if(polarlog.isSelected()) return 0;
			if(polar.isSelected()) return 1;
			if(rect.isSelected()) return 2;
			return 3;
		}
		@Override
		public String getReferenceName()
		{
			return "WithFrequency.Reflection";
		}
	}

	/**
	 * S-12, S-21
	 */
	public class trTRANS extends TranslatorPrototype implements Translator
	{
		private JRadioButton polarlog = new JRadioButton("Polar (dB)",false);
		private JRadioButton polar = new JRadioButton("Polar",true);
		private JRadioButton rect = new JRadioButton("Rect.",false);
		public trTRANS()
		{
			ButtonGroup bg = new ButtonGroup();
			bg.add(polarlog);
			bg.add(polar);
			bg.add(rect);
		}
		public JRadioButton[] selecters()
		{
			return new JRadioButton[]{polarlog,polar,rect};
		}

		public int cnum()
		{
			return 2;
		}

		public boolean isUnitPostFix(int cn, int rn)
		{
			return false;
		}

		public double translate(Series s, int i, int cn, int rn)
		{
			DataPoint dp = s.get(i);
			// Every point is cast to Transmission, and canUse below accepts only that class.
			Complex t = ((DataPoint.Transmission)dp).t;

			/*
			 * Implement the polar-log (magnitude in decibels, degrees)
			 */
			if (polarlog.isSelected())
			{ switch(cn) {
			// |t| = 0.5 gives about -6.02 dB.
			case 0:	return 20*Math.log10(t.mag());
			case 1:	return ((180/Math.PI)*t.arg());	}
			}


			/*
			 * Implement the polar (magnitude,degrees)
			 */
			if (polar.isSelected())
			{ switch(cn) {
			case 0:	return t.mag();
			case 1:	return ((180/Math.PI)*t.arg());	}
			}
			/*
			 * Implement rectangular (real-imag)
			 */

			if (rect.isSelected())
			{ switch(cn) {
			case 0:	return t.r;
			case 1:	return t.i;	}
			}

			return Double.NaN;

		}

		public String columntitle(int cn, int rn)
		{
			/*
			 * Implement the polar (magnitude,degrees)
			 */
			if (!rect.isSelected())
			{ switch(cn) {
			case 0: return "Magnitude";
			case 1: return "Angle";	}
			}
			/*
			 * Rectangular (real-imag)
			 */
			switch(cn) {
			case 0: return "Real";
			case 1: return "Imaginary";	
			}
			return null;
		}

		public String unit(int cn, int rn)
		{
			switch(cn) {
			case 0:
				return (polarlog.isSelected() ?  "dB" : null);
			case 1:
				return (polar.isSelected() ?  "°" : null); 
			}
			return null;
		}

		public String toString()
		{
			return "Trans. Coeff.";
		}

		public String title()
		{
			return "Transmission Coefficient";
		}

		public Range defRange(int cn, int rn)
		{
			if(rect.isSelected() || cn != 1) return null;
			return new Range(-180, 180);
		}

		public Class preferredType()
		{
			return DataPoint.Transmission.class;
		}

		public boolean canUse(Class c)
		{
			// Exact class equality, so a subclass of Transmission is not accepted.
			return c.equals(DataPoint.Transmission.class);
		}
		@Override
		public int getSelecterStateCount()
		{
			return 3;
		}

		@Override
		public int getSelecterState()
		{
			if(polarlog.isSelected()) return 0;
			if(polar.isSelected()) return 1;
			if(rect.isSelected()) return 2;
			return 3;
		}
		@Override
		public String getReferenceName()
		{
			return "WithFrequency.Transmission";
		}
	}

	/**
	 * Group delay
	 */
	public class trGD extends TranslatorPrototype implements Translator
	{
		/**
		 * Both buttons scale the same delay in seconds; nanoseconds is the starting unit.
		 */
		private JRadioButton nano = new JRadioButton("nanoseconds",true);
		private JRadioButton degm = new JRadioButton("degrees/MHz",false);
		public trGD()
		{
			ButtonGroup bg = new ButtonGroup();
			bg.add(nano);
			bg.add(degm);
		}
		public JRadioButton[] selecters()
		{
			return new JRadioButton[]{nano,degm};
		}
		/**
		 * A single column, so cn and rn are ignored by the methods below.
		 */
		public int cnum()
		{
			return 1;
		}

		public boolean isUnitPostFix(int cn, int rn)
		{
			return false;
		}

		public double translate(Series s, int i, int cn, int rn)
		{
			if(s.size() < 2) return 0;   // You can't have a group delay without a second point
			// A forward difference between i and i+1; the last point reuses the pair before it, so
			// the last two rows show the same delay.
			int i0 = i, i1 = i+1;
			if(i == s.size()-1)     // We haven't got anything to the right, so shift left.
			{
				i0 = i-1;
				i1 = i;
			}
			DataPoint.Transmission dp0 = (DataPoint.Transmission)s.get(i0);
			DataPoint.Transmission dp1 = (DataPoint.Transmission)s.get(i1);
			// The phase step is wrapped into -π..π. Example: 170° to -170° gives -340°, then +360
			// makes it 20°.
			double dth = dp1.t.arg() - dp0.t.arg();
			if(dth > Math.PI) dth -= 2*Math.PI;  // You didn't really go 359°
			if(dth < -Math.PI) dth += 2*Math.PI; // You didn't really go 359°
			double df  = dp1.f - dp0.f;
			// df is in MHz, hence the 1e6. Example: phase falling 10° over 1 MHz gives
			// 0.1745/(2π·1e6), about 27.8e-9 s, which is 27.8 ns or 10 °/MHz.
			double gd = -dth/(2*Math.PI*1e6*df);
			if(nano.isSelected())
				return gd * 1e9;
			if(degm.isSelected())
				return gd * 360 * 1e6;
			return Double.NaN;
		}

		public String columntitle(int cn, int rn)
		{
			return "Delay";
		}

		public String unit(int cn, int rn)
		{
			if(nano.isSelected()) return "ns";
			if(degm.isSelected()) return "°/MHz";
			return null;
		}

		public String toString()
		{
			return "Group Delay";
		}

		public String title()
		{
			return "Group Delay";
		}

		public Class preferredType()
		{
			return DataPoint.Transmission.class;
		}

		public boolean canUse(Class c)
		{
			return c.equals(DataPoint.Transmission.class);
		}
		@Override
		public int getSelecterStateCount()
		{
			return 2;
		}

		@Override
		public int getSelecterState()
		{
			if(nano.isSelected()) return 0;
			if(degm.isSelected()) return 1;
			return 2;
		}
		@Override
		public String getReferenceName()
		{
			return "WithFrequency.GroupDelay";
		}

		@Override
		public boolean hasFrequencylessEquivalent()
		{
			return false;
		}
	}

	/**
	 * Passes the stored p of each Phase point through unchanged as one column in degrees.
	 */
	public class trDLP extends TranslatorPrototype implements Translator
	{
		public int cnum()
		{
			return 1;
		}
		public boolean isUnitPostFix(int cn, int rn)
		{
			return false;
		}
		public double translate(Series s, int i, int cn, int rn)
		{
			// Any point that is not Phase throws ClassCastException; canUse accepts only Phase.
			return ((DataPoint.Phase)s.get(i)).p;
		}
		public String columntitle(int cn, int rn)
		{
			return "Angle";
		}
		public String unit(int cn, int rn)
		{
			return "°";
		}
		public String toString()
		{
			return "Dev. from Lin. Phase";
		}
		public String title()
		{
			return "Deviation From Linear Phase";
		}
		public Class preferredType()
		{
			return DataPoint.Phase.class;
		}
		public boolean canUse(Class c)
		{
			return c.equals(DataPoint.Phase.class);
		}
		@Override
		public String getReferenceName()
		{
			return "WithFrequency.DeviationFromLinearPhase";
		}
		@Override
		public boolean hasFrequencylessEquivalent()
		{
			return false;
		}
	}


	public class trIL extends TranslatorPrototype implements Translator
	{
		public int cnum()
		{
			return 1;
		}
		public boolean isUnitPostFix(int cn, int rn)
		{
			return false;
		}
		public double translate(Series s, int i, int cn, int rn)
		{
			DataPoint.Transmission dp = (DataPoint.Transmission)s.get(i);
			// 10·log10 of |t|² equals 20·log10|t|, so |t| = 0.5 gives about -6.02 dB, and |t| = 0
			// gives -Infinity.
			return 10*java.lang.Math.log10(dp.t.sqmag());
		}
		public String columntitle(int cn, int rn)
		{
			return "Loss";
		}
		public String unit(int cn, int rn)
		{
			return "dB";
		}
		public String toString()
		{
			return "Ins. Loss";
		}
		public String title()
		{
			return "Insertion Loss";
		}
		public Class preferredType()
		{
			return DataPoint.Transmission.class;
		}
		public boolean canUse(Class c)
		{
			return c.equals(DataPoint.Transmission.class);
		}

		@Override
		public String getReferenceName()
		{
			return "WithFrequency.InsertionLoss";
		}
		@Override
		public boolean hasFrequencylessEquivalent()
		{
			return false;
		}
	}
	
	/**
	 * Has no buttons or column overrides of its own and relies on TranslatorPrototype for those;
	 * only the conversion and titles are defined here.
	 */
	public class trVSWR extends TranslatorPrototype implements Translator
	{
		public double translate(Series s, int i, int cn, int rn)
		{
			
			DataPoint dp = s.get(i);
			double g = 0;
						
			if (dp instanceof DataPoint.Impedance)
			{
				// Impedance is normalised by brain.z0 and converted as in trREFL; only the
				// magnitude is kept.
				g = Misc.ZtoG(((DataPoint.Impedance)dp).z.div(brain.z0)).mag();
			}
			else
			{
				g = ((DataPoint.Reflection)dp).g.mag();
			}

			// |Γ| = 0.5 gives 1.5/0.5 = 3. |Γ| = 1 gives 2/0, which is Infinity in double
			// arithmetic.
			return (1 + g)/(1 - g);
		}
		public String columntitle(int cn, int rn)
		{
			return "VSWR";
		}
		public String toString()
		{
			return "VSWR";
		}
		public String title()
		{
			return "Voltage Standing Wave Ratio";
		}
		public Class preferredType()
		{
			return DataPoint.Reflection.class;
		}
		@Override
		public String getReferenceName()
		{
			return "WithFrequency.VSWR";
		}
		@Override
		public boolean hasFrequencylessEquivalent()
		{
			return false;
		}
	}
	
	public class trLOSS extends TranslatorPrototype implements Translator
	{
		/**
		 * Return loss is the starting mode.
		 */
		private JRadioButton ret = new JRadioButton("Return",true);
		private JRadioButton mis = new JRadioButton("Mismatch",false);
		public trLOSS()
		{
			ButtonGroup bg = new ButtonGroup();
			bg.add(ret);
			bg.add(mis);
		}
		public JRadioButton[] selecters()
		{
			return new JRadioButton[]{ret,mis};
		}
		public int cnum()
		{
			return 1;
		}
		public boolean isUnitPostFix(int cn, int rn)
		{
			return false;
		}
		public double translate(Series s, int i, int cn, int rn)
		{
			
			DataPoint dp = s.get(i);
			Complex g = null;
						
			if (dp instanceof DataPoint.Impedance)
			{
				g = Misc.ZtoG(((DataPoint.Impedance)dp).z.div(brain.z0));
			}
			else
			{
				g = ((DataPoint.Reflection)dp).g;
			}
			
			// gs is |Γ|². Example: |Γ| = 0.1 gives return loss -20 dB and mismatch loss
			// 10·log10(0.99), about -0.044 dB; |Γ| = 0 gives -Infinity for return loss.
			double gs = g.sqmag();
			if(ret.isSelected())
				return 10*Math.log10(gs);
			if(mis.isSelected())
				return 10*Math.log10(1-gs);
			return Double.NaN;
		}
		public String columntitle(int cn, int rn)
		{
			// Any state other than ret, including none selected, is titled Mismatch Loss.
			if(ret.isSelected())
				return "Return Loss";
			else 
				return "Mismatch Loss";
		}
		public String unit(int cn, int rn)
		{
			return "dB";
		}
		public String toString()
		{
			return "Loss";
		}
		public String title()
		{
			return "Loss";
		}
		public Class preferredType()
		{
			return DataPoint.Reflection.class;
		}
		@Override
		public int getSelecterStateCount()
		{
			return 2;
		}

		@Override
		public int getSelecterState()
		{
			// 0 for return, 1 for mismatch.
			if(ret.isSelected()) return 0;
			if(mis.isSelected()) return 1;
			return 2;
		}
		@Override
		public String getReferenceName()
		{
			return "WithFrequency.Loss";
		}
		@Override
		public boolean hasFrequencylessEquivalent()
		{
			return false;
		}
	}
	
	public class trQ extends TranslatorPrototype implements Translator
	{
		public double translate(Series s, int i, int cn, int rn)
		{
			DataPoint dp = s.get(i);
			Complex z = null;
						
			// Points are converted to ohms as in trZ.
			if (dp instanceof DataPoint.Impedance)
			{
				z = ((DataPoint.Impedance)dp).z;
			}
			else
			{
				z = Misc.GtoZ(((DataPoint.Reflection)dp).g).mul(brain.z0); 
			}
		

			// Example: z = 10+20j gives Q = 2. A zero resistance gives Infinity, or NaN when the
			// reactance is also zero.
			return java.lang.Math.abs(z.i/z.r);
		}
		public String columntitle(int cn, int rn)
		{
			return  "Q";
		}
		public String toString()
		{
			return "Q-factor";
		}
		public String title()
		{
			return "Quality Factor";
		}
		@Override
		public String getReferenceName()
		{
			return "WithFrequency.QFactor";
		}
	}
	
	public class trBand extends TranslatorPrototype implements Translator
	{
		public double translate(Series s, int i, int cn, int rn)
		{
			// Returns the stored v as it is; only Spectrum points are accepted by canUse.
			DataPoint.Spectrum dp = (DataPoint.Spectrum)s.get(i);
			return dp.v;
		}
		public String columntitle(int cn, int rn)
		{
			return "Intensity";
		}
		public String toString()
		{
			return "RF Interference";
		}
		public Range defRange(int cn, int rn)
		{
			// Every column gets the same default range of 0 to 300.
			return new Range(0,300);
		}
		public String title()
		{
			return "RF Interference";
		}
		public String unit(int cn, int rn)
		{
			switch(cn) {
			case 0:
				return "mVrms";
			}
			return null;
		}
		public Class preferredType()
		{
			return DataPoint.Spectrum.class;
		}
		public boolean canUse(Class c)
		{
			// Compares against preferredType() instead of naming the class, so the two methods
			// cannot drift apart.
			return c.equals(preferredType());
		}

		@Override
		public String getReferenceName()
		{
			return "WithFrequency.BandIntensity";
		}
		@Override
		public boolean hasFrequencylessEquivalent()
		{
			return false;
		}
	}
	
	public class trTDR extends TranslatorPrototype implements Translator
	{
		/**
		 * Speed of light in m/s, used with brain.vf to turn a delay in ns into metres.
		 */
		final double lightspeed = 2.99792458e8;
		private JRadioButton time = new JRadioButton("Impulse Response",true);
		private JRadioButton dist_refl = new JRadioButton("Distance (Refl.)",false);
		private JRadioButton dist_trans = new JRadioButton("Distance (Trans.)",false);
		
		public trTDR()
		{
			// Impulse Response is the starting mode; the buttons change only the x axis, not the
			// plotted value.
			ButtonGroup bg = new ButtonGroup();
			bg.add(time);
			bg.add(dist_refl);
			bg.add(dist_trans);
		}
		public JRadioButton[] selecters()
		{
			return new JRadioButton[]{time,dist_refl,dist_trans};
		}
		public double translate(Series s, int i, int cn, int rn)
		{
			// The y value is always the stored g; the selected button affects only domainValue and
			// domainName.
			return ((DataPoint.TDR)s.get(i)).g;
		}
		public String columntitle(int cn, int rn)
		{
			return "Reflection";
		}
		public String toString()
		{
			return "Impulse";
		}
		public String title()
		{
			return "Impulse Response";
		}
		public Class preferredType()
		{
			return DataPoint.TDR.class;
		}
		public boolean canUse(Class c)
		{
			return c.equals(DataPoint.TDR.class);
		}
		public double domainValue(Series s, int i)
		{
			// Example: t = 10 ns with vf = 0.66 gives 0.66·2.99792458e8·1e-8, about 1.98 m for
			// transmission, or about 0.99 m for reflection.
			DataPoint.TDR dp = (DataPoint.TDR)s.get(i);
			// Reflected distance is half the round trip
			if(dist_refl.isSelected())
				return 0.5*brain.vf*lightspeed*1e-9*dp.t;
			if(dist_trans.isSelected())
				return brain.vf*lightspeed*1e-9*dp.t;
			if(time.isSelected())
				return dp.t;
			return 0;
		}
		public Range defRange(int cn, int rn)
		{
			return new Range(-1,1);
		}
		public String domainName()
		{
			// Both distance modes share the metre label; time mode reports ns, which matches the
			// 1e-9 scaling in domainValue.
			if(dist_refl.isSelected() || dist_trans.isSelected())                                return "Distance (m)";
			if(time.isSelected())                  return "Delay (ns)";
			return null;
		}
		public boolean canBeLogarithmic()
		{
			return false;
		}
		@Override
		public int getSelecterStateCount()
		{
			return 3;
		}

		@Override
		public int getSelecterState()
		{
			// 0 time, 1 reflected distance, 2 transmitted distance, in the same order as
			// selecters().
			if(time.isSelected()) return 0;
			if(dist_refl.isSelected()) return 1;
			if(dist_trans.isSelected()) return 2;
			return 3;
		}

		@Override
		public String getReferenceName()
		{
			return "WithoutFrequency.TimeDomainReflection";
		}
		@Override
		public boolean hasFrequencylessEquivalent()
		{
			return false;
		}
	}

}
