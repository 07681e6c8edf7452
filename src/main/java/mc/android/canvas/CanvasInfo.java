/*
 * Holds the current pen mode, color and width for a drawing session and keeps color and width in
 * the session's private "MM_USER_PREFS" preferences. The constructor sets the mode to NONE and
 * then loads the saved values, so stored settings override the field defaults. Each color or width
 * setter writes both values back immediately.
 */
package mc.android.canvas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;

import mc.android.services.SessionService;

public class CanvasInfo {
	
	public static float DISPLAY_DENSITY;
	public static float ERASER_WIDTH;
	
	/**
	 * Pen palette as ARGB ints, all fully opaque; START_COLOR_INDEX picks the default entry.
	 */
	public static final int COLORS[] = {
			0xFF040404,
			0xFF3C5980,
			0xFF599ECF,
			0xFFADC74D,
			0xFFC61A69,
			0xFFAD94E4,
			0xFFFCBA6B,  // orange
			0xFFFFDB7A,  // yellow
	};
	
	public static float PEN_WIDTHS[];
	
	public static int THUMBNAIL_WIDTH;
	public static int THUMBNAIL_HEIGHT;
	
	public static int START_WIDTH_INDEX = 0;
	public static int START_COLOR_INDEX = 0;
	
	private SessionService session;
	private PathMode mode;
	/**
	 * Reads the static PEN_WIDTHS array during construction, so it must be assigned before the
	 * first instance is created.
	 */
	private float currentWidth = PEN_WIDTHS[START_WIDTH_INDEX];
	private int currentColor = COLORS[START_COLOR_INDEX];
	
	private static final String PREF_COLOR = "PREF_PEN_COLOR";
	private static final String PREF_WIDTH = "PREF_PEN_WIDTH";
	
	public CanvasInfo(SessionService session) {
		this.session = session;
		setMode(PathMode.NONE);
		load();
	}
	
	public PathMode getMode() {
		return mode;
	}

	public void setMode(PathMode mode) {
		this.mode = mode;
	}

	public float getCurrentWidth() {
		return currentWidth;
	}

	public void setCurrentWidth(float currentWidth) {
		this.currentWidth = currentWidth;
		save();
	}

	public int getCurrentColor() {
		return currentColor;
	}

	public void setCurrentColor(int currentColor) {
		this.currentColor = currentColor;
		save();
	}
	
	/**
	 * Gives rounded joins and caps so stroke ends and corners look smooth; color and stroke width
	 * stay at their defaults for the caller to set.
	 */
	public static Paint initPaint() {
		Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
	}
	
	private void save() {
		SharedPreferences settings = session.getSharedPreferences("MM_USER_PREFS", Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(PREF_COLOR, currentColor);
    	editor.putFloat(PREF_WIDTH, currentWidth);
    	// commit writes synchronously, so the values are stored before the setter returns.
    	editor.commit();
	}
	
	private void load() {
		SharedPreferences settings = session.getSharedPreferences("MM_USER_PREFS", Context.MODE_PRIVATE);
    	currentWidth = settings.getFloat(PREF_WIDTH, PEN_WIDTHS[START_WIDTH_INDEX]);
    	currentColor = settings.getInt(PREF_COLOR, COLORS[START_COLOR_INDEX]);
	}
}
