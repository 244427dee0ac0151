/*
 * Represents a circle or straight line by coefficients A, B and D, with A = 0 for lines. The
 * start, middle and end points can limit it to an arc, ray or segment. Factory methods fill these
 * from circle, arc, line, ray or segment parameters. getCenter and getRadius recover the circle,
 * and toShape builds a Java2D shape, drawing lines and circles wider than maximum_radius as a
 * finite line segment.
 */
package lorsaria.tesoftware.util;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class GeneralisedCircle
{
	/**
	 * The coefficients of A|z|^2 + 2(B·z) + D = 0, where B·z is the dot product that
	 * createFromLine uses.
	 */
	public double A = 0;
	public double D = 0;
	public Complex B = Complex.z;
	/**
	 * When start and end are both set, only the part from start through middle to end is drawn;
	 * with them null, the whole curve is drawn.
	 */
	public Complex start = null;
	public Complex middle = null;
	public Complex end = null;
	
	public GeneralisedCircle() {}

	public static GeneralisedCircle createFromCircle (double x, double y, double r)
	{
		GeneralisedCircle rv = new GeneralisedCircle();
		
		rv.A = 1.0;
		rv.B = new Complex (-x, -y);
		// Example: centre (3,4) and radius 5 give B = -3-4j and D = 9+16-25 = 0, a circle through
		// the origin; getRadius gives sqrt(25 - 0) = 5.
		rv.D = (x*x + y*y - r*r);
		
		return rv;
	}
	
	public static GeneralisedCircle createFromArc (double x, double y, double r, double start_angle, double angle_extent)
	{
		GeneralisedCircle rv = createFromCircle (x, y, r);
		
		start_angle *= Math.PI / 180.0;
		angle_extent *= Math.PI / 180.0;
		
		// middle sits halfway along the extent so toShape can tell which of the two arcs between
		// start and end is meant.
		double middle_angle = start_angle + 0.5 * angle_extent;
		double end_angle = start_angle + angle_extent;
		Complex center = new Complex (x, y);
		
		rv.start = Complex.pol (r, start_angle).add (center);
		rv.middle = Complex.pol (r, middle_angle).add (center);
		rv.end = Complex.pol (r, end_angle).add (center);

		return rv;
	}
	
	/**
	 * Creates a generalised circle that represents a line which passes through the given point
	 * in the complex plane at the given angle (degrees).
	 */
	public static GeneralisedCircle createFromLine (double x1, double y1, double angle)
	{
		Complex dir = Complex.pol (1.0, angle * (Math.PI / 180.0));
		GeneralisedCircle rv = new GeneralisedCircle();
		
		rv.A = 0.0;
		rv.B = dir.mul (Complex.j); // rotate the unit vector 90 deg about the origin
		
		// the perpendicular distance of the line from the origin is found using the dot product.
		// D = -2(B . P) where P is some point (u + vj) in the complex plane on the line
		
		Complex p = new Complex (x1, y1);
		
		rv.D= -2.0 * rv.B.dot (p);
		
		return rv;
	}
	
	/**
	 * Creates a generalised circle that represents a ray which begins at the given
	 * point in the complex plane and extends at the given angle (degrees).
	 */
	public static GeneralisedCircle createFromRay (double x1, double y1, double angle)
	{
		Complex dir = Complex.pol (1.0, angle * (Math.PI / 180.0));
		GeneralisedCircle rv = new GeneralisedCircle();
		
		rv.A = 0.0;
		rv.B = dir.mul (Complex.j); // rotate the unit vector 90 deg about the origin
		
		// the perpendicular distance of the line from the origin is found using the dot product.
		// D = -2(B . P) where P is some point (u + vj) in the complex plane on the line
		
		Complex p = new Complex (x1, y1);
		
		rv.D = -2.0 * rv.B.dot (p);
		rv.start = new Complex (x1, y1);
		rv.middle = rv.start.add (dir);
		rv.end = Complex.inf;
		
		return rv;
	}
	
	/**
	 * Creates a generalised circle that represents the line segment directed along
	 * point 1 and point 2.
	 */
	public static GeneralisedCircle createFromFiniteLine (double x1, double y1, double x2, double y2)
	{
		GeneralisedCircle rv = new GeneralisedCircle();
		
		rv.start = new Complex (x1, y1);
		rv.middle = new Complex (.5 * (x1 + x2), .5 * (y1 + y2));
		rv.end = new Complex (x2, y2);
		Complex dir = rv.end.sub (rv.start);
		
		rv.A = 0.0;
		// dir is not normalised here, so B has the segment's length. D is computed from the same
		// B, so the line is unchanged.
		rv.B = dir.mul (Complex.j);
		rv.D = -2.0 * rv.B.dot (rv.start);
		
		return rv;
	}
	
	public Point2D getCenter()
	{
		return (B.div (-A).pt2D());
	}
	
	public double getRadius()
	{
		// Lines have infinite radius, which sends them into the line branch of toShape for any
		// finite maximum_radius.
		if (0.0 == A)
			return Double.POSITIVE_INFINITY;
		
		double invA = 1.0 / A;
		Complex center = B.mul (-invA);

		return Math.sqrt (center.sqmag() - D*invA);
	}
	
	public Shape toShape (double maximum_radius)
	{
		Point2D p0, p1;
		double radius = getRadius();
		
		// choose a reasonable maximum radius to avoid errors
		if (radius > maximum_radius)
		{
			p0 = p1 = null;
			
			// determine a finite point on the line that represents the smallest
			// possible radius
			Complex p = B.mul (-D).div (2.0 * B.sqmag());
			
			if (null != start && null != end)
			{
				// whenever possible, we just truncate the finite line on the disc
				
				if (start.mag() > maximum_radius)
				{
					// An infinite end gives no direction, so the finite side is used.
					Complex dir = (end.isInf() ? middle.sub (start) : end.sub (middle)).normalize();
					p0 = p.sub (dir.mul (maximum_radius)).pt2D();
				}
				else
				{
					p0 = start.pt2D();
				}

				if (end.mag() > maximum_radius)
				{
					Complex dir = (start.isInf() ? end.sub (middle) : middle.sub (start)).normalize();
					p1 = p.add (dir.mul (maximum_radius)).pt2D();
				}
				else
				{
					p1 = end.pt2D();
				}
				
				return new Line2D.Double (p0, p1);
			}
			else
			{
				// derive the points from the B direction vector which is perpendicular
				// to the line
				Complex dir = Complex.j.mul (B).normalize ();
				
				p0 = p.sub (dir.mul (maximum_radius)).pt2D();
				p1 = p.add (dir.mul (maximum_radius)).pt2D();
				
				return new Line2D.Double (p0, p1);
			}
		}
		
		Complex center = new Complex (getCenter());
		
		if (null != start && null != end)
		{
			// Arc2D puts angle θ at (cx + r cos θ, cy - r sin θ), so a point at arg φ from the
			// centre has Arc2D angle -φ.
			double start_angle = -start.sub(center).arg() * (180.0 / Math.PI);
			double middle_angle = -middle.sub(center).arg() * (180.0 / Math.PI);
			double end_angle = -end.sub(center).arg() * (180.0 / Math.PI);
			
			// Moving middle and end into [start, start+360) lets one comparison test whether
			// middle lies on the arc swept from start to end.
			if (middle_angle < start_angle)  middle_angle += 360.0;
			if (end_angle < start_angle)  end_angle += 360.0;
			
			// between the end angles should be the middle angle
			if (!(start_angle <= middle_angle && middle_angle <= end_angle))
			{
				double temp = start_angle;
				start_angle = end_angle;
				end_angle = temp;
			}
			
			double angle_extent = end_angle - start_angle;
			if (start_angle > 180.0)
				start_angle -= 360.0;
			if (angle_extent < 0)
				angle_extent += 360.0;
			
			return new Arc2D.Double (center.r - radius, center.i - radius, 2.0*radius, 2.0*radius, start_angle, angle_extent, Arc2D.OPEN);
		}
		else
		{
			return new Ellipse2D.Double (center.r - radius, center.i - radius, 2.0*radius, 2.0*radius);
		}
	}
}
