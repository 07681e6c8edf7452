package mc.android.canvas;

/**
 * A point of a stroke, in page units.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
