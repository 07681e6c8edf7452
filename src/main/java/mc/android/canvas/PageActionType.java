/*
 * Action kinds with fixed integer codes and string names, used to convert to and from external
 * forms.
 */
package mc.android.canvas;

public enum PageActionType {
    ANY(0, "ANY"),
    CLEAR(1, "CLEAR"),
    UNDO(2, "UNDO"),
    PATH(3, "PATH");

    private int value;
    private String strVal;
    
    private PageActionType(int value, String strVal) {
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
     * Linear scan over all constants; an unknown code returns null, as does an unmatched name in
     * fromString, which ignores case.
     */
    public static PageActionType fromInt(int code) {
        for (PageActionType type : PageActionType.values()) {
            if (type.toInt() == code) {
                return type;
            }
        }
        return null;
    }
    
    public static PageActionType fromString(String strVal) {
        for (PageActionType type : PageActionType.values()) {
            if (type.toString().equalsIgnoreCase(strVal)) {
                return type;
            }
        }
        return null;
    }

}
