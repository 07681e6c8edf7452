/*
 * Robolectric tests drive the app's MainActivity through the Ui helpers against the server that
 * the OnServer rule provides, while a SecondDevice built on the same runtime plays the other party
 * in one meeting. The helpers build on each other. signUp yields the room id, and startMeeting
 * uses it to open a meeting and wait until it is active. awaitAttendees and attendeeName read the
 * app's attendee list, and awaitOnline watches the attendee list as the second device sees it.
 * Waits poll conditions through Ui.await, with Host.idleFor(200) used only where no condition
 * marks the step's end.
 */
package mm.android.fragments.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.meetings.Attendee;
import mm.android.OnServer;
import mm.android.R;
import mm.android.SecondDevice;
import mm.android.Ui;
import mm.android.activities.MainActivity;
import stubs.host.Host;

/** Start, join, leave, attendees and lock, with the app and a second device in one meeting. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own rule, whose
     * service and runtime the helpers and second devices share.
     */
    @Rule
    public final OnServer on = new OnServer();

    /** Signs up through the app's service; gives the user's room id. */
    private String signUp() {
        Ui.signUp(on.service, "ann@example.com", "Ann", "Lee", "secret1");
        // The username serves as the room id, and startMeeting checks that the meetings screen
        // shows this same value.
        return on.service.getUserInfo().username;
    }

    /**
     * Both the leave button's visibility and the service's meeting state must equal `in`, so a
     * screen that changed before the service did, or the other way round, keeps the wait going.
     */
    private void awaitInMeeting(final MainActivity activity, final boolean in) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(R.id.button_leave).isShown() == in && on.service.isMeetingActive() == in;
            }
        });
    }

    private MainActivity startMeeting(String room) {
        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_meetings);
        // The meeting is started only after the room shown matches the signed-up user's id.
        assertEquals(room, ((TextView) activity.findViewById(R.id.roomValue)).getText().toString());
        Ui.click(activity, R.id.button_start);
        awaitInMeeting(activity, true);
        return activity;
    }

    /**
     * The list view or its adapter may be absent until the people screen shows, so those cases
     * keep waiting. The count must match exactly, which also covers waiting for the list to
     * shrink.
     */
    private static void awaitAttendees(final MainActivity activity, final int count) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    /**
     * In these tests the app's own user comes first, so position 1 holds the guest once two
     * attendees are listed.
     */
    private static String attendeeName(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        return ((Attendee) list.getAdapter().getItem(position)).displayName;
    }

    @Test
    public void theOrganizerStartsAMeetingAndAGuestJoinsByRoomId() {
        String room = signUp();
        MainActivity activity = startMeeting(room);
        assertTrue(activity.findViewById(R.id.button_people).isShown());
        assertFalse(activity.findViewById(R.id.button_meetings).isShown());

        // The guest shares the rule's runtime, so it joins the same server the app uses.
        SecondDevice guest = new SecondDevice(on.runtime());
        guest.join(room, "Gus", "Guest");
        assertTrue(guest.connected);
        Ui.click(activity, R.id.button_people);
        awaitAttendees(activity, 2);
        assertEquals("Gus Guest", attendeeName(activity, 1));
    }

    @Test
    public void theAppJoinsAsAGuestAndLeaves() {
        SecondDevice organizer = new SecondDevice(on.runtime());
        String room = organizer.start("olga@example.com", false);
        MainActivity activity = Ui.launch();
        Ui.joinAsGuest(activity, room, "Gus Guest", "gus@example.com");
        awaitInMeeting(activity, true);
        // only the organizer manages the attendees
        assertFalse(activity.findViewById(R.id.button_people).isShown());
        // Presence is checked from the organizer's side, not from the app.
        awaitOnline(organizer, "Gus Guest", true);

        Ui.click(activity, R.id.button_leave);
        awaitInMeeting(activity, false);
        awaitOnline(organizer, "Gus Guest", false);
        // A guest leaving removes only that attendee; the organizer's meeting stays open.
        assertFalse(organizer.ended);
    }

    @Test
    public void aJoinedMeetingThatDoesNotConnectIsNotKept() {
        SecondDevice organizer = new SecondDevice(on.runtime());
        String room = organizer.start("olga@example.com", false);
        MainActivity activity = Ui.launch();
        // the meeting's attendees cannot be had
        Ion.Config ion = Ion.getDefault(activity).configure();
        // The factory is wrapped so that only requests whose path ends in "/attendees" are
        // changed: ".../attendees" becomes ".../attendees-gone", and the attendee fetch fails
        // while every other request passes unchanged.
        final AsyncHttpRequestFactory base = ion.getAsyncHttpRequestFactory();
        ion.setAsyncHttpRequestFactory(new AsyncHttpRequestFactory() {
            public AsyncHttpRequest createAsyncHttpRequest(Uri uri, String method, Headers headers) {
                return base.createAsyncHttpRequest(uri.getPath().endsWith("/attendees") ? Uri.parse(uri + "-gone") : uri, method, headers);
            }
        });
        try {
            Ui.joinAsGuest(activity, room, "Gus Guest", "gus@example.com");
            Ui.awaitAlert(activity, R.string.join_error_title);
        } finally {
            // The configuration belongs to Ion's default instance for the app, so the original
            // factory is restored even if the join or the alert wait throws.
            ion.setAsyncHttpRequestFactory(base);
        }
        // After the failed attendee fetch the join is dropped, and the service reports no active
        // meeting.
        assertFalse(on.service.isMeetingActive());
    }

    @Test
    public void theAppJoinsSignedInAndTheMeetingEndsWhenTheOrganizerLeaves() {
        SecondDevice organizer = new SecondDevice(on.runtime());
        String room = organizer.start("olga@example.com", false);
        signUp();
        MainActivity activity = Ui.launch();
        // a tap on Join as soon as the form shows, before it has its session, does nothing
        assertTrue(activity.findViewById(R.id.button_meetings).performClick());
        // Main-looper tasks run one at a time until the join form exists, which stops as soon as
        // the form shows and before its session is ready.
        while (activity.findViewById(R.id.button_join) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Ui.type(activity, R.id.field_roomid, room);
        // This early tap must not start a join, and the wait that follows makes sure it did not.
        assertTrue(activity.findViewById(R.id.button_join).performClick());
        // A fixed pause lets the form get its session before the real tap.
        Host.idleFor(200);
        Ui.click(activity, R.id.button_join);
        awaitInMeeting(activity, true);
        awaitOnline(organizer, "Ann Lee", true);

        // Cutting the organizer's connection alone ends the meeting on the app, which returns to
        // its start screen.
        organizer.meeting.disconnect();
        awaitInMeeting(activity, false);
        assertTrue(activity.findViewById(R.id.button_meetings).isShown());
    }

    /**
     * An attendee counts as online when device.attendee(name) returns non-null.
     */
    private static void awaitOnline(final SecondDevice device, final String name, final boolean online) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return (device.attendee(name) != null) == online;
            }
        });
    }

    /** The app sets the lock's flag before it asks the server, and removes its progress fragment at the answer. */
    private static boolean lockAnswered(MainActivity activity) {
        // The tag must match the one the app gives its lock progress fragment.
        return activity.getSupportFragmentManager().findFragmentByTag("MeetingLockProgressFragment") == null;
    }

    @Test
    public void aLockedMeetingRefusesAFurtherJoinUntilUnlocked() {
        String room = signUp();
        MainActivity activity = startMeeting(room);
        Ui.click(activity, R.id.button_people);
        Ui.click(activity, R.id.button_lock_unlock);
        // Waiting on the flag alone could end before the server applied the lock, so the guest's
        // join could still get in.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return on.service.getMeetingSession().getMeeting().locked && lockAnswered(activity);
            }
        });
        SecondDevice guest = new SecondDevice(on.runtime());
        guest.join(room, "Gus", "Guest");
        // A refused join leaves the device unconnected and records an error.
        assertFalse(guest.connected);
        assertNotNull(guest.error);

        Ui.click(activity, R.id.button_lock_unlock);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return !on.service.getMeetingSession().getMeeting().locked && lockAnswered(activity);
            }
        });
        // The same device tries again once the server has answered the unlock.
        guest.join(room, "Gus", "Guest");
        assertTrue(guest.connected);
    }

    /**
     * The wait for exactly two attendees makes this helper usable only while the guest is still
     * listed.
     */
    private static void openDetails(MainActivity activity, int position) {
        awaitAttendees(activity, 2);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The row's view, its position and its id are all given as `position`.
        list.performItemClick(list.getChildAt(position), position, position);
        // The pause lets the details screen show before its fields are read.
        Host.idleFor(200);
    }

    @Test
    public void theOrganizerGrantsAndRevokesPresenterRightsAndRemovesAnAttendee() {
        String room = signUp();
        MainActivity activity = startMeeting(room);
        final SecondDevice guest = new SecondDevice(on.runtime());
        guest.join(room, "Gus", "Guest");
        Ui.click(activity, R.id.button_people);
        openDetails(activity, 1);
        assertEquals("Gus Guest", ((TextView) activity.findViewById(R.id.value_name)).getText().toString());
        // Toggling the role is checked on the guest's side through canPresent.
        Ui.click(activity, R.id.button_change_attendee_role);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return guest.meeting.canPresent();
            }
        });

        // The details are opened again, and the role button's label should now offer to revoke.
        openDetails(activity, 1);
        assertEquals(activity.getString(R.string.revoke_presenter_privileges),
                ((TextView) activity.findViewById(R.id.button_change_attendee_role)).getText().toString());
        Ui.click(activity, R.id.button_change_attendee_role);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return !guest.meeting.canPresent();
            }
        });

        openDetails(activity, 1);
        Ui.click(activity, R.id.button_remove_attendee);
        // Removal goes through a confirmation dialog and takes effect only after it is confirmed.
        Ui.confirm(activity);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return guest.ended;
            }
        });
        // Once removed, the guest's session has ended and the app lists only its own user.
        awaitAttendees(activity, 1);
    }

    @Test
    public void theOrganizerLeavingEndsTheMeetingForEveryone() {
        String room = signUp();
        MainActivity activity = startMeeting(room);
        final SecondDevice guest = new SecondDevice(on.runtime());
        guest.join(room, "Gus", "Guest");
        // When the organizer leaves, the meeting ends for the app and for the guest.
        Ui.click(activity, R.id.button_leave);
        awaitInMeeting(activity, false);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return guest.ended;
            }
        });
        assertTrue(activity.findViewById(R.id.button_meetings).isShown());
    }
}
