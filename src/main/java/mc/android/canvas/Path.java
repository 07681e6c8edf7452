/*
 * Carries one stroke: ids, mode, color, width, creation time and its segments, plus an optional
 * raw point list. toString serializes the header and segments only; the raw points are not
 * written.
 */
package mc.android.canvas;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;

public class Path {
	public String pathid;
	public String pageid;
	public int color;
	public float width;
	public PathMode mode;
	public ArrayList<Segment> segments = new ArrayList<Segment>();
	public ArrayList<Point> points;
	public Date timestamp = new Date();

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public PathMode getMode() {
		return mode;
	}

	public void setMode(PathMode mode) {
		this.mode = mode;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public ArrayList<Segment> getSegments() {
		return segments;
	}
	
	public void setSegments(ArrayList<Segment> segments) {
		this.segments = segments;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public String getPathid() {
		return pathid;
	}

	public void setPathid(String pathid) {
		this.pathid = pathid;
	}

	public String getPageid() {
		return pageid;
	}

	public void setPageid(String pageid) {
		this.pageid = pageid;
	}

	/**
	 * Emits "pathid,mode,RRGGBB,width,millis=" then, per segment, its point count and x,y pairs
	 * with one decimal, segments comma-joined. The alpha byte is masked off, so 0xFF3C5980 writes
	 * "3C5980"; a segment (0,0)-(10,5) writes "2,0.0,0.0,10.0,5.0".
	 */
	public String toString() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Forces a dot separator so the output does not vary with the device locale.
		symbols.setDecimalSeparator('.');
		DecimalFormat formatter = new DecimalFormat("0.0");
		formatter.setDecimalFormatSymbols(symbols);
		long ts = timestamp.getTime();
		StringBuffer rv = new StringBuffer(String.format("%s,%d,%s,%s,%d=", pathid, mode.toInt(), String.format("%06X", (0xFFFFFF & this.color)), formatter.format(width), ts));
		for (int i=0; i<segments.size(); i++) {
			Segment segment = segments.get(i);
			rv.append(String.format("%d", segment.getPoints().size()));
			for (int j=0; j<segment.getPoints().size(); j++) {
				Point p = segment.getPoints().get(j);
				rv.append(String.format(",%s,%s", formatter.format(p.x), formatter.format(p.y)));
			}
			if (i + 1 < segments.size()) {
				rv.append(",");
			}
		}
		return rv.toString();
	}
	
	public ArrayList<Point> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<Point> points) {
		this.points = points;
	}

}
