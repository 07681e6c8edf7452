/*
 * Mutable record of a meeting's server-side data, including its type, lifecycle state, dates and
 * media settings. Fields have no initializers, so a new instance holds null references, false
 * flags and zero duration until filled.
 */
package mc.android.meetings;

import java.util.Date;

import mc.android.LifecycleState;

public class Meeting {
    public String id;
    public String ownerid;
    public String organizerid;
    public String presenterid;
    public MeetingType meetingType;
    public String roomid;
    public String serverUrl;
    public String currentUri;
    public boolean allCanShare;
    public boolean videoEnabled;
    public boolean audioEnabled;
    public String attid;
    public boolean locked;
    public String AVPassword;
    public LifecycleState state;
    public Date startDate;
    public Date dateCreated;
    public Date dateModified;
    public int duration;
    public String meetingChannel;
}
