/*
 * Gives each asset source an integer code and a name, and looks a source up from either form.
 */
package mc.android.assets;

import mc.android.util.Util;

public enum AssetSource {
	ANY(0, "ANY"),
	DEVICE(1, "DEVICE"),
	CLOUD(2, "CLOUD"),
	SHARED(3, "SHARED");
    
    /**
     * These initial values are replaced by the constructor for every constant.
     */
    private int value = 0;
    private String strVal = "";
    
    private AssetSource(int val, String s) {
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
     * Returns null when no source has code i; for example, fromInt(9) gives null.
     */
    public static AssetSource fromInt(int i) {
        for (AssetSource m : AssetSource.values()) {
            if (m.toInt() == i) return m;
        }
        return null;
    }
    
    /**
     * Checks Util.isEmpty before matching; otherwise it matches ignoring case, so "cloud" gives
     * CLOUD, and unmatched input returns null.
     */
    public static AssetSource fromString(String s) {
    	if (!Util.isEmpty(s)) {
	        for (AssetSource m : AssetSource.values()) {
	            if (m.toString().equalsIgnoreCase(s)) return m;
	        }
    	}
        return null;
    }
}
