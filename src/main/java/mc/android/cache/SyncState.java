/*
 * Sync states, each with an integer code and the text that SyncCache writes to the provider's
 * state column. fromInt and fromString map stored values back to a constant by a linear scan.
 */
package mc.android.cache;

public enum SyncState {

    NEVER(0, "NEVER"),
    INPROCESS(1, "INPROCESS"),
    COMPLETED(2, "COMPLETED");

    private int value;
    private String strVal;

    private SyncState(int val, String strVal) {
        this.value = val;
        this.strVal = strVal;
    }

    public int toInt() {
        return value;
    }

    public String toString() {
        return strVal;
    }

   public static SyncState fromInt(int val) {
        SyncState rv = null;

        for (SyncState state : SyncState.values()) {
            if (state.toInt() == val) {
                rv = state;
                break;
            }
        }
        return rv;
    }

    /**
     * Matching ignores case. Unknown or null text gives null, so callers such as getSyncInfo can
     * receive a null state.
     */
    public static SyncState fromString(String strVal) {
        SyncState rv = null;

        for (SyncState state : SyncState.values()) {
            if (state.toString().equalsIgnoreCase(strVal)) {
                rv = state;
                break;
            }
        }
        return rv;
    }
}
