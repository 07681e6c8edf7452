/*
 * Details a user supplies to join a meeting; every field defaults to an empty string.
 */
package mc.android.meetings;

public class JoinInfo {
    public String firstName = "";
    public String lastName = "";
    public String about = "";
    public String email = "";
    public String deviceid = "";
    public String avatarUrl = "";
    public String password = "";
}
