/*
 * A run of points tagged as a straight line of exactly two endpoints or as a curve. The curve
 * constructor, when told to compress a list of more than two points, stores the Douglas–Peucker
 * result with tolerance 0.8 instead of the given list.
 */
package mc.android.canvas;

import java.util.ArrayList;

public class Segment {
	
	private ArrayList<Point> points;
	private SegmentType type;
	
	public Segment(Point p1, Point p2) {
		type = SegmentType.LINE_SEGMENT;
		points = new ArrayList<Point>();
		points.add(p1);
		points.add(p2);
	}
	
	public Segment(ArrayList<Point> points, boolean compress) {
		type = SegmentType.CURVE_SEGMENT;
		if (compress && points.size() > 2) {
			this.setPoints(LineCompressor.douglasPeucker(points, 0.8f));
		} else {
			this.setPoints(points);
		}
	}

	public ArrayList<Point> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<Point> points) {
		this.points = points;
	}

	public SegmentType getType() {
		return type;
	}

	public void setType(SegmentType type) {
		this.type = type;
	}
}
