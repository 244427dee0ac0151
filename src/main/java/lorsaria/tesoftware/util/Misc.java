/*
 * Static helpers for tolerant number parsing, an in-place randomized quicksort, rounding to a
 * step, the map z → (z−1)/(z+1) and its inverse, and geometry that clips shapes to a rectangle and
 * finds where to place a label on a shape. Clipping goes through truncateShape: lines go to
 * truncateLine, ellipses and arcs to truncateArc (which calls arcRangeUnion to overlap angle
 * ranges), and every other shape to truncatePath, which flattens it and clips each straight piece
 * with truncateLine. calculateMidpointOfShape dispatches by shape type in the same way. The only
 * shared state is the Random that picks sort pivots.
 */
package lorsaria.tesoftware.util;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Misc
{
	/**
	 * Returns NaN instead of throwing when the text is not a number, so callers must test with
	 * Double.isNaN. Example: "\"3,5\"" is unquoted and the comma swapped, giving 3.5, while
	 * "1,234.5" becomes "1.234.5" and yields NaN.
	 */
	public static double parseD(String s)
	{
		s = s.trim();
		if ( s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1,s.length()-1);		// Strip surrounding quotes
		s = s.replace(',','.');	// Accept comma as decimal separator
		try
		{
			return Double.parseDouble(s);
		}
		catch (Throwable e)
		{
			return Double.NaN;
		}
	}
	
	/**
	 * Trims and strips quotes as parseD does, but failure returns Integer.MIN_VALUE, which cannot
	 * be told apart from parsing that exact value.
	 */
	public static int parseI(String s)
	{
		s = s.trim();
		if ( s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1,s.length()-1);		// Strip surrounding quotes
		try
		{
			return Integer.parseInt(s);
		}
		catch (Throwable e)
		{
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Shared by every sort call to choose pivots, so the order of comparisons differs from run to
	 * run; elements that compare equal may end in different relative order.
	 */
	private static Random rand = new Random();	
	/**
	 * Sorts in place by natural order and is not stable; an empty array gives right = -1 and
	 * returns at once.
	 */
	public static void sort(Comparable[] a)
	{
		_sort(a, 0, a.length-1);
	}
	private static void _sort(Comparable[] a, int left, int right)
	{
		if ( right <= left)
			return;
		// Ranges of fewer than 8 elements use selection sort: each pass finds the smallest
		// remaining element and swaps it into position i.
		if ( right-left+1 < 8)
		{
			for ( int i=left; i <= right; ++i)
			{
				Comparable min = a[i];
				int mi = i;
				for ( int j=i; j <= right; ++j)
				{
					if ( a[j].compareTo(min) < 0)
					{
						mi = j;
						min = a[j];
					}
				}
				Comparable t = a[i];
				a[i] = a[mi];
				a[mi] = t;
			}
		}
		else
		{
			// The random pivot is swapped to the right end so the partition loop can scan
			// left..right-1 without moving it.
			int mid = rand.nextInt(right-left+1)+left;
			Comparable p = a[mid];
			a[mid] = a[right];
			a[right] = p;
			// si marks the end of the block of elements smaller than the pivot; each smaller
			// element found is swapped to si and si advances, so elements equal to the pivot stay
			// on the right.
			int si = left;
			for ( int i=left; i < right; ++i)
				if ( a[i].compareTo(p) < 0)
				{
					Comparable t = a[i];
					a[i] = a[si];
					a[si] = t;
					++si;
				}
			// Swapping the pivot into si puts it in its final place, and both recursive calls
			// exclude it, so each call works on a smaller range.
			Comparable t = a[si];
			a[si] = a[right];
			a[right] = t;
			_sort(a,left,si-1);
			_sort(a,si+1,right);
		}
	}
	
	/**
	 * Rounds x down to a multiple of step: x = 7.3, step = 0.5 gives 0.5·floor(14.6) = 7.0, and x
	 * = -0.2 gives -0.5.
	 */
	public static double stepFloor(double x, double step)
	{
		return step*Math.floor(x/step);
	}
	/**
	 * Rounds up to a multiple of step: 7.3 with step 0.5 gives 0.5·ceil(14.6) = 7.5.
	 */
	public static double stepCeil(double x, double step)
	{
		return step*Math.ceil(x/step);
	}
	/**
	 * Maps Z to (Z − 1)/(Z + 1); an infinite input is caught first and returns Complex.u, because
	 * the division would not give a finite value.
	 */
	public static Complex ZtoG(Complex Z)
	{
		if ( Z.isInf())
			return Complex.u;
		return Z.sub(1).div(Z.add(1));
	}
	/**
	 * Real version: Z = 3 gives 2/4 = 0.5; positive or negative infinity returns 1 directly.
	 */
	public static double ZtoG(double Z)
	{
		if ( Double.isInfinite(Z) )
			return 1;
		return (Z-1)/(Z+1);
	}
	/**
	 * Inverse of ZtoG, (1 + G)/(1 − G); G equal to 1 would divide by zero there, so it returns
	 * Complex.inf instead.
	 */
	public static Complex GtoZ(Complex G)
	{
		if ( G.eq(1))
			return Complex.inf;
		return Complex.u.add(G).div(Complex.u.sub(G));
	}
	/**
	 * G = 0.5 gives 1.5/0.5 = 3, undoing ZtoG(3); G = 1 returns positive infinity.
	 */
	public static double GtoZ(double G)
	{
		if ( G == 1)
			return Double.POSITIVE_INFINITY;
		return (1+G)/(1-G);
	}	
	/**
	 * An interruption is logged at SEVERE and not rethrown, so the method returns normally,
	 * possibly before msec has passed, with the thread's interrupt flag set again.
	 */
	public static void thisThreadSleep(int msec)
	{
		try
		{
			Thread.currentThread();
			Thread.sleep(msec);
		}
		catch (InterruptedException ex)
		{
			Logger.getLogger(Misc.class.getName()).log(Level.SEVERE, null, ex);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Angle interval given as a start plus an extent, in the same unit as the caller's full_circle
	 * (degrees when truncateArc calls it).
	 */
	public static class ArcRange
	{
		public double start_angle;
		public double angle_extent;
		public ArcRange(double start_angle, double angle_extent)
		{
			this.start_angle = start_angle;
			this.angle_extent = angle_extent;
		}
	}
	/**
	 * Returns the overlap of two angle intervals as zero or more pieces. Each interval is first
	 * reordered to a positive extent, then the second is tried shifted by −full_circle, 0 and
	 * +full_circle so overlaps across the wrap point are found. Example with 360: (350, 20) and
	 * (0, 30) overlap only on the +360 shift, giving start 360 and extent 10.
	 */
	public static ArcRange[] arcRangeUnion(double start1, double extent1, double start2, double extent2, double full_circle)
	{
		double end1 = start1+extent1;
		double end2 = start2+extent2;
		if ( start1 > end1)
		{
			double temp = start1;
			start1 = end1;
			end1 = temp;
		}
		if ( start2 > end2)
		{
			double temp = start2;
			start2 = end2;
			end2 = temp;
		}
		ArrayList<ArcRange> segments = new ArrayList();
		start2 -= full_circle;
		end2 -= full_circle;		
		for ( int i=0; i < 3; ++i)
		{
			double start3 = Math.max(start1,start2);
			double extent3 = Math.min(end1,end2)-start3;
			if ( extent3 > 0)
			{
				// The first loop brings the start to at most half a circle, and the second then
				// always adds at least one full circle, so starts end in (0.5·full_circle,
				// 1.5·full_circle]; 360 becomes 0 and then 360 again.
				while ( start3 > 0.5*full_circle)
					start3 -= full_circle;
				while ( start3 <= 0.5*full_circle)
					start3 += full_circle;
				segments.add(new ArcRange(start3,extent3));
			}
			start2 += full_circle;
			end2 += full_circle;
		}
		return segments.toArray(new ArcRange[0]);
	}
	
	/**
	 * Clips a segment to the rectangle by sliding its endpoints along the line, using slope t to
	 * find a new y at a fixed x and its reciprocal s to find a new x at a fixed y. Returns null
	 * when the line misses the rectangle or the clipped piece is shorter than eps on both axes.
	 */
	public static Line2D truncateLine(Line2D line, Rectangle2D boundary)
	{
		double x1 = line.getX1();
		double x2 = line.getX2();
		double y1 = line.getY1();
		double y2 = line.getY2();
		double minx = boundary.getMinX();
		double maxx = boundary.getMaxX();
		double miny = boundary.getMinY();
		double maxy = boundary.getMaxY();
		double t = (y2-y1)/(x2-x1);
		double s = 1/t;
		// The first four checks treat x1, y1 as the low end and x2, y2 as the high end, and the
		// last four handle the opposite direction. Each step measures from the other endpoint, so
		// earlier moves feed later ones. Example: (−1,0)–(1,2) in [0,2]×[0,2] has t = 1, and x1 <
		// 0 sets y1 = 1·(0 − 1) + 2 = 1, giving (0,1)–(1,2).
		if ( x1 < minx)
		{
			y1 = t*(minx-x2)+y2;
			x1 = minx;
		}
		if ( y1 < miny)
		{
			x1 = s*(miny-y2)+x2;
			y1 = miny;
		}
		if ( x2 > maxx)
		{
			y2 = t*(maxx-x1)+y1;
			x2 = maxx;
		}
		if ( y2 > maxy)
		{
			x2 = s*(maxy-y1)+x1;
			y2 = maxy;
		}
		if ( x2 < minx)
		{
			y2 = t*(minx-x1)+y1;
			x2 = minx;
		}
		if ( y2 < miny)
		{
			x2 = s*(miny-y1)+x1;
			y2 = miny;
		}
		if ( x1 > maxx)
		{
			y1 = t*(maxx-x2)+y2;
			x1 = maxx;
		}
		if ( y1 > maxy)
		{
			x1 = s*(maxy-y2)+x2;
			y1 = maxy;
		}
		// An endpoint still outside by more than eps after clipping means no part of the line lies
		// in the rectangle.
		double eps = 1e-6;
		if (    (minx - eps > x1) || (x1 > maxx + eps)
			 || (minx - eps > x2) || (x2 > maxx + eps)
			 || (miny - eps > y1) || (y1 > maxy + eps)
			 || (miny - eps > y2) || (y2 > maxy + eps)
			 || Double.isNaN(x1 + y1 + x2 + y2)
		   )
			return null;
		if ( (Math.abs(x1-x2) < eps) && (Math.abs(y1-y2) < eps) )
			return null;
		return new Line2D.Double(x1,y1,x2,y2);
	}
	
	/**
	 * Returns an empty array for shapes other than Arc2D and Ellipse2D, and the original shape
	 * unchanged when the rectangle covers its whole ellipse.
	 */
	public static RectangularShape[] truncateArc(RectangularShape arc, Rectangle2D boundary)
	{
		if (    !(arc instanceof Arc2D)
			 && !(arc instanceof Ellipse2D))
			return new RectangularShape[0];	
		// Scaling by 2/width and 2/height about the centre turns the ellipse into the unit circle
		// and the rectangle into [minx,maxx]×[miny,maxy] in that space, so the crossings are plain
		// square roots.
		double sx = 2.0/arc.getWidth();
		double sy = 2.0/arc.getHeight();
		double acx = arc.getCenterX();
		double acy = arc.getCenterY();
		double minx = sx*(boundary.getMinX()-acx);
		double miny = sy*(boundary.getMinY()-acy);
		double maxx = sx*(boundary.getMaxX()-acx);
		double maxy = sy*(boundary.getMaxY()-acy);
		if ( (minx <= -1) && (1 <= maxx) 
			 && (miny <= -1) && (1 <= maxy) )
			return new RectangularShape[] {arc};	// Unclipped
		ArrayList<Double> intersections = new ArrayList();
		// Each box edge inside (−1,1) crosses the circle at up to two points, and only crossings
		// strictly within the other axis' range are kept. Angles are atan2 in degrees, negated
		// because y grows downward while Arc2D angles run counterclockwise.
		if ( (-1 < minx) && (minx < 1))
		{
			double ys = Math.sqrt(1-minx*minx);
			if ( (miny < ys) && (ys < maxy) )
			{
				intersections.add(-Math.atan2(ys,minx)*(180/Math.PI));
			}
			if ( (miny < -ys) && (-ys < maxy) )
			{
				intersections.add(-Math.atan2(-ys,minx)*(180/Math.PI));
			}
		}
		if ( (-1 < miny) && (miny < 1))
		{
			double xs = Math.sqrt(1-miny*miny);
			if ( (minx < xs) && (xs < maxx) )
			{
				intersections.add(-Math.atan2(miny,xs)*(180/Math.PI));
			}
			if ( (minx < -xs) && (-xs < maxx) )
			{
				intersections.add(-Math.atan2(miny,-xs)*(180/Math.PI));
			}
		}
		if ( (-1 < maxx) && (maxx < 1))
		{
			double ys = Math.sqrt(1-maxx*maxx);
			if ( (miny < ys) && (ys < maxy) )
			{
				intersections.add(-Math.atan2(ys,maxx)*(180/Math.PI));
			}
			if ( (miny < -ys) && (-ys < maxy) )
			{
				intersections.add(-Math.atan2(-ys,maxx)*(180/Math.PI));
			}
		}
		if ( (-1 < maxy) && (maxy < 1))
		{
			double xs = Math.sqrt(1-maxy*maxy);
			if ( (minx < xs) && (xs < maxx) )
			{
				intersections.add(-Math.atan2(maxy,xs)*(180/Math.PI));
			}
			if ( (minx < -xs) && (-xs < maxx) )
			{
				intersections.add(-Math.atan2(maxy,-xs)*(180/Math.PI));
			}
		}
		// With no crossings, as when the circle lies wholly outside the box or the box wholly
		// inside the circle, the loop below adds nothing and the result is empty.
		Double[] sorted_intersections = intersections.toArray(new Double[0]);
		Arrays.sort(sorted_intersections);
		ArrayList<Arc2D> segments = new ArrayList();
		double arc_width = arc.getWidth();
		double arc_height = arc.getHeight();
		double arc_x = arc.getMinX();
		double arc_y = arc.getMinY();
		double arc_start = 0;
		double arc_extent = 0;
		if ( arc instanceof Arc2D)
		{
			arc_start = ((Arc2D)arc).getAngleStart();
			arc_extent = ((Arc2D)arc).getAngleExtent();
		}		
		// Consecutive sorted crossings, wrapping from the last to the first, bound candidate
		// pieces, and a piece is kept only if its middle point, with y negated back to screen
		// direction, lies in the box. Example on a unit circle with the box's left edge at x = 0
		// and a full y range: crossings −90 and 90 give (−90, extent 180), kept since its middle
		// (1,0) is inside, and (90, extent 180), dropped since (−1,0) is outside.
		for ( int i=0; i < sorted_intersections.length; ++i)
		{
			int next = ((i+1)%sorted_intersections.length);
			double low = sorted_intersections[i];
			double high = sorted_intersections[next];
			double extent = high-low;
			if ( extent < 0)
				extent += 360;
			double mid_angle = (low+extent/2)*(Math.PI/180);
			double mid_x = Math.cos(mid_angle);
			double mid_y = -Math.sin(mid_angle);
			if (   (minx > mid_x) || (mid_x > maxx)
				|| (miny > mid_y) || (mid_y > maxy) )
				continue;
			if ( arc instanceof Arc2D)
			{
				// For an arc, each kept piece is overlapped with the arc's own angle range, so
				// only parts that are both inside the box and on the arc survive.
				ArcRange[] range_union = arcRangeUnion(low,extent,arc_start,arc_extent,360);
				for ( int j=0; j < range_union.length; ++j)
				{
					double union_start = range_union[j].start_angle;
					double union_extent = range_union[j].angle_extent;
					segments.add(new Arc2D.Double(arc_x,arc_y,arc_width,arc_height,
											      union_start,union_extent,Arc2D.OPEN));
				}
			}
			if ( arc instanceof Ellipse2D)
			{
				segments.add(new Arc2D.Double(arc_x,arc_y,arc_width,arc_height,
											  low,extent,Arc2D.OPEN));
			}
		}
		return segments.toArray(new Arc2D[0]);
	}
	
	/**
	 * Flattens the shape into straight pieces with a tolerance of 5e-4 times the larger box side,
	 * clips each with truncateLine, and collects the kept points into polylines; each point list
	 * becomes one Path2D.
	 */
	public static Path2D[] truncatePath(Shape s, Rectangle2D boundary)
	{
		FlatteningPathIterator path = new FlatteningPathIterator(s.getPathIterator(null),
																 Math.max(boundary.getWidth(),boundary.getHeight())*5e-4);
		// coords0 holds the previous point and coords1 the current one; the arrays are swapped
		// after every step instead of copied.
		double[] coords0 = new double[6];
		double[] coords1 = new double[6];		
		ArrayList<ArrayList<Point2D> > segments = new ArrayList();
		ArrayList<Point2D> current_segment = new ArrayList();
		segments.add(current_segment);
		double start_x = 0;
		double start_y = 0;
		ArrayList<Point2D> start_segment = null;
		Line2D path_segment = null;
		double eps = 1e-6;
		while ( !path.isDone())
		{
			int path_segment_type = path.currentSegment(coords1);
			
			switch (path_segment_type)					
			{
				case FlatteningPathIterator.SEG_MOVETO:
				{
					// A move starts a new polyline, and an empty one left open is dropped first.
					// start_segment records the polyline that began at the subpath start, for
					// joining on close.
					if ( current_segment.isEmpty())
					{
						segments.remove(segments.size()-1);
					}
					current_segment = new ArrayList();
					segments.add(current_segment);
					start_x = coords1[0];
					start_y = coords1[1];
					start_segment = current_segment;
					break;
				}
				case FlatteningPathIterator.SEG_CLOSE:
				case FlatteningPathIterator.SEG_LINETO:
				{
					// A close is clipped as the line from the last point back to the subpath
					// start.
					if ( FlatteningPathIterator.SEG_LINETO == path_segment_type)
						path_segment = truncateLine(new Line2D.Double(coords0[0],coords0[1],coords1[0],coords1[1]),boundary);
					if ( FlatteningPathIterator.SEG_CLOSE == path_segment_type)
					{
						// A close carries no point of its own; its end is the subpath start.
						coords1[0] = start_x;
						coords1[1] = start_y;
						if ( current_segment.isEmpty())
							break;
						path_segment = truncateLine(new Line2D.Double(coords0[0],coords0[1],start_x,start_y),boundary);
					}
					// A piece wholly outside breaks the polyline and the next kept piece starts a
					// fresh one; empty lists left this way are skipped when the paths are built.
					if ( null == path_segment)
					{
						current_segment = new ArrayList();
						segments.add(current_segment);
						break;
					}
					Double x1 = path_segment.getX1();
					Double x2 = path_segment.getX2();
					Double y1 = path_segment.getY1();
					Double y2 = path_segment.getY2();
					// Consecutive kept pieces share an endpoint, so only the first piece of a
					// polyline adds its start point.
					if ( current_segment.isEmpty())
						current_segment.add(new Point2D.Double(x1,y1));
					current_segment.add(new Point2D.Double(x2,y2));
					// If clipping moved the end point, the path left the box here, so later points
					// must go into a new polyline.
					if (    ((Math.abs(coords1[0]-x2) > eps)
						  || (Math.abs(coords1[1]-y2) > eps))
						)
					{
						current_segment = new ArrayList();
						segments.add(current_segment);
						break;					
					}
					// When a close ends at the start inside the box and the subpath's first
					// polyline still begins at that start point, the current polyline is joined to
					// it, so a closed outline cut by the box yields one piece instead of two
					// meeting at the start.
					if (    (FlatteningPathIterator.SEG_CLOSE == path_segment_type)
						 && (current_segment != start_segment)
						 && !start_segment.isEmpty() )
					{
						Point2D start_segment_start = start_segment.get(0);
						if (    (Math.abs(start_x - start_segment_start.getX()) < eps)
							 && (Math.abs(start_y - start_segment_start.getY()) < eps) )
						{
							// The last point equals the first point of start_segment, so it is
							// removed before appending to avoid a duplicate point.
							current_segment.remove(current_segment.size()-1);
							current_segment.addAll(start_segment); // Move points over to continuous closed path
							segments.remove(start_segment);
						}
					}
				}
			}
			double[] temp = coords0;
			coords0 = coords1;
			coords1 = temp;
			path.next();
		}
		ArrayList<Path2D> final_paths = new ArrayList();
		for ( int i=0; i < segments.size(); ++i)
		{
			ArrayList<Point2D> segment_points = segments.get(i);
			if ( segment_points.isEmpty())
				continue;
			Path2D.Double segment = new Path2D.Double();
			Point2D start = segment_points.get(0);
			segment.moveTo(start.getX(), start.getY());
			// Interior points become lineTo calls; the last point closes the path when it matches
			// the first within eps, and is otherwise a final lineTo.
			for ( int j=1; j < segment_points.size()-1; ++j)
			{
				Point2D mid = segment_points.get(j);
				segment.lineTo(mid.getX(), mid.getY());
			}
			Point2D end = segment_points.get(segment_points.size()-1);
			if (   (Math.abs(end.getX() - start.getX()) < eps)
			    && (Math.abs(end.getY() - start.getY()) < eps) )
				segment.closePath();
			else
				segment.lineTo(end.getX(), end.getY());
			final_paths.add(segment);
		}		
		return final_paths.toArray(new Path2D[0]);
	}
	
	/**
	 * Chooses the clipper by shape type; a line that misses the rectangle gives an empty array.
	 */
	public static Shape[] truncateShape(Shape s, Rectangle2D boundary)
	{
		if ( s instanceof Line2D)
		{
			Line2D truncated = truncateLine((Line2D)s,boundary);
			if ( null == truncated )
				return new Shape[0];
			return new Shape[] {truncated};
		}

		if (   (s instanceof Ellipse2D)
	        || (s instanceof Arc2D) )
			return truncateArc((RectangularShape)s,boundary);
		return truncatePath(s,boundary);
	}
	
	/**
	 * Position plus a direction angle in degrees, returned by the midpoint methods.
	 */
	public static class Orientation2D
	{
		public double x;
		public double y;
		public double angle;
		public Orientation2D(double x, double y, double angle)
		{
			this.x = x;
			this.y = y;
			this.angle = angle;
		}
	}

	/**
	 * Two passes over the flattened path: the first sums the segment lengths, and the second walks
	 * half that total and interpolates within the segment where it runs out. Returns null when the
	 * path is empty or its length is zero. Example: (0,0)–(10,0)–(10,10) totals 20; after the
	 * first edge 0 of 10 remains, so the result is (10,0) with angle atan2(10,0) = 90.
	 */
	public static Orientation2D calculateMidpointOfPath(Shape s)
	{
		Rectangle2D bounds = s.getBounds2D();
		double deviation = 5e-4*Math.max(bounds.getWidth(),bounds.getHeight());
		FlatteningPathIterator path = new FlatteningPathIterator(s.getPathIterator(null),deviation);
		if ( path.isDone())
			return null;
		double length_accumulator = 0;
		double[] coords0 = new double[6];
		double[] coords1 = new double[6];
		path.currentSegment(coords0);

		double start[] = new double[2];
		start[0] = coords0[0];
		start[1] = coords0[1];
		// First pass: total path length
		while ( !path.isDone())
		{
			// A close adds the straight run back to the start point of its subpath.
			int segment_type = path.currentSegment(coords1);
			if ( FlatteningPathIterator.SEG_CLOSE == segment_type )
			{
				coords1[0] = start[0];
				coords1[1] = start[1];
			}
			// A move starts a new subpath: the jump adds no length, and a later close returns to
			// its point.
			if ( FlatteningPathIterator.SEG_MOVETO == segment_type )
			{
				start[0] = coords0[0] = coords1[0];
				start[1] = coords0[1] = coords1[1];
			}
			double dx = coords1[0]-coords0[0];
			double dy = coords1[1]-coords0[1];
			double segment_length = Math.sqrt(dx*dx+dy*dy);
			length_accumulator += segment_length;
			double[] temp = coords0;
			coords0 = coords1;
			coords1 = temp;
			path.next();
		}
		// Second pass: walk half the length and interpolate within the segment
		path = new FlatteningPathIterator(s.getPathIterator(null),deviation);
		length_accumulator *= 0.5;
		path.currentSegment(coords0);
		start[0] = coords0[0];
		start[1] = coords0[1];
		while ( !path.isDone())
		{
			int segment_type = path.currentSegment(coords1);
			if ( FlatteningPathIterator.SEG_CLOSE == segment_type )
			{
				coords1[0] = start[0];
				coords1[1] = start[1];
			}
			// A move starts a new subpath: the jump adds no length, and a later close returns to
			// its point.
			if ( FlatteningPathIterator.SEG_MOVETO == segment_type )
			{
				start[0] = coords0[0] = coords1[0];
				start[1] = coords0[1] = coords1[1];
			}
			double dx = coords1[0]-coords0[0];
			double dy = coords1[1]-coords0[1];
			double segment_length = Math.sqrt(dx*dx+dy*dy);
			// The strict comparison means a remaining length equal to the segment carries over,
			// giving ratio 0 at the start of the next segment.
			if ( length_accumulator < segment_length)
			{
				double ratio = length_accumulator/segment_length;
				return new Orientation2D(coords0[0]+ratio*dx,
									     coords0[1]+ratio*dy,
										 Math.atan2(dy,dx)*(180/Math.PI));
			}
			length_accumulator -= segment_length;
			double[] temp = coords0;
			coords0 = coords1;
			coords1 = temp;
			path.next();
		}
		return null;
	}
	/**
	 * The angle is the direction from the first end to the second in degrees, in the range (−180,
	 * 180].
	 */
	public static Orientation2D calculateMidpointOfLine(Line2D line)
	{
		double x = 0.5*(line.getX1()+line.getX2());
		double y = 0.5*(line.getY1()+line.getY2());
		double dx = line.getX2()-line.getX1();
		double dy = line.getY2()-line.getY1();
		return new Orientation2D(x,y,Math.atan2(dy,dx)*(180/Math.PI));
	}
	public static Orientation2D calculateMidpointOfShape(Shape s)
	{
		if ( s instanceof Line2D)
			return calculateMidpointOfLine((Line2D)s);
		// For an ellipse the rightmost point of its bounds is used, with angle −90.
		if ( s instanceof Ellipse2D)
		{
			Ellipse2D e = (Ellipse2D)s;
			double x = e.getCenterX()+0.5*e.getWidth();
			double y = e.getCenterY();
			return new Orientation2D(x,y,-90);
		}
		if ( s instanceof Arc2D)
		{
			// Arc2D angles run counterclockwise with y downward, hence the minus on sin. Example:
			// start 0 and extent 90 give 45°, the point (cx + 0.707·rx, cy − 0.707·ry) and angle
			// −135.
			Arc2D a = (Arc2D)s;
			double rx = 0.5*a.getWidth();
			double ry = 0.5*a.getHeight();
			double cx = a.getCenterX();
			double cy = a.getCenterY();
			double angle = a.getAngleStart()+0.5*a.getAngleExtent();
			angle *= Math.PI/180;
			double px = cx+rx*Math.cos(angle);
			double py = cy-ry*Math.sin(angle);
			return new Orientation2D(px,py,-angle*(180/Math.PI)-90);
		}
		return calculateMidpointOfPath(s);
	}
	
	/**
	 * getRGB includes alpha, and forcing it to FF keeps toHexString at eight digits, so the last
	 * six are always rrggbb with leading zeros. Example: Color(0, 16, 255) gives ff0010ff and then
	 * "0x0010ff".
	 */
	public static String colorNameHex(Color c)
	{
		String rv = Integer.toHexString(c.getRGB()|0xFF000000);	// Get color with 0:16777215 (0xFFFFFF) in hex format
		rv = "0x"+rv.substring(rv.length()-6);
		return rv;
	}
}
