/*
 * Parameter type for MeetingManager.getMeetings; it declares no fields.
 */
package mc.android.meetings;

public class MeetingRequest {
}
