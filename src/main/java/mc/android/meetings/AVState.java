/*
 * Audio/video states, each paired with a fixed integer code and a name, with lookups from either
 * form back to the constant.
 */
package mc.android.meetings;

public enum AVState {
    ANY(0, "ANY"),
    OFFLINE(1, "OFFLINE"),
    UNMUTED(2, "UNMUTED"),
    MUTED(3, "MUTED");

    private final int value;
    private final String strVal;

    AVState(int value, String strVal) {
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
     * Linear scan over the four constants; a code outside 0 to 3 returns null rather than
     * throwing.
     */
    public static AVState fromInt(int code) {
        for (AVState val: values()) {
            if (val.toInt() == code) {
                return val;
            }
        }

        return null;
    }

    /**
     * Case-insensitive, so "muted" gives MUTED; unknown or null text returns null.
     */
    public static AVState fromString(String strVal) {
        for (AVState val: values()) {
            if (val.toString().equalsIgnoreCase(strVal)) {
                return val;
            }
        }

        return null;
    }
}
