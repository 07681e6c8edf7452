/*
 * Contract for one live meeting connection. Callers register a Listener, drive the connection with
 * connect, disconnect, suspend and resume, and read its MeetingSessionState. Operations on
 * attendees, pages, assets, widgets and displayed resources report back through success and
 * failure consumers, while server-side events arrive through the Listener.
 */
package mc.android.meetings;

import java.util.Collection;
import java.util.List;

import mc.android.Consumer;
import mc.android.Session;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.canvas.PageAction;
import mc.android.voip.VoiceConference;

import org.json.JSONObject;

public interface MeetingSession {
    /**
     * An interface field, so it is implicitly public static final and shared by every
     * implementation.
     */
    int DISPLAY_RESOURCE_TIMEOUT = 40;
    /**
     * Callbacks for events a session pushes: connection lifecycle, measured latency, attendee
     * changes, sharing rights, meeting end or error, page updates, displayed resources, page
     * actions, widget messages and voice conference status.
     */
    interface Listener {
        void onConnected();
        void onSuspended();
        void onResumed();
        void onLatencyReported(long latency);
        void onAttendeeJoined(Attendee attendee);
        void onAttendeeLeft(Attendee attendee);
        void onAttendeeUpdated(Attendee attendee);
        void onCanShareChanged(boolean canShare);
        void onMeetingEnded();
        void onMeetingError(Throwable error);
        void onPageUpdated(Page page);
        void onDisplayResource(String id);
        void onPerformAction(PageAction action);
        void onWidgetMessage(String widgetId, JSONObject data);
        void onConferenceConnected();
        void onConferenceDisconnected();
        void onErrorInConference(String message);
    }

    /**
     * Sets the single receiver for Listener events; MeetingSessionListener can be passed to
     * override only the events needed.
     */
    void setListener(Listener listener);

    Session getSession();
    Meeting getMeeting();
    MeetingSessionState getState();

    /**
     * The lifecycle calls line up with the CONNECTING, DISCONNECTING, SUSPENDING and RESUMING
     * values of MeetingSessionState.
     */
    void connect();
    void disconnect();
    void suspend();
    void resume();

    boolean canPresent();
    boolean isPresenter();
    boolean isOrganizer();

    Collection<Attendee> getAttendees();

    /**
     * Looks up one attendee by id from the session's attendee set.
     */
    Attendee getAttendeeById(String id);

    void removeAttendee(String id,
                        Consumer<Integer> success,
                        Consumer<Throwable> failure);

    void updateAttendee(Attendee attendee,
                        Consumer<Attendee> success,
                        Consumer<Throwable> failure);

    void getPage(String pageUri,
                 Consumer<Page> success,
                 Consumer<Throwable> failure);

    void getAsset(String assetId,
                  Consumer<Asset> success,
                  Consumer<Throwable> failure);

    /**
     * The List<PageAction> passed here has the same type that getPageLog delivers, so a page's
     * action log can be fetched and sent back with the page.
     */
    void uploadPage(Page page, List<PageAction> pageLog,
                    Consumer<Page> success,
                    Consumer<Throwable> failure);

    void updateMeeting(Meeting meeting,
                       Consumer<Integer> success,
                       Consumer<Throwable> failure);

    /**
     * Sends a JSON payload addressed to a widget on the given page; receivers get such data
     * through Listener.onWidgetMessage.
     */
    void sendWidgetMessage(String widgetId,
                           String pageUri,
                           JSONObject message,
                           Consumer<Integer> success,
                           Consumer<Throwable> failure);

    /**
     * A PageAction sent here has the same type that Listener.onPerformAction delivers.
     */
    void performAction(PageAction action,
                       Consumer<Integer> success,
                       Consumer<Throwable> failure);

    void displayResource(String resourceId,
                         Consumer<Integer> success,
                         Consumer<Throwable> failure);

    void getPageLog(String resourceId,
                    Consumer<List<PageAction>> success,
                    Consumer<Throwable> failure);

    void resourceDisplayed();

    /**
     * Gives access to the voice conference whose state is reported through the three conference
     * callbacks of Listener.
     */
    VoiceConference getVoiceConference();
}
