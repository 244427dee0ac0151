/*
 * Provides an in-place power-of-two FFT and a Hann–Poisson window, which the distance calculator
 * uses to taper sweep data before transforming it.
 */
package lorsaria.tesoftware.util;

public class FFT
{

	/**
	 * Radix-2 stages alternate between the input and a scratch array, with twiddles stepped by
	 * Complex.pol(1.0, 2π/slen). A length of 8 ends in the scratch array and is copied back, while
	 * a length of 4 does not. Empty or non-power-of-two input throws.
	 */
	public static void transform(Complex[] x ) throws java.lang.Exception
	{
		if(x.length == 0 || (x.length & (x.length - 1)) != 0)
			throw new Exception("FFT size not a power of 2");

		Complex[] y = new Complex[x.length];
		Complex[] orig = x;

		int n, slen;

		if(x.length >= 2)
		{
			int hsize = x.length / 2;
			for(int i = 0 ; i < hsize ; i++)
			{
				y[i] = x[i].add(x[hsize+i]);
				y[hsize+i] = x[i].sub(x[hsize+i]);
			}

			Complex[] t = y;
			y = x;
			x = t;
		}

		// after the first butterfly stage, continue with length 4 transforms
		n = x.length / 4;
		slen = 4;

		while(n > 0)
		{
			// roots of unity
			Complex rot = Complex.pol(1.0, 2.0 * Math.PI / slen);

			// twiddle factors
			Complex twid = Complex.u;

			// save recomputing 
			int hlen = slen / 2;

			// perform the sub transforms of this stage
			for(int k = 0 ; k < hlen ; k++)
			{
				// even and odd array indices, lower half array index, higher half
				int ea = n*2*k, oa = ea+n, la = n*k, ha = n*(k+hlen);

				// perform DFT matrix calculation for each element of mini transform
				for(int i = 0 ; i < n ; i++)
				{
					Complex rf = twid.mul(x[oa+i]);
					y[la+i] = x[ea+i].add(rf);
					y[ha+i] = x[ea+i].sub(rf);
				}

				// get next twiddle factor
				twid = twid.mul(rot);
			}

			Complex[] t = y;
			y = x;
			x = t;

			n /= 2;
			slen *= 2;
		}

		// if calculation was done on different array, copy transform
		if(orig != x)
		{
			for(int i = 0; i < x.length ; i++)
			{
				orig[i] = x[i];
			}
		}
				
	}


	/**
	 * A Hann window multiplied by exp(-alpha*|s|), with s running from about -1 to 1. The peak of
	 * 1 sits at index len/2, e.g. index 20 of 40.
	 */
	public static double[] hannpoisson(int len, double alpha)
	{
		double[] rv = new double[len];
		int mid = len / 2;

		for(int i = 0 ; i < len ; i++)
		{
			double si = 2.0 * (i - mid) / (len - 1);
			rv[i] = 1.0 + Math.cos(Math.PI * si);
			rv[i] *= 0.5 * Math.exp(-alpha*Math.abs(si));
		}

		return rv;
	}
}
