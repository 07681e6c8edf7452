package mc.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.ItemCollection;
import mc.android.ServiceException;
import mc.android.meetings.Meeting;
import mc.android.meetings.MeetingInfo;
import mc.android.meetings.MeetingManager;
import mc.android.meetings.MeetingRequest;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.Ui;

/** A user's meetings against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MeetingManagerTest {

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
        assertEquals(on.server.getUrl(), m.serverUrl);
        assertEquals(ann.getDevice().id, m.organizerid);

        Await<Meeting> byRoom = new Await<>();
        meetings.getMeeting(ann.getUser().username, byRoom.ok(), byRoom.fail());
        assertEquals(m.id, byRoom.value().id);

        Await<ItemCollection<Meeting>> listed = new Await<>();
        meetings.getMeetings(new MeetingRequest(), listed.ok(), listed.fail());
        assertEquals(m.id, listed.value().items.iterator().next().id);

        Await<Integer> deleted = new Await<>();
        meetings.deleteMeeting(m.id, deleted.ok(), deleted.fail());
        assertEquals(200, (int) deleted.value());
        Await<ItemCollection<Meeting>> after = new Await<>();
        meetings.getMeetings(new MeetingRequest(), after.ok(), after.fail());
        assertTrue(after.value().items.isEmpty());
        Await<Meeting> gone = new Await<>();
        meetings.getMeeting(m.id, gone.ok(), gone.fail());
        assertEquals(404, ((ServiceException) gone.error()).getStatusCode());
    }
}
