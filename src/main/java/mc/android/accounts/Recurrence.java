/*
 * Gives each billing recurrence an integer code and a name, and looks a recurrence up from either
 * form; NONE has code 3 and ANY has code 0.
 */
package mc.android.accounts;

public enum Recurrence {
	ANY(0, "ANY"),
	MONTHLY(1, "MONTHLY"),
	ANNUAL(2, "ANNUAL"),
	NONE(3, "NONE");
    
    private final int value;
    private final String strVal;
   
    private Recurrence(int val, String s) {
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
     * Returns null when no recurrence has code i; for example, fromInt(4) gives null.
     */
    public static Recurrence fromInt(int i) {
        for (Recurrence m : Recurrence.values()) {
            if (m.toInt() == i) return m;
        }
        return null;
    }
    
    /**
     * Matches ignoring case, so "annual" gives ANNUAL; an unknown string or null returns null.
     */
    public static Recurrence fromString(String s) {
        for (Recurrence m : Recurrence.values()) {
            if (m.toString().equalsIgnoreCase(s)) return m;
        }
        return null;
    }
}
