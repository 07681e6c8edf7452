/*
 * Gives each account tier an integer code and a name, and looks a tier up from either form.
 */
package mc.android.accounts;

public enum AccountType {
	
	ANY(0, "ANY"),
    FREE(1, "FREE"),
    PREMIUM(2, "PREMIUM");
    
    private final int value;
    private final String strVal;
   
    private AccountType(int value, String strVal) {
        this.value = value;
        this.strVal = strVal;
    }
    
    public int toInt() {
        return value;
    }
    
    public String toString() {
        return strVal;
    }
    
    /**
     * Returns null when no tier has the given code; for example, fromInt(5) gives null.
     */
    public static AccountType fromInt(int i) {
        for (AccountType m : AccountType.values()) {
            if (m.toInt() == i) return m;
        }
        return null;
    }
    
    /**
     * Matches ignoring case, so "free" gives FREE; any other string, or null, returns null.
     */
    public static AccountType fromString(String s) {
        for (AccountType m : AccountType.values()) {
            if (m.toString().equalsIgnoreCase(s)) return m;
        }
        return null;
    }
}
