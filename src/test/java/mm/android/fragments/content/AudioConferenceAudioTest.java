/*
 * Runs a meeting that the signed-up app starts and checks its audio conference against the
 * SipServer that Host starts: the footer's connect, mute, cancel and disconnect, and the audio
 * icons and states in the attendee list. Each test calls startMeeting first, which starts the SIP
 * server, signs a user up, launches through a controller kept for turning the device, and waits
 * for the leave button. Tests that need a second party add a SecondDevice guest on the same
 * runtime. tearDown releases every conference still held and stops the SIP server, so the next
 * test finds the SIP stack free.
 */
package mm.android.fragments.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import mc.android.meetings.AVState;
import mc.android.meetings.MeetingSession;
import mc.android.voip.VoiceConference;
import mm.android.OnServer;
import mm.android.R;
import mm.android.SecondDevice;
import mm.android.Ui;
import mm.android.activities.MainActivity;
import stubs.host.Host;
import stubs.host.HostTestRunner;
import stubs.sip.SipServer;

/**
 * The audio conference of a meeting the app started with audio: the footer's connect, mute, cancel and disconnect,
 * and the attendees' audio states in the attendee list, against the SIP replacement on the server's host.
 */
@RunWith(HostTestRunner.class)
public class AudioConferenceAudioTest {

    /**
     * Supplies the server, the app's service and the runtime that every test and helper here
     * reads.
     */
    @Rule
    public final OnServer on = new OnServer();

    /**
     * Null until startMeeting runs, which is why tearDown checks it before stopping it.
     */
    private SipServer sip;
    private ActivityController<MainActivity> controller;
    /**
     * Set only by joinGuest; tearDown skips it when null.
     */
    private SecondDevice guest;

    @After
    public void tearDown() {
        // JAIN-SIP's stack is one for the JVM: the next test's conference needs it let go.
        shutdownAudio(on.service.getMeetingSession());
        // Only a test that joined a guest has the guest's conference to shut down.
        if (guest != null) {
            shutdownAudio(guest.meeting);
        }
        if (sip != null) {
            sip.stop();
        }
    }

    /**
     * Does nothing when there is no meeting session or no conference, as in a meeting started with
     * the audio switch off.
     */
    private static void shutdownAudio(MeetingSession ms) {
        if (ms != null && ms.getVoiceConference() != null) {
            ms.getVoiceConference().shutdownUserAgent();
        }
    }

    /** Signs up, and starts a meeting from the Meetings panel, the audio switch set so; calls ring so long. */
    private MainActivity startMeeting(final boolean audio, long ringMillis) {
        // ringMillis is how long calls ring on the SIP server: 200 where the call should connect
        // quickly, 60000 in the cancel test so the call is still ringing when it is cancelled.
        sip = Host.startSip(on.server, ringMillis);
        Ui.signUp(on.service, "ann@example.com", "Ann", "Lee", "secret1");
        controller = Ui.start();
        final MainActivity activity = controller.get();
        Ui.click(activity, R.id.button_meetings);
        ((Switch) activity.findViewById(R.id.audio_conferencing_switch)).setChecked(audio);
        Ui.click(activity, R.id.button_start);
        // Waits for the leave button and, with audio on, for the conference to reach
        // CONF_INIT_STATE. With audio off only the leave button counts, since there may be no
        // conference at all.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(R.id.button_leave).isShown()
                        && (!audio || conference(on.service.getMeetingSession()) == VoiceConference.CONF_INIT_STATE);
            }
        });
        return activity;
    }

    /**
     * Gives -1 when the session has no conference, so a poll can run before one exists without
     * failing.
     */
    private static int conference(MeetingSession ms) {
        return ms.getVoiceConference() == null ? -1 : ms.getVoiceConference().getState();
    }

    private String meetingId() {
        return on.service.getMeetingSession().getMeeting().id;
    }

    private String attid() {
        return on.service.getMeetingSession().getMeeting().attid;
    }

    private void joinGuest() {
        // A second participant on the same runtime; join is given the app user's username and the
        // guest's two names, and must leave connected true.
        guest = new SecondDevice(on.runtime());
        guest.join(on.service.getUserInfo().username, "Gus", "Guest");
        assertTrue(guest.connected);
    }

    private static void awaitShown(final MainActivity activity, final int id) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(id).isShown();
            }
        });
    }

    /**
     * Reads the state as the given device's meeting sees it, so the wait holds only once the
     * change has reached that other party.
     */
    private static void awaitAVState(final SecondDevice device, final String attid, final AVState state) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return device.meeting.getAttendeeById(attid).avState == state;
            }
        });
    }

    /** Connects from the footer; returns once the footer shows the call up and the server has the app's audio on. */
    private void connect(final MainActivity activity) {
        // Two waits in order: the footer must show the call connected, then the app's own session
        // must report its attendee UNMUTED.
        Ui.click(activity, R.id.button_connect);
        awaitShown(activity, R.id.audio_connected);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return on.service.getMeetingSession().getAttendeeById(attid()).avState == AVState.UNMUTED;
            }
        });
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theAppStartsAMeetingWithAudio() {
        // Before any connect, the footer offers connect and does not show the connected state.
        MainActivity activity = startMeeting(true, 200);
        assertTrue(on.service.getMeetingSession().getMeeting().audioEnabled);
        assertTrue(activity.findViewById(R.id.button_connect).isShown());
        assertFalse(activity.findViewById(R.id.audio_connected).isShown());
    }

    @Test
    public void aMeetingStartedWithTheSwitchOffHasNoAudio() {
        MainActivity activity = startMeeting(false, 200);
        assertFalse(on.service.getMeetingSession().getMeeting().audioEnabled);
        // With the switch off there is no conference object, and the footer's disconnected state
        // is not shown either.
        assertNull(on.service.getMeetingSession().getVoiceConference());
        assertFalse(activity.findViewById(R.id.audio_disconnected).isShown());
    }

    @Test
    public void connectingFromTheFooterJoinsTheConference() {
        MainActivity activity = startMeeting(true, 200);
        connect(activity);
        assertFalse(activity.findViewById(R.id.audio_disconnected).isShown());
        // The SIP server holds exactly one attendee for this meeting, the app's own attid.
        assertEquals(Set.of(attid()), sip.attendees(meetingId()));
        assertEquals(activity.getString(R.string.mute), text(activity, R.id.button_mute));
    }

    @Test
    public void theAppMutesAndUnmutesItself() {
        final MainActivity activity = startMeeting(true, 200);
        joinGuest();
        connect(activity);
        // Waits until the guest sees the app unmuted, so the mute below starts from a known state
        // on both sides.
        awaitAVState(guest, attid(), AVState.UNMUTED);

        Ui.click(activity, R.id.button_mute);
        // The label flips at once on the click; the guest's view of the change is waited for
        // after.
        assertEquals(activity.getString(R.string.unmute), text(activity, R.id.button_mute));
        awaitAVState(guest, attid(), AVState.MUTED);
        // The next click waits for the button to be enabled again, so it is not made while the
        // first request is still going.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(R.id.button_mute).isEnabled();
            }
        });

        Ui.click(activity, R.id.button_mute);
        assertEquals(activity.getString(R.string.mute), text(activity, R.id.button_mute));
        awaitAVState(guest, attid(), AVState.UNMUTED);
    }

    @Test
    public void aMuteAnsweredAfterATurnOrRefusedLeavesTheMuteButtonWorking() {
        MainActivity activity = startMeeting(true, 200);
        connect(activity);
        // the server answers once the device has turned
        synchronized (on.server) {
            assertTrue(activity.findViewById(R.id.button_mute).performClick());
            // activity now refers to the recreated instance; the one before the turn is not read
            // again.
            activity = Ui.turn(controller, "land");
        }
        // Outside the block the server can answer; a second of idling gives the delayed answer
        // time to arrive.
        Host.idleFor(1000);
        // The recreated activity must end up with an enabled button labelled unmute, so the late
        // answer reached it.
        awaitMuteButton(activity, R.string.unmute);
        // the server is gone: the unmute goes back
        on.server.stop();
        // With the server stopped the unmute cannot succeed: the button must come back labelled
        // unmute and the app's attendee must stay MUTED.
        Ui.click(activity, R.id.button_mute);
        awaitMuteButton(activity, R.string.unmute);
        assertEquals(AVState.MUTED, on.service.getMeetingSession().getAttendeeById(attid()).avState);
    }

    /**
     * Needs both enabled and the label, so a button still disabled mid-request does not satisfy
     * the wait.
     */
    private static void awaitMuteButton(final MainActivity activity, final int label) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return activity.findViewById(R.id.button_mute).isEnabled() && text(activity, R.id.button_mute).equals(activity.getString(label));
            }
        });
    }

    @Test
    public void cancellingWhileConnectingEndsTheCall() {
        // The 60 s ring keeps the call ringing through the cancel; Ui.await gives up after the
        // same minute.
        MainActivity activity = startMeeting(true, 60000);
        Ui.click(activity, R.id.button_connect);
        // The connecting state shows right after the click, before the call is seen ringing on the
        // server.
        assertTrue(activity.findViewById(R.id.audio_connecting).isShown());
        // Cancel is clicked only once the SIP server lists the app's attid as ringing, so it ends
        // a call that is really under way.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return sip.ringing(meetingId()).contains(attid());
            }
        });

        Ui.click(activity, R.id.button_cancel);
        awaitShown(activity, R.id.audio_disconnected);
        assertFalse(activity.findViewById(R.id.audio_connecting).isShown());
        assertFalse(activity.findViewById(R.id.audio_disconnecting).isShown());
        // After the cancel nothing is ringing and nobody is in the conference.
        assertEquals(Set.of(), sip.ringing(meetingId()));
        assertEquals(Set.of(), sip.attendees(meetingId()));
    }

    @Test
    public void disconnectingLeavesTheConference() {
        MainActivity activity = startMeeting(true, 200);
        connect(activity);
        Ui.click(activity, R.id.button_disconnect);
        awaitShown(activity, R.id.audio_disconnected);
        assertFalse(activity.findViewById(R.id.audio_disconnecting).isShown());
        assertEquals(Set.of(), sip.attendees(meetingId()));
        // The server-side attendee must go to OFFLINE after the disconnect, not just the footer.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return on.service.getMeetingSession().getAttendeeById(attid()).avState == AVState.OFFLINE;
            }
        });
    }

    /**
     * Requires the adapter count and the laid-out child count to agree, since audioIcon and
     * openDetails read rows through getChildAt.
     */
    private static void awaitRows(final MainActivity activity, final int count) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count
                        && list.getChildCount() == count;
            }
        });
    }

    /** The row's audio icon: its drawable's resource, or 0 for none. */
    private static int audioIcon(MainActivity activity, int position) {
        // The drawable's resource is read through its Robolectric shadow, which keeps the resource
        // it was created from; a row with no drawable gives 0.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ImageView icon = (ImageView) list.getChildAt(position).findViewById(R.id.audio_icon);
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void awaitIcon(final MainActivity activity, final int position, final int icon) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return audioIcon(activity, position) == icon;
            }
        });
    }

    /** The view of that id in the open panel (the footer has a mute button too). */
    private static View inPanel(MainActivity activity, int id) {
        // Ui.panel gives null when no panel is open, so this is only called with the people panel
        // open.
        return Ui.panel(activity).getView().findViewById(id);
    }

    private static void openDetails(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The position is passed as both the item's position and its id.
        list.performItemClick(list.getChildAt(position), position, position);
        Host.idleFor(200);
    }

    @Test
    public void theAttendeeListShowsEachAttendeesAudioState() {
        MainActivity activity = startMeeting(true, 200);
        joinGuest();
        Ui.click(activity, R.id.button_people);
        // Two rows, the app user and the guest; the checks below read row 0 as the app's and row 1
        // as the guest's.
        awaitRows(activity, 2);
        // Before connecting, the app's row has no audio icon.
        assertEquals(0, audioIcon(activity, 0));

        connect(activity);
        // After connect the app's row shows the mic, while the guest, who never called, still has
        // none.
        awaitIcon(activity, 0, R.drawable.ic_mic);
        assertEquals(0, audioIcon(activity, 1));
        openDetails(activity, 1);
        // The guest's details say offline and offer no mute button in the panel.
        assertEquals(activity.getString(R.string.audio_state_offline), text(activity, R.id.value_audio));
        assertFalse(inPanel(activity, R.id.button_mute).isShown());
    }

    @Test
    public void theOrganizerMutesAndUnmutesAnAttendee() {
        MainActivity activity = startMeeting(true, 200);
        // The guest's conference binds the SIP port the app's holds, as two devices on one host would: the app
        // lets its own go, its audio being no part of this job.
        shutdownAudio(on.service.getMeetingSession());
        joinGuest();
        // The guest's own attendee id, used for every state and icon check below.
        final String guestId = guest.meeting.getMeeting().attid;
        // The guest's conference must reach CONF_INIT_STATE before call() is made on it.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return conference(guest.meeting) == VoiceConference.CONF_INIT_STATE;
            }
        });
        guest.meeting.getVoiceConference().call();
        // The guest's call is up once its own meeting sees it unmuted.
        awaitAVState(guest, guestId, AVState.UNMUTED);

        Ui.click(activity, R.id.button_people);
        awaitRows(activity, 2);
        awaitIcon(activity, 1, R.drawable.ic_mic);
        openDetails(activity, 1);
        assertEquals(activity.getString(R.string.audio_state_unmuted), text(activity, R.id.value_audio));
        // The mute is sent from the details panel's button, found through inPanel rather than by
        // id on the whole activity.
        assertTrue(inPanel(activity, R.id.button_mute).performClick());
        awaitAVState(guest, guestId, AVState.MUTED);
        // The rows are awaited again after the change before row 1's icon is read.
        awaitRows(activity, 2);
        awaitIcon(activity, 1, R.drawable.ic_mic_muted);

        openDetails(activity, 1);
        assertEquals(activity.getString(R.string.audio_state_muted), text(activity, R.id.value_audio));
        assertEquals(activity.getString(R.string.unmute), ((Button) inPanel(activity, R.id.button_mute)).getText().toString());
        assertTrue(inPanel(activity, R.id.button_mute).performClick());
        awaitAVState(guest, guestId, AVState.UNMUTED);
        // After the unmute the guest is the only one in the SIP conference, as the app let its own
        // audio go at the start.
        assertEquals(Set.of(guestId), sip.attendees(meetingId()));
    }
}
