/*
 * Runs a VoiceConference against an in-process SIP server and checks both ends. The conference's
 * listener callbacks are recorded in told, and the server's Conferences callbacks in heard; both
 * are thread-safe lists because they are filled outside the test thread. initConference waits for
 * the initialized callback before any call, and await idles the host looper in short steps so the
 * conference's queued work runs while the test polls. The media engine is read by reflection from
 * inside the user agent to check where audio is sent.
 */
package mc.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import mc.android.voip.ua.UserAgent;
import mc.android.voip.webrtc.MediaEngine;
import stubs.host.Host;
import stubs.host.HostTestRunner;
import stubs.sip.Conferences;
import stubs.sip.SipServer;

/**
 * The audio job at the library's level: an attendee's voice conference called, connected and hung up against the
 * SIP replacement on 127.0.0.1:3060, the voice engine pointed at the SDP answer (AudioConferenceAudioTest drives
 * the calls from the app's footer, and cancels one). Runs in its own network namespace (.ci/bin/java-netns), where
 * the address UserAgent binds is 10.213.0.2.
 */
@RunWith(HostTestRunner.class)
public class VoiceConferenceAudioTest {

    /**
     * The meeting id serves as the conference name and the attendee as the SIP user; JOINED and
     * LEFT match exactly what the server's callbacks add to heard.
     */
    private static final String MEETING = "m1";
    private static final String ATTENDEE = "att1";
    private static final String AV_PASSWORD = "av-secret";
    private static final String JOINED = "joined " + MEETING + " " + ATTENDEE;
    private static final String LEFT = "left " + MEETING + " " + ATTENDEE;

    /** What the server replacement heard, and what the conference told its listener. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<String> told = new CopyOnWriteArrayList<>();
    private SipServer server;
    private VoiceConference conf;

    @After
    public void tearDown() {
        // Either field stays null if the test never created it, so each is shut down only when
        // present, the user agent before the server.
        if (conf != null) {
            conf.shutdownUserAgent();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void callJoinsTheMeetingsConferenceAndHangingUpLeavesIt() throws Exception {
        startServer(100);
        initConference();

        conf.call();
        await("connected", () -> told.contains("connected"));
        // While the call is up, the state is CONF_INPROCESS_STATE.
        assertEquals(VoiceConference.CONF_INPROCESS_STATE, conf.getState());
        await("joined", () -> heard.contains(JOINED));
        // The server's attendee set for the meeting holds exactly this attendee.
        assertEquals(Set.of(ATTENDEE), server.attendees(MEETING));
        // engine() is null until UserAgent creates the engine, so it is checked before isRunning
        // is called.
        await("media started", () -> engine() != null && engine().isRunning());
        MediaEngine engine = engine();
        // The engine's remote address and transmit port must be those given in the server's SDP
        // answer.
        assertEquals("127.0.0.1", engine.getRemoteIp());
        assertEquals(server.audioPort(), engine.getAudioTxPort());

        // After stop, the listener is told of the disconnect and the state returns to
        // CONF_INIT_STATE.
        conf.stop();
        await("disconnected", () -> told.contains("disconnected"));
        assertEquals(VoiceConference.CONF_INIT_STATE, conf.getState());
        await("left", () -> heard.contains(LEFT));
        assertEquals(Set.of(), server.attendees(MEETING));
        // Exactly one join and then one leave, with no repeats.
        assertEquals(List.of(JOINED, LEFT), joinsAndLeaves());
        await("media stopped", () -> !engine.isRunning());
        // No error callback may appear at any point of the call; the message shows everything that
        // was told.
        assertFalse(told.toString(), told.stream().anyMatch(t -> t.startsWith("error")));
    }

    @Test
    public void anErrorFollowedByAHangupIsToldAsAnErrorAndThenADisconnect() {
        initConference();
        // Reporting an error and then hanging up, without any call, must yield exactly these three
        // callbacks in this order.
        conf.error("network I/O error");
        conf.hangup();
        await("both told", () -> told.size() == 3);
        assertEquals(List.of("initialized", "error network I/O error", "disconnected"), told);
    }

    /**
     * The password callback returns the password only for this meeting and attendee pair and null
     * for any other. Every callback is logged in heard.
     */
    private void startServer(long ringMillis) throws Exception {
        server = new SipServer("127.0.0.1", 3060, ringMillis, new Conferences() {
            @Override
            public String password(String conference, String user) {
                heard.add("password " + conference + " " + user);
                return MEETING.equals(conference) && ATTENDEE.equals(user) ? AV_PASSWORD : null;
            }

            @Override
            public void joined(String conference, String user) {
                heard.add("joined " + conference + " " + user);
            }

            @Override
            public void left(String conference, String user) {
                heard.add("left " + conference + " " + user);
            }
        });
    }

    /** The conference as MeetingSession.initAudio builds it for a meeting on http://127.0.0.1:…, STUN blank. */
    private void initConference() {
        // The domain is the server's host and port, the extension is the meeting id, the STUN
        // address is empty and the audio format is Opus.
        VoipConfig config = new VoipConfig();
        config.setUsername(ATTENDEE);
        config.setPassword(AV_PASSWORD);
        config.setDomain("127.0.0.1:3060");
        config.setExtension(MEETING);
        config.setStunServerAddr("");
        config.setAudioFormat(AudioFormat.OPUS_FORMAT);
        conf = new VoiceConference(config, new VoiceConferenceListener() {
            @Override
            public void didInitialize() {
                told.add("initialized");
            }

            @Override
            public void didConnectToConference() {
                told.add("connected");
            }

            @Override
            public void didDisconnectFromConference() {
                told.add("disconnected");
            }

            @Override
            public void errorInConference(String error) {
                told.add("error " + error);
            }
        });
        // Initialization is reported asynchronously; waiting for it here means "initialized" is
        // the first entry in told before each test goes on.
        await("initialized", () -> told.contains("initialized"));
    }

    private List<String> joinsAndLeaves() {
        // Leaves out the password lookups, keeping only joins and leaves in the order they were
        // heard.
        return heard.stream().filter(h -> h.startsWith("joined") || h.startsWith("left")).toList();
    }

    /** The voice engine UserAgent started (it keeps it in a field of its own). */
    private MediaEngine engine() {
        try {
            // Reads two private fields in turn, VoiceConference.userAgent and then
            // UserAgent.mediaEngine. A reflection failure becomes an AssertionError, so the test
            // fails.
            Field userAgent = VoiceConference.class.getDeclaredField("userAgent");
            userAgent.setAccessible(true);
            Field mediaEngine = UserAgent.class.getDeclaredField("mediaEngine");
            mediaEngine.setAccessible(true);
            return (MediaEngine) mediaEngine.get(userAgent.get(conf));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper (the conference's Handler and AsyncTasks) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) {
        // Allows 15 seconds, idling the looper 20 ms per round, and fails with the name of the
        // condition once the deadline passes.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Host.idleFor(20);
        }
    }
}
