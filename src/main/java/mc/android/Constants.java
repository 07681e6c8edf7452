/*
 * Holds a single shared string constant that names a temporary folder.
 */
package mc.android;

public class Constants {
    public static final String TEMP_FOLDER =  "mmtemp";
}
