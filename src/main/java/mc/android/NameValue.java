package mc.android;

/**
 * A name and its value, as the server hands them for upload parameters and headers.
 */
public class NameValue {
    public String name;
    public String value;

    public NameValue() {}
}
