/*
 * Meeting kinds, each paired with a fixed integer code and a name, with reverse lookups from
 * either form.
 */
package mc.android.meetings;

public enum MeetingType {
    ANY(0, "ANY"),
    ADHOC(1, "ADHOC"),
    SCHEDULED(2, "SCHEDULED");

    private final int value;
    private final String strVal;

    MeetingType(int value, String strVal) {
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
     * Linear search over the three constants; an unmatched code such as 3 returns null.
     */
    public static MeetingType fromInt(int code) {
        for (MeetingType val: MeetingType.values()) {
            if (val.toInt() == code) {
                return val;
            }
        }

        return null;
    }

    /**
     * Ignores case, so "scheduled" gives SCHEDULED; null or unmatched text gives null.
     */
    public static MeetingType fromString(String strVal) {
        for (MeetingType val: values()) {
            if (val.toString().equalsIgnoreCase(strVal)) {
                return val;
            }
        }

        return null;
    }
}
