package mc.android.util;

/**
 * Used to indicate date parsing errors.
 */
public class DateParserException extends Exception {

    /**
     * Creates the exception with the given message.
     */
    public DateParserException(final String msg) {
        // The message is the only detail carried; no cause is attached.
        super(msg);
    }
}
