/*
 * Mutable record of one meeting participant. Strings start empty, both states start at ANY and
 * dateModified starts null, so unset fields read as blanks rather than nulls.
 */
package mc.android.meetings;

import java.util.Date;

public class Attendee {
    public String id = "";
    public String userid = "";
    public String meetingid = "";
    public String deviceid = "";
    public String avatarUrl = "";
    public String displayName = "";
    public String email = "";
    public AttendeeState state = AttendeeState.ANY;
    public AVState avState = AVState.ANY;
    public String about = "";
    public Date dateModified = null;
    public Boolean canShare = false;
}
