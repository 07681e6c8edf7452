/*
 * Settings for starting or creating a meeting. Defaults give an ad hoc meeting with sharing, video
 * and audio off and a zero duration.
 */
package mc.android.meetings;

import java.util.Date;

public class MeetingInfo {
    public MeetingType meetingType = MeetingType.ADHOC;
    public String currentUri = "";
    public Boolean allCanShare = false;
    public Boolean videoEnabled = false;
    public Boolean audioEnabled = false;
    public String attendeePassword = "";
    public String organizerPassword = "";
    public Date startDate = null;
    public int duration = 0;
}
