/*
 * Gives each lifecycle state an integer code and a display string, and looks a state up from
 * either form.
 */
package mc.android;

public enum LifecycleState {
	
	ANY(0, "ANY"),
    CREATED(1, "CREATED"),
    READY(2, "READY"),
	ERROR(3, "ERROR"),
	DELETED(4, "DELETED");
    
    private final int value;
    private final String strVal;
   
    private LifecycleState(int val, String s) {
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
     * Searches values() in order and returns null rather than throwing when no state has code i;
     * for example, fromInt(7) gives null.
     */
    public static LifecycleState fromInt(int i) {
        for (LifecycleState m : LifecycleState.values()) {
            if (m.toInt() == i) return m;
        }
        return null;
    }
    
    /**
     * Matches ignoring case, so "ready" gives READY. A null or unknown string returns null,
     * because equalsIgnoreCase(null) is false.
     */
    public static LifecycleState fromString(String s) {
        for (LifecycleState m : LifecycleState.values()) {
            if (m.toString().equalsIgnoreCase(s)) return m;
        }
        return null;
    }
}
