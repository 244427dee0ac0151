/*
 * Rectangular complex number with public mutable parts r and i, plus shared constants for ±j, ±1,
 * zero and the two infinities. Every arithmetic method builds a new instance from the parts of
 * this one and its argument, so chains such as a.mul(b).div(c) leave a, b and c as they were.
 */
package lorsaria.tesoftware.util;

import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Double.isInfinite;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.awt.geom.Point2D;

/**
 * Rectangular form complex number.
 * All methods return new complex numbers and leaves the current one unchanged.
 */
public class Complex{
	// real and imag parts
	public double r, i;
	
	/** +j */
	public static final Complex j = new Complex(0, +1);
	/** -j */
	public static final Complex nj = new Complex(0, -1);
	/** +1 */
	public static final Complex u = new Complex(+1);
	/** -1 */
	public static final Complex nu = new Complex(-1);
	/** 0 */
	public static final Complex z = new Complex(0);
	/** +Infinity, +Infinity */
	public static final Complex inf = new Complex(POSITIVE_INFINITY, POSITIVE_INFINITY);
	/** -Infinity, -Infinity */
	public static final Complex ninf = new Complex(NEGATIVE_INFINITY, NEGATIVE_INFINITY);
	
	public Complex(double r, double i)  {
		this.r = r;
		this.i = i;
	}
	public Complex(double r)  {
		this.r = r;
		this.i = 0;
	}
	public Complex(Point2D p)  {
		this.r = p.getX();
		this.i = p.getY();
	}
	/**
	 * Builds from magnitude r and angle a in radians; pol(2, PI/2) gives roughly (0, 2), with a
	 * tiny real part because cos(PI/2) is not exactly zero.
	 */
	public static Complex pol(double r, double a){
		return new Complex(r * cos(a), r * sin(a));
	}
	public Complex copy() {
		return new Complex(r, i);
	}
	/**
	 * Three decimals, with the sign placed before j and the magnitude after it, so (1, -2.5)
	 * prints as "1.000-j2.500".
	 */
	public String toString()  {
		String rv = "";
		rv += String.format("%1.3f", r);
		rv += i < 0 ? "-j" : "+j";
		rv += String.format("%1.3f", abs(i));
		return rv;
	}
	/**
	 * Magnitude, then angle in degrees with a forced sign, so (0, 1) prints as "1.000<+90.0".
	 */
	public String toStringPolar() {
		String rv = "";
		rv += String.format("%1.3f", mag());
		double a = arg() * 180 / Math.PI;
		a -= (a > 180) ? 360 : 0;
		rv += "<";
		rv += String.format("%+1.1f", a);
		return rv;
	}
	/**
	 * Only infinity counts here; a NaN part does not make this true.
	 */
	public boolean isInf() {
		return isInfinite(r) || isInfinite(i);
	}
	public boolean isZ() {
		return (i == 0 && r == 0);
	}
	/**
	 * Exact double comparison with no tolerance, so values that differ only by rounding are
	 * unequal.
	 */
	public boolean eq(Complex arg) {
		return r == arg.r && i == arg.i;
	}
	public Point2D.Double pt2D()  {
		return new Point2D.Double(r, i);
	}
	public boolean eq(double r) {
		return this.r == r && i == 0;
	}
	public Complex add(Complex arg) {
		return new Complex(r + arg.r, i + arg.i);
	}
	public Complex add(double r) {
		return new Complex(this.r + r, i);
	}
	public Complex sub(Complex arg) {
		return new Complex(r - arg.r, i - arg.i);
	}
	public Complex sub(double r) {
		return new Complex(this.r - r, i);
	}
	public Complex mul(Complex arg) {
		return new Complex(r * arg.r - i * arg.i, r * arg.i + i * arg.r);
	}
	public Complex mul(double r) {
		return new Complex(this.r * r, i * r);
	}
	/**
	 * Treats both numbers as 2D vectors and gives a real result; the argument is not conjugated.
	 */
	public double dot(Complex arg) {
		return r * arg.r + i * arg.i;
	}
	public double iprod(Complex arg) {
		return r * arg.r + i * arg.i;
	}
	public Complex conj() {
		return new Complex(r, -i);
	}
	public double mag() {
		return sqrt(r * r + i * i);
	}
	public double arg() {
		return atan2(i, r);
	}
	public double sqmag() {
		return r * r + i * i;
	}
	/**
	 * Zero input gives NaN parts from 0/0 rather than an exception.
	 */
	public Complex normalize() {
		return div(this.mag());
	}
	public Complex div(double r) {
		return new Complex(this.r / r, i / r);
	}
	/**
	 * Multiplies by the conjugate and divides by |arg|², so (1,0)/(0,1) = (1,0)·(0,-1)/1 = -j; a
	 * zero divisor gives NaN or infinite parts.
	 */
	public Complex div(Complex arg) {
		return mul(arg.conj()).div(arg.sqmag());
	}
}
