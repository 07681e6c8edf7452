/*
 * Attendee presence states, each paired with a fixed integer code and a name, with reverse lookups
 * from either form.
 */
package mc.android.meetings;

public enum AttendeeState {
    ANY(0, "ANY"),
    ONLINE(1, "ONLINE"),
    OFFLINE(2, "OFFLINE"),
    DELETED(3, "DELETED");

    private final int value;
    private final String strVal;

    AttendeeState(int value, String strVal) {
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
     * Scans all four constants; a code with no match, such as 4, returns null.
     */
    public static AttendeeState fromInt(int code) {
        for (AttendeeState val: AttendeeState.values()) {
            if (val.toInt() == code) {
                return val;
            }
        }

        return null;
    }

    /**
     * Compares ignoring case, so "online" yields ONLINE; null or unmatched text yields null.
     */
    public static AttendeeState fromString(String strVal) {
        for (AttendeeState val: values()) {
            if (val.toString().equalsIgnoreCase(strVal)) {
                return val;
            }
        }

        return null;
    }
}
