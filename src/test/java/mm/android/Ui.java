package mm.android;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mc.android.Session;
import mc.android.services.SessionService;
import mc.android.users.RegistrationInfo;
import mm.android.activities.MainActivity;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.fragments.toolbar.ToolbarLayoutFragment;
import stubs.host.Host;

/** What a user does with the app in the tests: launch it, sign up, tap, type, join a meeting, read the alerts. */
public class Ui {

    /**
     * A condition that await polls on the calling thread, between idles, so it may read views
     * directly.
     */
    public interface Until {
        boolean met();
    }

    public static MainActivity launch() {
        return start().get();
    }

    /** Launches the app; its controller can turn the device. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first layout and queued work get 300 ms before the test reads any view.
        Host.idleFor(300);
        return controller;
    }

    /** Turns the device to the orientation ("land" or "port"): the activity is made again from its saved state. */
    public static MainActivity turn(ActivityController<MainActivity> controller, String orientation) {
        // The "+" adds the orientation to the current qualifiers, so a size set before (normal,
        // xlarge) is kept across the turn.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.recreate();
        Host.idleFor(300);
        return controller.get();
    }

    /** Lets the app run until the condition holds, for at most a minute. */
    public static void await(Until until) {
        // The minute is wall-clock time. The condition is checked before each 20 ms idle, so a
        // condition already met returns without idling.
        long end = System.currentTimeMillis() + 60000;
        while (!until.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idleFor(20);
        }
    }

    /** Signs a new user up through the app's own service, as the sign-up screen does; gives the session, signed in. */
    public static Session signUp(SessionService service, String email, String firstName, String lastName, String password) {
        RegistrationInfo info = new RegistrationInfo();
        info.email = email;
        info.firstName = firstName;
        info.lastName = lastName;
        info.password = password;
        Await<Session> signedIn = new Await<>();
        service.signup(info, signedIn.ok(), signedIn.fail());
        return signedIn.value();
    }

    public static void click(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // performClick also runs on hidden views, so visibility is asserted first. performClick is
        // true only when a click listener ran.
        assertTrue(view.isShown());
        assertTrue(view.performClick());
        Host.idleFor(200);
    }

    /**
     * Sets the text with no idle, since nothing is expected to react until the next click.
     */
    public static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Joins the meeting in that room from the Meetings panel, as a guest of that name and email. */
    public static void joinAsGuest(MainActivity activity, String room, String fullName, String email) {
        click(activity, R.id.button_meetings);
        type(activity, R.id.field_roomid, room);
        type(activity, R.id.field_fullname, fullName);
        type(activity, R.id.field_email, email);
        click(activity, R.id.button_join);
    }

    public static FloatingPanelFragment panel(MainActivity activity) {
        ToolbarLayoutFragment layout = (ToolbarLayoutFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.toolbar_layout);
        // The result is null when no panel is open, and tests use that to assert that a panel
        // closed.
        return layout.isPanelOpen() ? layout.getPanelFragment() : null;
    }

    /** The title of the alert shown last, or 0. */
    public static int alertTitle(MainActivity activity) {
        Fragment alert = activity.getSupportFragmentManager().findFragmentByTag("alert");
        // The result is 0 when no fragment is tagged "alert".
        return alert == null ? 0 : alert.getArguments().getInt("titleid");
    }

    public static void awaitAlert(final MainActivity activity, final int titleId) {
        await(new Until() {
            public boolean met() {
                return alertTitle(activity) == titleId;
            }
        });
    }

    /** Answers the confirm dialog shown with OK. */
    public static void confirm(MainActivity activity) {
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirm");
        Dialog dialog = confirm.getDialog();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(200);
    }
}
