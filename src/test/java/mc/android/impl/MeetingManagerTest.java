/*
 * Exercises a signed-up user's meeting manager, and a standalone comet client, against the stub
 * server that the OnServer rule starts for each test. Every library call is asynchronous: the test
 * passes an Await's ok and fail consumers, then blocks on value() or error(), which let the main
 * looper run until one of them fires. Within a test the steps depend on each other, since each
 * step reads server state that an earlier step created, changed or deleted. The comet test instead
 * records listener events in a thread-safe list and polls it through awaitHeard.
 */
package mc.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.io.EndPoint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.ItemCollection;
import mc.android.ServiceException;
import mc.android.comet.CometClient;
import mc.android.meetings.AVState;
import mc.android.meetings.JoinInfo;
import mc.android.meetings.Meeting;
import mc.android.meetings.MeetingInfo;
import mc.android.meetings.MeetingManager;
import mc.android.meetings.MeetingRequest;
import mc.android.meetings.MeetingSession;
import mc.android.meetings.MeetingSessionListener;
import mc.android.meetings.MeetingSessionState;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.Ui;
import stubs.host.Host;
import stubs.server.Server;

import com.google.gson.JsonObject;

/** A user's meetings against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MeetingManagerTest {

    /**
     * Each test gets a fresh server and SessionService, and the server is stopped afterwards, so
     * meetings and users never carry over between tests.
     */
    @Rule
    public final OnServer on = new OnServer();

    @Test
    public void meetingsAreCreatedFetchedListedAndDeleted() {
        Session ann = (Session) Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password");
        MeetingManager meetings = ann.getMeetingManager();
        MeetingInfo info = new MeetingInfo();
        info.organizerPassword = "org-secret";
        Await<Meeting> created = new Await<>();
        meetings.createMeeting(info, created.ok(), created.fail());
        Meeting m = created.value();
        // The created meeting reports the stub server's URL, and its organizer id is the id of the
        // device that signed up, not the user id.
        assertEquals(on.server.getUrl(), m.serverUrl);
        assertEquals(ann.getDevice().id, m.organizerid);

        Await<Meeting> byRoom = new Await<>();
        // The meeting is looked up by the user's username, which serves as the room id, and must
        // come back with the id just created.
        meetings.getMeeting(ann.getUser().username, byRoom.ok(), byRoom.fail());
        assertEquals(m.id, byRoom.value().id);

        Await<ItemCollection<Meeting>> listed = new Await<>();
        meetings.getMeetings(new MeetingRequest(), listed.ok(), listed.fail());
        // Only the first listed item is compared; the user is new, so this meeting is expected to
        // be the only one.
        assertEquals(m.id, listed.value().items.iterator().next().id);

        Await<Integer> deleted = new Await<>();
        meetings.deleteMeeting(m.id, deleted.ok(), deleted.fail());
        // deleteMeeting completes with the HTTP status code, 200 on success.
        assertEquals(200, (int) deleted.value());
        Await<ItemCollection<Meeting>> after = new Await<>();
        meetings.getMeetings(new MeetingRequest(), after.ok(), after.fail());
        assertTrue(after.value().items.isEmpty());
        Await<Meeting> gone = new Await<>();
        meetings.getMeeting(m.id, gone.ok(), gone.fail());
        // error() fails the test if the fetch succeeds; the failure must be a ServiceException
        // carrying 404.
        assertEquals(404, ((ServiceException) gone.error()).getStatusCode());
    }

    @Test
    public void anAttendeeJoinsWithAPasswordThatHoldsURLCharacters() {
        Session ann = (Session) Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password");
        MeetingInfo info = new MeetingInfo();
        // The password holds a space, a question mark and a hash, which would split a URL's query
        // or fragment if the join request did not encode them.
        info.attendeePassword = "an open? sesame #1";
        Await<Meeting> created = new Await<>();
        ann.getMeetingManager().createMeeting(info, created.ok(), created.fail());
        // This only waits for the creation to succeed; the result is read again after the join to
        // compare ids.
        created.value();
        JoinInfo join = new JoinInfo();
        join.firstName = "Gus";
        join.password = info.attendeePassword;
        Await<MeetingSession> joined = new Await<>();
        ann.getMeetingManager().joinMeeting(ann.getUser().username, join, joined.ok(), joined.fail());
        assertEquals(created.value().id, joined.value().getMeeting().id);
    }

    @Test
    public void anAVStateCodeDecodesToItsAVState() {
        // Round-trips the MUTED code through toInt and fromInt.
        assertEquals(AVState.MUTED, AVState.fromInt(AVState.MUTED.toInt()));
    }

    @Test
    public void aMeetingLeftOrSuspendedBeforeItsAttendeesCameEndsOrWaits() {
        Session ann = (Session) Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password");
        Await<MeetingSession> started = new Await<>();
        // An empty MeetingInfo is enough to create a meeting and get its session.
        ann.getMeetingManager().startMeeting(new MeetingInfo(), started.ok(), started.fail());
        MeetingSession ms = started.value();
        final Await<Boolean> ended = new Await<>();
        // The listener is set before connect so that the end event cannot be missed; an error
        // completes the same Await, which makes value() fail.
        ms.setListener(new MeetingSessionListener() {
            @Override
            public void onMeetingEnded() {
                ended.ok().accept(true);
            }

            @Override
            public void onMeetingError(Throwable ex) {
                ended.fail().accept(ex);
            }
        });
        ms.connect();
        // Disconnecting right after connecting, with no attendee having come, must end the
        // meeting; the 404 below confirms it is gone from the server.
        ms.disconnect();
        ended.value();
        Await<Meeting> gone = new Await<>();
        ann.getMeetingManager().getMeeting(ms.getMeeting().id, gone.ok(), gone.fail());
        assertEquals(404, ((ServiceException) gone.error()).getStatusCode());

        Await<MeetingSession> again = new Await<>();
        ann.getMeetingManager().startMeeting(new MeetingInfo(), again.ok(), again.fail());
        final MeetingSession suspended = again.value();
        suspended.connect();
        // suspend changes the state at once; the test then waits for the attendee list and idles
        // the looper for 3000 ms, after which resume must still reach CONNECTED.
        suspended.suspend();
        assertEquals(MeetingSessionState.SUSPENDED, suspended.getState());
        Ui.await(new Ui.Until() {
            public boolean met() {
                return suspended.getAttendees() != null;
            }
        });
        Host.idleFor(3000);
        suspended.resume();
        Ui.await(new Ui.Until() {
            public boolean met() {
                return suspended.getState() == MeetingSessionState.CONNECTED;
            }
        });
    }

    @Test
    public void cometUnsubscribesAndComesBackWithoutTheChannelAfterTheServerDropsIt() throws Exception {
        final List<String> heard = new CopyOnWriteArrayList<>();
        // The WebSocket URL is the server URL with its http prefix replaced by ws, plus /cometd.
        CometClient comet = new CometClient(on.server.getUrl().replace("http", "ws") + "/cometd");
        comet.setListener(new CometClient.Listener() {
            public void onConnected(String url) { heard.add("connected"); }
            public void onDisconnected(Throwable ex) { heard.add("disconnected"); }
            public void onMessage(String channel, JsonObject data) { }
            public void onSubscribed(String channel) { heard.add("subscribed " + channel); }
            public void onUnsubscribed(String channel) { heard.add("unsubscribed " + channel); }
            public void onError(Throwable ex) { heard.add("error " + ex.getMessage()); }
        });
        // Both subscriptions are requested before connect, so they are only sent once the
        // connection is up.
        comet.subscribe("/a");
        comet.subscribe("/b");
        comet.connect();
        awaitHeard(heard, "subscribed /b", 1);
        comet.unsubscribe("/b");
        awaitHeard(heard, "unsubscribed /b", 1);

        // the server drops the connection after the handshake
        Field jetty = Server.class.getDeclaredField("jetty");
        jetty.setAccessible(true);
        // Reads the stub server's private jetty field by reflection and closes every connected
        // endpoint on its first connector, so the client sees the server drop it.
        for (EndPoint socket : ((org.eclipse.jetty.server.Server) jetty.get(on.server)).getConnectors()[0].getConnectedEndPoints()) {
            socket.close();
        }
        // The client must report the drop and then reconnect, which is the second "connected"
        // event.
        awaitHeard(heard, "disconnected", 1);
        awaitHeard(heard, "connected", 2);
        comet.subscribe("/c");
        awaitHeard(heard, "subscribed /c", 1);
        // After reconnecting, /a is subscribed again, so it is heard twice. /b was unsubscribed
        // before the drop and is heard only once. On failure, the full event list is the assertion
        // message.
        assertEquals(heard.toString(), 2, Collections.frequency(heard, "subscribed /a"));
        assertEquals(heard.toString(), 1, Collections.frequency(heard, "subscribed /b"));
    }

    /**
     * Counts matches with Collections.frequency, so a times value of 2 waits for the second
     * occurrence; Ui.await keeps the looper running while it polls.
     */
    private static void awaitHeard(final List<String> heard, final String what, final int times) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return Collections.frequency(heard, what) >= times;
            }
        });
    }
}
