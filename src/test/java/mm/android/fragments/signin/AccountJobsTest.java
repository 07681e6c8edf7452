/*
 * Drives the app's account screens under Robolectric against the server held by the OnServer rule.
 * Each test first makes accounts through the shared session service with register, which signs out
 * again, so every test starts signed out and must sign in through the UI itself. The test then
 * launches MainActivity and works the settings panel by clicks and typing. Waits go through
 * awaitSignedIn, which polls the service's authenticated flag and then idles the host, so
 * assertions read views through shown only after the panel has caught up.
 */
package mm.android.fragments.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.accounts.AccountType;
import mc.android.services.SessionService;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.R;
import mm.android.Ui;
import mm.android.activities.MainActivity;
import stubs.host.Host;

/** Sign in, sign up, recover, the profile, sign out and the 30-day pass, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Shared by every test: the UI sign-ins below are checked through on.service, so the launched
     * activity and this rule's service share one session.
     */
    @Rule
    public final OnServer on = new OnServer();

    /** Registers through the app's own service, then signs out again; gives the room id. */
    private String register(String email, String password) {
        Ui.signUp(on.service, email, "Ann", "Lee", password);
        // The room id is the username the server assigned at sign-up; signsInWithAnEmailOrARoomId
        // later signs in with it in place of the e-mail.
        String roomId = on.service.getUserInfo().username;
        Await<Integer> signedOut = new Await<>();
        // Signing out here, and waiting on its result, leaves the app signed out before any
        // activity launches.
        on.service.signout(signedOut.ok(), signedOut.fail());
        signedOut.value();
        return roomId;
    }

    /**
     * Polls until the authenticated flag equals signedIn, then idles the host a further 300 so
     * views changed by that state are updated before a test reads them.
     */
    private void awaitSignedIn(final boolean signedIn) {
        Ui.await(new Ui.Until() {
            public boolean met() {
                return on.service.isAuthenticated() == signedIn;
            }
        });
        Host.idleFor(300);
    }

    /**
     * Fills and submits the sign-in form reached through the settings button; user may be an
     * e-mail or a room id.
     */
    private void signIn(MainActivity activity, String user, String password) {
        Ui.click(activity, R.id.button_settings);
        Ui.type(activity, R.id.field_username, user);
        Ui.type(activity, R.id.field_password, password);
        Ui.click(activity, R.id.button_signin);
    }

    /**
     * A view with that id that is not a TextView makes the cast throw and fails the test.
     */
    private String shown(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signsInWithAnEmailOrARoomId() {
        // Kept so the second sign-in can use the room id instead of the e-mail.
        String roomId = register("ann@example.com", "secret1");
        MainActivity activity = Ui.launch();
        signIn(activity, "ann@example.com", "secret1");
        awaitSignedIn(true);
        // the settings panel now shows the profile, and the toolbar offers invitations
        assertEquals("ann@example.com", shown(activity, R.id.value_email));
        assertTrue(activity.findViewById(R.id.button_invite).isEnabled());

        // Sign-out goes through a confirmation that must be accepted before the service reports
        // signed out.
        Ui.click(activity, R.id.button_signout);
        Ui.confirm(activity);
        awaitSignedIn(false);
        assertTrue(activity.findViewById(R.id.button_signin).isShown());
        assertFalse(activity.findViewById(R.id.button_invite).isEnabled());

        Ui.click(activity, R.id.button_settings);
        signIn(activity, roomId, "secret1");
        awaitSignedIn(true);
        assertEquals(roomId, shown(activity, R.id.value_username));
    }

    @Test
    public void refusesAWrongPasswordAndEmptyFields() {
        register("ann@example.com", "secret1");
        MainActivity activity = Ui.launch();
        // Each bad submission is told apart by its alert title, in order: empty user name, then
        // empty password, then a wrong password.
        signIn(activity, "", "secret1");
        Ui.awaitAlert(activity, R.string.email_or_username_invalid_title);
        Ui.type(activity, R.id.field_username, "ann@example.com");
        Ui.type(activity, R.id.field_password, "");
        Ui.click(activity, R.id.button_signin);
        Ui.awaitAlert(activity, R.string.password_required_title);
        Ui.type(activity, R.id.field_password, "wrong-one");
        Ui.click(activity, R.id.button_signin);
        Ui.awaitAlert(activity, R.string.signin_error_title);
        // None of the three attempts may leave the service authenticated.
        assertFalse(on.service.isAuthenticated());
    }

    @Test
    public void createsAnAccountUnlessTheEmailIsTaken() {
        // Registered first so the first sign-up with the same address conflicts.
        register("taken@example.com", "secret1");
        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_settings);
        Ui.click(activity, R.id.button_signup);
        // One name field; the asserts after the retry expect "Bo Berg" shown as first name Bo and
        // last name Berg.
        Ui.type(activity, R.id.field_name, "Bo Berg");
        Ui.type(activity, R.id.field_email, "taken@example.com");
        Ui.type(activity, R.id.field_password, "secret2");
        Ui.click(activity, R.id.button_signup);
        Ui.awaitAlert(activity, R.string.email_conflict_title);
        assertFalse(on.service.isAuthenticated());

        // Only the e-mail changes; the name and password typed before stay in the form for the
        // retry.
        Ui.type(activity, R.id.field_email, "bo@example.com");
        Ui.click(activity, R.id.button_signup);
        awaitSignedIn(true);
        assertEquals("bo@example.com", shown(activity, R.id.value_email));
        assertEquals("Bo", shown(activity, R.id.value_firstname));
        assertEquals("Berg", shown(activity, R.id.value_lastname));
    }

    @Test
    public void recoversAPassword() {
        register("ann@example.com", "secret1");
        MainActivity activity = Ui.launch();
        Ui.click(activity, R.id.button_settings);
        Ui.click(activity, R.id.button_recover);
        Ui.type(activity, R.id.field_email, "ann@example.com");
        Ui.click(activity, R.id.button_recover_password);
        // The recovery request ends with an instructions alert.
        Ui.awaitAlert(activity, R.string.recover_instructions_title);
        // back on the sign-in form
        assertTrue(activity.findViewById(R.id.button_signin).isShown());
    }

    @Test
    public void editsTheProfileUnlessTheRoomIdIsTaken() {
        // Bob is registered first so that both his room id and his e-mail are taken when Ann edits
        // her profile.
        String bobsRoom = register("bob@example.com", "secret1");
        String annsRoom = register("ann@example.com", "secret1");
        MainActivity activity = Ui.launch();
        signIn(activity, "ann@example.com", "secret1");
        awaitSignedIn(true);

        // a refused edit, of a taken room id or a taken e-mail, leaves the profile as it was
        for (int field : new int[] { R.id.field_username, R.id.field_email }) {
            Ui.click(activity, R.id.button_edit_settings);
            Ui.type(activity, R.id.field_firstname, "Anna");
            // The first pass puts Bob's room id in the username field, the second Bob's e-mail in
            // the e-mail field; each pass also changes the first name, which must not be saved
            // either.
            Ui.type(activity, field, field == R.id.field_username ? bobsRoom : "bob@example.com");
            Ui.click(activity, R.id.button_save_settings);
            // Which alert is expected follows the field changed in this pass.
            Ui.awaitAlert(activity, field == R.id.field_username ? R.string.username_conflict_title : R.string.email_conflict_title);
            Ui.click(activity, R.id.button_settings);
            Ui.click(activity, R.id.button_settings);
            assertEquals("Ann", shown(activity, R.id.value_firstname));
            assertEquals(annsRoom, shown(activity, R.id.value_username));
            assertEquals("ann@example.com", shown(activity, R.id.value_email));
        }

        Ui.click(activity, R.id.button_edit_settings);
        Ui.type(activity, R.id.field_firstname, "Anna");
        Ui.type(activity, R.id.field_username, "anna-room");
        Ui.click(activity, R.id.button_save_settings);
        // Waits on the service's user info rather than the sign-in flag, since the user stays
        // signed in through the edit.
        Ui.await(new Ui.Until() {
            public boolean met() {
                return "anna-room".equals(on.service.getUserInfo().username);
            }
        });
        Host.idleFor(300);
        assertEquals("Anna", shown(activity, R.id.value_firstname));
        assertEquals("anna-room", shown(activity, R.id.value_username));
    }

    @Test
    public void staysSignedInWhenStartedAgain() {
        register("ann@example.com", "secret1");
        signIn(Ui.launch(), "ann@example.com", "secret1");
        awaitSignedIn(true);

        // A fresh session service and a new activity stand for the app started again; the
        // assertions read the restarted service, not on.service.
        SessionService restarted = Host.startSessionService();
        MainActivity again = Ui.launch();
        Host.idleFor(500);
        assertTrue(restarted.isAuthenticated());
        assertEquals("ann@example.com", restarted.getUserInfo().email);
        assertTrue(again.findViewById(R.id.button_invite).isEnabled());
    }

    @Test
    public void aPassThatIsNotPaidLeavesTheAccountFree() {
        register("ann@example.com", "secret1");
        MainActivity activity = Ui.launch();
        signIn(activity, "ann@example.com", "secret1");
        awaitSignedIn(true);
        // The shown account type is compared with the enum's string form.
        assertEquals(AccountType.FREE.toString(), shown(activity, R.id.value_account_type));

        // The pass purchase fails here, which must leave isPremium false and the shown account
        // type still FREE.
        Ui.click(activity, R.id.button_30day_pass);
        Ui.awaitAlert(activity, R.string.purchase_failed_title);
        assertFalse(on.service.isPremium());
        Ui.click(activity, R.id.button_settings);
        Ui.click(activity, R.id.button_settings);
        assertEquals(AccountType.FREE.toString(), shown(activity, R.id.value_account_type));
    }
}
