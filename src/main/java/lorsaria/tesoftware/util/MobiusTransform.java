/*
 * Holds the four complex coefficients of a Möbius map and applies it to points, generalised
 * circles and other maps. Pole, zero and derivative are derived from the coefficients, getInverse
 * and compose return new instances, and transformCircle substitutes the inverse coefficients into
 * a circle's A, B and D. The fields are not changed after construction.
 */
package lorsaria.tesoftware.util;

import java.awt.geom.Point2D;

public class MobiusTransform
{
	// f(z) = (az+b)/(cz+d)
    private Complex a;
    private Complex b;
    private Complex c;
    private Complex d;

	public MobiusTransform(Complex a, Complex b, Complex c, Complex d)
	{
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;		
	}
	
	/**
	 * z at the pole returns Complex.inf before the general formula, which would divide by zero
	 * there.
	 */
	public Complex transformPoint(Complex z)
	{
		if ( z.eq(getPole()) )
			return Complex.inf;
		if ( z.isInf())
		{
			if (c.isZ())
				return Complex.inf;
			return a.div(c);
		}
		return a.mul(z).add(b).div(c.mul(z).add(d));
	}

	/**
	 * Same map for a Point2D, converted through Complex; the point at the pole comes back as
	 * Complex.inf converted by pt2D.
	 */
	public Point2D.Double transformPoint(Point2D p)
	{
		Complex z = new Complex(p);
		if ( z.eq(getPole()) )
			return Complex.inf.pt2D();
		return a.mul(z).add(b).div(c.mul(z).add(d)).pt2D();
	}

	/**
	 * Uses f'(z) = (ad − bc)/(cz + d)², and returns NaN in both parts at the pole.
	 */
	public Complex derivativeAt(Complex z)
	{
		if (z.eq(getPole()))
			return new Complex(Double.NaN,Double.NaN);
		Complex denom = c.mul(z).add(d);
		return a.mul(d).sub(b.mul(c)).div(denom.mul(denom));
	}
	
	/**
	 * Swapping a and d and negating b and c gives the adjugate matrix, which equals the inverse up
	 * to the factor ad − bc, and scaling all four coefficients leaves the map unchanged.
	 */
	public MobiusTransform getInverse()
	{
		return new MobiusTransform(d,
								   b.mul(-1),
								   c.mul(-1),
                                   a);
	}

	public Complex getZero()
	{	
		return b.div(a).mul(-1);
	}
	public Complex getPole()
	{	
		return d.div(c).mul(-1);
	}
    /**
     * True when |c| is below a billionth of |d|, so the map behaves as the affine map (a/d)z +
     * b/d.
     */
    public boolean isLinear()
    {
        return (1e9*c.mag() < d.mag());
    }
	public String toString()
	{
		return "MobiusTransform[a = "+a+", b = "+b+", c = "+c+", d = "+d+"]";
	}
	
	// Composition this(t(z)), i.e. the product of the coefficient matrices this*t
	public MobiusTransform compose(MobiusTransform t)
	{
		Complex new_a = a.mul(t.a).add(b.mul(t.c));
		Complex new_b = a.mul(t.b).add(b.mul(t.d));
		Complex new_c = c.mul(t.a).add(d.mul(t.c));
		Complex new_d = c.mul(t.b).add(d.mul(t.d));
		return new MobiusTransform(new_a,new_b,new_c,new_d);
	}
	
	/**
	 * Builds the image circle by combining the original A, B and D with the inverse coefficients,
	 * and maps any stored start, middle and end points forward with transformPoint.
	 */
	public GeneralisedCircle transformCircle(GeneralisedCircle gc)
	{
		GeneralisedCircle rv = new GeneralisedCircle();
		Complex a = d;	// Coefficients of the inverse transform
		Complex d = this.a;
		Complex b = this.b.mul(-1);
		Complex c = this.c.mul(-1);
		Complex newA = Complex.z;
		newA = newA.add(a.conj().mul(a).mul(gc.A));
		newA = newA.add(a.conj().mul(c).mul(gc.B));
		newA = newA.add(c.conj().mul(a).mul(gc.B.conj()));
		newA = newA.add(c.conj().mul(c).mul(gc.D));
		Complex newB = Complex.z;
		newB = newB.add(a.conj().mul(b).mul(gc.A));
		newB = newB.add(a.conj().mul(d).mul(gc.B));
		newB = newB.add(c.conj().mul(b).mul(gc.B.conj()));
		newB = newB.add(c.conj().mul(d).mul(gc.D));
		Complex newD = Complex.z;
		newD = newD.add(b.conj().mul(b).mul(gc.A));
		newD = newD.add(b.conj().mul(d).mul(gc.B));
		newD = newD.add(d.conj().mul(b).mul(gc.B.conj()));
		newD = newD.add(d.conj().mul(d).mul(gc.D));
		rv.A = newA.r;
		rv.B = newB;
		rv.D = newD.r;	// Real, since it must be due to symmetry.
		if ( null != gc.end)
			rv.end = transformPoint(gc.end);
		if ( null != gc.middle)
			rv.middle = transformPoint(gc.middle);
		if ( null != gc.start)
			rv.start = transformPoint(gc.start);
		return rv;
	}
}
