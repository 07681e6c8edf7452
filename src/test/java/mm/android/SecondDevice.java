/*
 * A second client in the tests, built on its own Runtime, that signs in as a guest with a random
 * device id when constructed. It then either joins an existing meeting, or registers, signs in and
 * starts one of its own. Both paths hand the same connect consumer to the meeting manager; that
 * consumer keeps the MeetingSession, makes this object its listener and connects, and onConnected
 * then sets the flag. join and start both block in Ui.await until connected is set or an error is
 * recorded. The fields are volatile, so values set in callbacks are seen by the polling test
 * thread.
 */
package mm.android;

import java.util.UUID;

import mc.android.Consumer;
import mc.android.Session;
import mc.android.devices.Device;
import mc.android.devices.PlatformType;
import mc.android.impl.Runtime;
import mc.android.meetings.Attendee;
import mc.android.meetings.AttendeeState;
import mc.android.meetings.JoinInfo;
import mc.android.meetings.MeetingInfo;
import mc.android.meetings.MeetingSession;
import mc.android.meetings.MeetingSessionListener;
import mc.android.users.RegistrationInfo;
import mc.android.users.User;

/**
 * A second device in the tests: the library's own client (Runtime, Session, MeetingSession) with
 * a device id of its own, as another program would join it.
 */
public class SecondDevice extends MeetingSessionListener {

    public final Runtime runtime;
    public final Device device = new Device();
    public volatile Session session;
    public volatile MeetingSession meeting;
    public volatile boolean connected;
    public volatile boolean ended;
    public volatile Throwable error;

    public SecondDevice(Runtime runtime) {
        this.runtime = runtime;
        // A random UUID gives this device an id distinct from the main device's.
        device.id = UUID.randomUUID().toString();
        device.platformType = PlatformType.ANDROID;
        // The guest session arrives asynchronously, with no failure consumer; join reads session
        // directly, so it must have arrived first.
        runtime.connectAsGuest(device, new Consumer<Session>() {
            public void accept(Session s) {
                session = s;
            }
        }, null);
    }

    /**
     * Shared by join and start: it keeps the session, listens to it and connects, and connected is
     * only set later, in onConnected.
     */
    private final Consumer<MeetingSession> connect = new Consumer<MeetingSession>() {
        public void accept(MeetingSession ms) {
            meeting = ms;
            ms.setListener(SecondDevice.this);
            ms.connect();
        }
    };

    /**
     * Records the failure of any step, which ends the wait in join or start.
     */
    private final Consumer<Throwable> fail = new Consumer<Throwable>() {
        public void accept(Throwable ex) {
            error = ex;
        }
    };

    /** Joins the meeting in that room as a guest with this name; returns once in, or refused. */
    public void join(String roomid, String firstName, String lastName) {
        JoinInfo info = new JoinInfo();
        info.firstName = firstName;
        info.lastName = lastName;
        // The email is the lower-cased first name plus a fixed domain.
        info.email = firstName.toLowerCase() + "@example.com";
        // Clearing the error stops an earlier failure from ending this wait at once.
        error = null;
        session.getMeetingManager().joinMeeting(roomid, info, connect, fail);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return connected || error != null;
            }
        });
    }

    /** Registers a user, signs in and starts a meeting in the user's room; gives the room id. */
    public String start(String email, final boolean audio) {
        // A one-element array lets the callback hand the username, which serves as the room id,
        // back to this method.
        final String[] room = new String[1];
        RegistrationInfo reg = new RegistrationInfo();
        reg.email = email;
        reg.firstName = "Olga";
        reg.lastName = "Organizer";
        reg.password = "secret1";
        // Chains register, then connect with the same password, then startMeeting; a failure at
        // any step goes to fail.
        runtime.register(reg, new Consumer<User>() {
            public void accept(User u) {
                room[0] = u.username;
                runtime.connect(u.email, "secret1", device, new Consumer<Session>() {
                    public void accept(Session s) {
                        session = s;
                        MeetingInfo info = new MeetingInfo();
                        info.audioEnabled = audio;
                        s.getMeetingManager().startMeeting(info, connect, fail);
                    }
                }, fail);
            }
        }, fail);
        Ui.await(new Ui.Until() {
            public boolean met() {
                return connected || error != null;
            }
        });
        // The room stays null if registration failed.
        return room[0];
    }

    /** The attendee online under that name, or null. */
    public Attendee attendee(String displayName) {
        // Returns the first attendee with that display name whose state is ONLINE; getAttendees
        // must already be non-null.
        for (Attendee att : meeting.getAttendees()) {
            if (displayName.equals(att.displayName) && att.state == AttendeeState.ONLINE) {
                return att;
            }
        }
        return null;
    }

    @Override
    public void onConnected() {
        // This is the flag that join and start wait for.
        connected = true;
    }

    @Override
    public void onMeetingEnded() {
        ended = true;
    }

    @Override
    public void onMeetingError(Throwable ex) {
        error = ex;
    }
}
