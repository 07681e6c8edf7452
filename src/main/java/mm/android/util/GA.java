/*
 * Holds the fixed string labels used for analytics events.
 */
package mm.android.util;

// Analytics constants
public class GA {
	/**
	 * These are compile-time constants, so Java copies their values into the classes that use
	 * them; after changing one, those classes must be recompiled too.
	 */
	public static final String REGISTER = "Register";
	public static final String PROFILE = "Profile";
	public static final String START = "Start";
	public static final String CREATE = "Create";
	public static final String JOIN = "Join";
	public static final String PURCHASE = "Purchase";
	public static final String CLICK = "Click";
	public static final String MEETINGS = "Meetings";
	public static final String DOCUMENTS = "Documents";
	public static final String EXPORT = "Export";
	public static final String COMPLETE = "Complete";
	public static final String IMPORT = "Import";
	public static final String DOWNLOAD = "Download";
}
