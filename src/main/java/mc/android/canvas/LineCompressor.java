/*
 * Splits a stroke's points into straight and curved segments and thins point lists with the
 * Douglas–Peucker algorithm. segments walks the points once, switching between curve and line
 * state by angles from angle; each finished curve goes into a compressing Segment, which calls
 * douglasPeucker. Point-to-line distances come from a cross product divided by the base length.
 */
package mc.android.canvas;

import java.util.ArrayList;

public class LineCompressor {
	
	/**
	 * Law of cosines gives the angle at p1, in degrees, between rays to p2 and p3; for p1=(0,0),
	 * p2=(1,0), p3=(-1,0): a=1, b=1, c=4, cosine -1, result 180.
	 */
	private static float angle(Point p1, Point p2, Point p3) {
		double a = Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2);
		double b = Math.pow(p1.x - p3.x, 2) + Math.pow(p1.y - p3.y, 2);
		double c = Math.pow(p2.x - p3.x, 2) + Math.pow(p2.y - p3.y, 2);
		double rads = Math.acos((a + b - c) / (2 * Math.sqrt(a) * Math.sqrt(b)));
		return (float)((180.0f / Math.PI) * rads);
	}
	
	public static ArrayList<Segment> segments(ArrayList<Point> points) {
		ArrayList<Segment> rv = new ArrayList<Segment>();
		if (points.size() < 4) {
			rv.add(new Segment(points, true));
		} else {
			SegmentType state = SegmentType.CURVE_SEGMENT;
			int startIdx = 0;
			ArrayList<Point> segmentPoints = new ArrayList<Point>();
			segmentPoints.add(points.get(0));
			segmentPoints.add(points.get(1));
			for (int i=2; i<points.size(); i++) {
				segmentPoints.add(points.get(i));
				Point p1 = points.get(startIdx);
				Point p2 = points.get(startIdx + 1);
				Point p3 = points.get(i - 1);
				Point pi = points.get(i);
				float alpha = 180.0f;
				if (i + 1 < points.size()) {
					Point p4 = points.get(i + 1);
					// Angle at the current point between its neighbours; 180 means collinear, and
					// the last point keeps the default 180.
					alpha = angle(pi, p3, p4);
				}
				if (state.equals(SegmentType.CURVE_SEGMENT)) {
					// changeover to line
					if (alpha >= 178.0f) {
						state = SegmentType.LINE_SEGMENT;
						startIdx = i;
						rv.add(new Segment(segmentPoints, true));
						segmentPoints.clear();
						segmentPoints.add(points.get(startIdx));
					}
				} else {
					// Angle at the line's start between its second point and the current point
					// measures drift; over 5 degrees closes the line at the current point and
					// starts a new one there.
					if (angle(p1, p2, pi) > 5.0f) {
						startIdx = i;
						rv.add(new Segment(p1, pi));
						segmentPoints.clear();
						segmentPoints.add(points.get(startIdx));
					} else if (alpha < 178.0f) {
						state = SegmentType.CURVE_SEGMENT;
						startIdx = i - 1;
						rv.add(new Segment(p1, p3));
						segmentPoints.clear();
						segmentPoints.add(points.get(startIdx));
						segmentPoints.add(points.get(startIdx + 1));
					}
				}
			} // end for ()
			// Both branches end the final segment with the last input point.
			if (state.equals(SegmentType.LINE_SEGMENT)) {
				Point p1 = points.get(startIdx);
				Point p2 = points.get(points.size() - 1);
				rv.add(new Segment(p1, p2));
			} else {
				segmentPoints.add(points.get(points.size() - 1));
				rv.add(new Segment(segmentPoints, true));
			}
		}
		return rv;
	}
	
	/**
	 * Needs a non-empty list; keeps the interior point farthest from the start–end chord if it
	 * exceeds epsilon and recurses on both halves, which share that point, so the right half's
	 * first point is skipped when joining; otherwise only the endpoints remain.
	 */
	public static ArrayList<Point> douglasPeucker(ArrayList<Point> knots, float epsilon) {
		float dmax = 0.0f;
		int idx = 0;
		Point start = knots.get(0);
		Point end = knots.get(knots.size()-1);
		for (int i=1; i<knots.size()-1; i++) {
			float d = perpDistance(knots.get(i), start, end);
			if (d > dmax) {
				idx = i;
				dmax = d;
			}
		}
		ArrayList<Point> rv;
		if (dmax > epsilon) {
			ArrayList<Point> left = new ArrayList<Point>(knots.subList(0, idx+1));
			ArrayList<Point> right = new ArrayList<Point>(knots.subList(idx, knots.size()));
			rv = douglasPeucker(left, epsilon);
			ArrayList<Point> seg2;
			if (right.size() > 0) seg2 = douglasPeucker(right, epsilon);
			else seg2 = new ArrayList<Point>();
			for (int i=1; i<seg2.size(); i++) rv.add(seg2.get(i));
		} else {
			rv = new ArrayList<Point>();
			rv.add(start);
			rv.add(end);
		}
		
		return rv;
	}
	
	private static float perpDistance(Point knot, Point p1, Point p2) {
		return lineToPointDistance2D(p1, p2, knot, false);
	}
	
	private static float lineToPointDistance2D(Point a, Point b, Point c, boolean isSegment) {
		// Cross product of AB and AC over |AB| is the signed distance from c to the infinite line
		// through a and b; for a=(0,0), b=(2,0), c=(1,1) it is 2/2 = 1.
		double distance = crossProduct(a, b, c) / distance(a, b);
		if(isSegment){
			double dot1 = dotProduct(a, b, c);
			if(dot1 > 0)
				return distance(b, c);

			double dot2 = dotProduct(b, a, c);
			if(dot2 > 0)
				return distance(a, c);
		}
		return (float)Math.abs(distance);
	}

	private static float crossProduct(Point a, Point b, Point c) {
		Point AB = new Point(b.x - a.x, b.y - a.y);
		Point AC = new Point(c.x - a.x, c.y - a.y);
		return AB.x * AC.y - AB.y * AC.x;
	}
	
	private static float distance(Point a, Point b) {
		float xd = a.x - b.x;
		float yd = a.y - b.y;
		return (float)Math.sqrt(xd * xd + yd * yd);
	}
	
	public static float dotProduct(Point a, Point b, Point c) {
		Point AB = new Point(b.x - a.x, b.y - a.y);
		Point BC = new Point(c.x - b.x, c.y - b.y);
		return AB.x * BC.x + AB.y * BC.y;
	}
	
}
