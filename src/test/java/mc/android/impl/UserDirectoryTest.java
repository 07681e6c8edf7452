/*
 * Drives the user directory through two signed-up sessions on the per-test stub server. One test
 * lists users, fetches one by email and deletes one; the other follows an invitation from sending
 * through fetching to registering with it. Each asynchronous call is awaited through an Await
 * before its result is checked, so the steps run in order and later steps rely on the server state
 * left by earlier ones.
 */
package mc.android.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.users.Invitation;
import mc.android.users.RegistrationInfo;
import mc.android.users.User;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.Ui;

/** Users and invitations against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UserDirectoryTest {

    @Rule
    public final OnServer on = new OnServer();

    @Test
    public void usersAreListedFetchedAndDeleted() {
        Session bob = (Session) Ui.signUp(on.service, "bob@example.com", "Bob", "Test", "Bob-password");
        Session ann = (Session) Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password");

        Await<Collection<User>> all = new Await<>();
        ann.getUserDirectory().getUsers(all.ok(), all.fail());
        // Both sign-ups share one fresh server, so exactly these two users are listed.
        assertEquals(2, all.value().size());

        Await<User> one = new Await<>();
        // getUser looks the user up by email, and the result must carry the id that bob's own
        // session reports.
        ann.getUserDirectory().getUser("bob@example.com", one.ok(), one.fail());
        assertEquals(bob.getUser().id, one.value().id);
        assertEquals("Bob", one.value().firstName);

        Await<Integer> deleted = new Await<>();
        // Ann deletes her own account, and the call completes with status 200.
        ann.getUserDirectory().deleteUser(ann.getUser().id, deleted.ok(), deleted.fail());
        assertEquals(200, (int) deleted.value());
        Await<Collection<User>> left = new Await<>();
        // The list is read through bob's session because ann's user is gone. Emails are compared
        // as a list, so both the count and the content must match.
        bob.getUserDirectory().getUsers(left.ok(), left.fail());
        List<String> emails = new ArrayList<>();
        for (User u : left.value()) {
            emails.add(u.email);
        }
        assertEquals(List.of("bob@example.com"), emails);
    }

    @Test
    public void anInvitationIsSentFetchedAndRegisteredWith() {
        Session ann = (Session) Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password");
        Invitation inv = new Invitation();
        inv.firstName = "Bob";
        inv.lastName = "Lee";
        inv.email = "bob@example.com";
        inv.message = "Join my meetings";
        Await<Invitation> sent = new Await<>();
        // The send is not awaited here; sent.value() below waits for it when the id is needed.
        ann.getUserDirectory().sendInvitation(inv, sent.ok(), sent.fail());

        Await<Invitation> fetched = new Await<>();
        ann.getUserDirectory().getInvitation(sent.value().id, fetched.ok(), fetched.fail());
        assertEquals("bob@example.com", fetched.value().email);
        assertEquals("Join my meetings", fetched.value().message);

        RegistrationInfo info = new RegistrationInfo();
        info.email = fetched.value().email;
        info.firstName = fetched.value().firstName;
        info.password = "bob-password";
        // invitationId ties the registration to the fetched invitation; the last name is not
        // copied over.
        info.invitationId = fetched.value().id;
        Await<User> registered = new Await<>();
        // Registration goes through a fresh Runtime, which needs no signed-in session.
        on.runtime().register(info, registered.ok(), registered.fail());
        assertEquals("bob@example.com", registered.value().email);
        assertEquals("Bob", registered.value().firstName);
    }
}
