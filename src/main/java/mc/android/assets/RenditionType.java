/*
 * Gives each rendition kind an integer code and a name, and looks a kind up from either form.
 */
package mc.android.assets;

public enum RenditionType {
	ANY(0, "ANY"),
	MASTER(1, "MASTER"),
	PDF(2, "PDF"),
	THUMBNAIL(3, "THUMBNAIL"),
	PREVIEW(4, "PREVIEW"),
	VIDEO(5, "VIDEO"),
	RENDITION(6, "RENDITION");
    
    private final int value;
    private final String strVal;
   
    private RenditionType(int val, String s) {
        value = val;
        strVal = s;
    }
    
    public int toInt() {
        return value;
    }
    
    public String toString() {
        return strVal;
    }
    
    /**
     * Searches values() in order and returns null when no kind has code i; for example, fromInt(7)
     * gives null.
     */
    public static RenditionType fromInt(int i) {
        for (RenditionType m : RenditionType.values()) {
            if (m.toInt() == i) return m;
        }
        return null;
    }
    
    /**
     * Matches ignoring case, so "thumbnail" gives THUMBNAIL; an unknown string or null returns
     * null.
     */
    public static RenditionType fromString(String s) {
        for (RenditionType m : RenditionType.values()) {
            if (m.toString().equalsIgnoreCase(s)) return m;
        }
        return null;
    }
}
