/*
 * Whether a Segment is a two-point line or a multi-point curve.
 */
package mc.android.canvas;

public enum SegmentType {
	LINE_SEGMENT,
	CURVE_SEGMENT    
}
