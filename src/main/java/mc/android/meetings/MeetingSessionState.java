/*
 * Connection lifecycle states of a MeetingSession, each paired with a fixed integer code and a
 * name. Alongside the settled states CREATED, CONNECTED, DISCONNECTED and SUSPENDED are the
 * in-between states for each transition. ANY has code 0.
 */
package mc.android.meetings;

public enum MeetingSessionState {
    ANY(0, "ANY"),
    CREATED(1, "CREATED"),
    CONNECTING(2, "CONNECTING"),
    CONNECTED(3, "CONNECTED"),
    DISCONNECTING(4, "DISCONNECTING"),
    DISCONNECTED(5, "DISCONNECTED"),
    SUSPENDING(6, "SUSPENDING"),
    SUSPENDED(7, "SUSPENDED"),
    RESUMING(8, "RESUMING");

    private final int value;
    private final String strVal;

    MeetingSessionState(int value, String strVal) {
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
     * Scans all nine constants; a code outside 0 to 8 returns null.
     */
    public static MeetingSessionState fromInt(int code) {
        for (MeetingSessionState val: MeetingSessionState.values()) {
            if (val.toInt() == code) {
                return val;
            }
        }

        return null;
    }

    /**
     * Match ignores case, so "connected" yields CONNECTED; null or unknown text yields null.
     */
    public static MeetingSessionState fromString(String strVal) {
        for (MeetingSessionState val: values()) {
            if (val.toString().equalsIgnoreCase(strVal)) {
                return val;
            }
        }

        return null;
    }
}
