/*
 * Drawing modes with fixed integer codes, which Path.toString writes, and names; fromInt and
 * fromString return null when nothing matches, and fromString ignores case.
 */
package mc.android.canvas;

public enum PathMode {
    ANY(0, "ANY"),
    PEN(1, "PEN"),
    ERASER(2, "ERASER"),
    NONE(3, "NONE");

    private int value;
    private String strVal;
    
    private PathMode(int value, String strVal) {
        this.value = value;
        this.strVal = strVal;
    }
    
    public int toInt() {
    	return this.value;
    }
    
    public String toString() {
    	return this.strVal;
    }
    
    /**
     * Scans every constant and returns the first whose code matches.
     */
    public static PathMode fromInt(int code) {
        for (PathMode type : PathMode.values()) {
            if (type.toInt() == code) {
                return type;
            }
        }
        return null;
    }
    
    public static PathMode fromString(String strVal) {
        for (PathMode type : PathMode.values()) {
            if (type.toString().equalsIgnoreCase(strVal)) {
                return type;
            }
        }
        return null;
    }

}
