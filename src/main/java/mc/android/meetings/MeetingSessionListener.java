/*
 * No-op implementation of MeetingSession.Listener. A subclass overrides only the events it cares
 * about, and the rest are ignored.
 */
package mc.android.meetings;

import mc.android.cache.Page;
import mc.android.canvas.PageAction;

import org.json.JSONObject;

/**
 * Because every Listener method is stubbed here, a new method added to Listener must also be added
 * here, or this class stops compiling and every subclass that relies on it loses its default.
 */
public class MeetingSessionListener implements MeetingSession.Listener {
    @Override public void onConnected() { }
    @Override public void onSuspended() { }
    @Override public void onResumed() { }
    @Override public void onLatencyReported(long latency) { }
    @Override public void onAttendeeJoined(Attendee attendee) { }

    @Override public void onAttendeeLeft(Attendee attendee) { }
    @Override public void onAttendeeUpdated(Attendee attendee) { }
    @Override public void onCanShareChanged(boolean canShare) { }
    @Override public void onMeetingEnded() { }
    @Override public void onMeetingError(Throwable error) { }
    @Override public void onPageUpdated(Page page) { }
    @Override public void onDisplayResource(String id) { }
    @Override public void onPerformAction(PageAction action) { }
    @Override public void onWidgetMessage(String widgetId, JSONObject data) { }
    @Override public void onConferenceConnected() { }
    @Override public void onConferenceDisconnected() { }
    @Override public void onErrorInConference(String message) { }
}
