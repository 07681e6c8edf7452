/*
 * Gives each asset query scope an integer code and a name, and looks a scope up from either form.
 */
package mc.android.assets;

public enum AssetRequestScope {
	ALL(0, "ALL"),
	UPLOADED(1, "UPLOADED"),
	SHARED(2, "SHARED");
    
    private final int value;
    private final String strVal;
   
    private AssetRequestScope(int val, String s) {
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
     * Returns null when no scope has code i; for example, fromInt(3) gives null.
     */
    public static AssetRequestScope fromInt(int i) {
        for (AssetRequestScope m : AssetRequestScope.values()) {
            if (m.toInt() == i) return m;
        }
        return null;
    }
    
    /**
     * Matches ignoring case, so "shared" gives SHARED; an unknown string or null returns null.
     */
    public static AssetRequestScope fromString(String s) {
        for (AssetRequestScope m : AssetRequestScope.values()) {
            if (m.toString().equalsIgnoreCase(s)) return m;
        }
        return null;
    }
}
