/*
 * Maps each platform to a fixed integer code and an upper-case name, with lookups in both
 * directions that return null when nothing matches.
 */
package mc.android.devices;

public enum PlatformType {

	ANY(0, "ANY"),
	ANDROID(1, "ANDROID"),
	IOS(2, "IOS"),
	WEB(3, "WEB");
	
	PlatformType(int code, String strVal) {
		this.value = code;
		this.strVal = strVal;
	}

	public int toInt() { return value; }
	
	@Override
	public String toString() { return strVal; }
	
	/**
	 * Scans the four constants in order, so fromInt(2) gives IOS and fromInt(7) gives null.
	 */
	public static PlatformType fromInt(int code) {
		for (PlatformType er : PlatformType.values()) {
			if (er.toInt() == code) return er;
		}
		
		return null;
	}

	/**
	 * The match ignores case, so "android" gives ANDROID; a null or unknown string matches no
	 * constant and returns null.
	 */
	public static PlatformType fromString(String strVal) {
		for (PlatformType er : PlatformType.values()) {
			if (er.toString().equalsIgnoreCase(strVal)) return er;
		}

		return null;
	}

	private final int value;
	private final String strVal;
}
