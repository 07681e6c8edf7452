/*
 * Drives MainActivity under Robolectric through the Ui helpers and checks which views are shown or
 * enabled and which panel Ui.panel reports. Each test starts the session service through Host,
 * launches the activity, then clicks toolbar buttons, sends touches or turns the device. The
 * private start, touch, shown and buttonsEnabled helpers are shared by the tests. The last test
 * sets the device qualifiers itself and keeps one ActivityController across two turns, so one
 * document can be followed from portrait to landscape and back.
 */
package mm.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import mm.android.R;
import mm.android.Ui;
import mm.android.fragments.files.FilesPanelFragment;
import mm.android.fragments.meetings.MeetingsPanelFragment;
import mm.android.fragments.menu.MenuPanelFragment;
import mm.android.fragments.pager.DocumentJobsTest;
import mm.android.fragments.pager.DocumentPager;
import mm.android.fragments.settings.SettingsPanelFragment;
import mm.android.fragments.toolbar.MainToolbarFragment_Landscape;
import mm.android.fragments.toolbar.MainToolbarFragment_Portrait;
import mm.android.fragments.widgets.WidgetsPanelFragment;
import stubs.host.Host;

/** The start as a guest, the toolbars and their panels, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The session service is started ahead of Ui.launch, so the activity comes up with a session
     * that tests such as the first one read through getSession.
     */
    private static MainActivity start() {
        Host.startSessionService();
        return Ui.launch();
    }

    /**
     * Sends only an ACTION_DOWN, in screen coordinates, with no matching UP, then idles 200 ms.
     * The panel test reads the panel state after this down alone.
     */
    private static void touch(MainActivity activity, View at) {
        int[] xy = new int[2];
        at.getLocationOnScreen(xy);
        long now = SystemClock.uptimeMillis();
        // The +1 on each coordinate puts the point just inside the view's top-left corner rather
        // than on its edge; meta state is 0.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0] + 1, xy[1] + 1, 0);
        activity.dispatchTouchEvent(down);
        Host.idleFor(200);
    }

    @Test
    public void startsAsAGuestWithItsToolbars() {
        MainActivity activity = start();
        assertFalse(activity.getSession().isAuthenticated());
        // Each of these six buttons must be both visible and enabled for a guest right after
        // launch.
        for (int id : new int[] { R.id.button_meetings, R.id.button_files, R.id.button_add_document,
                R.id.button_run, R.id.button_settings, R.id.button_file_menu }) {
            assertTrue(activity.findViewById(id).isShown());
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // a guest has no room to invite to, and there is no meeting to leave or page to turn
        assertFalse(activity.findViewById(R.id.button_invite).isEnabled());
        assertFalse(activity.findViewById(R.id.button_leave).isShown());
        assertFalse(activity.findViewById(R.id.button_right_arrow).isEnabled());
        // No panel is open at start: Ui.panel gives null while the toolbar layout reports its
        // panel closed.
        assertNull(Ui.panel(activity));
    }

    @Test
    public void eachButtonOpensItsPanelAndClosesItAgain() {
        MainActivity activity = start();
        // buttons and panels are parallel arrays: the button at index i must open the panel class
        // at the same index, e.g. button_run (index 2) opens WidgetsPanelFragment.
        int[] buttons = { R.id.button_meetings, R.id.button_files, R.id.button_run, R.id.button_settings, R.id.button_file_menu };
        Class<?>[] panels = { MeetingsPanelFragment.class, FilesPanelFragment.class, WidgetsPanelFragment.class,
                SettingsPanelFragment.class, MenuPanelFragment.class };
        for (int i = 0; i < buttons.length; i++) {
            Ui.click(activity, buttons[i]);
            assertEquals(panels[i], Ui.panel(activity).getClass());
            assertTrue(activity.findViewById(R.id.floating_panel_container).isShown());
            // A second click on the same button toggles the panel shut and hides the floating
            // container, so each pass of the loop starts with no panel open.
            Ui.click(activity, buttons[i]);
            assertNull(Ui.panel(activity));
            assertFalse(activity.findViewById(R.id.floating_panel_container).isShown());
        }
    }

    @Test
    public void anotherButtonSwitchesToItsPanel() {
        MainActivity activity = start();
        Ui.click(activity, R.id.button_files);
        // A click on a different button while a panel is open replaces that panel with its own
        // rather than just closing it.
        Ui.click(activity, R.id.button_meetings);
        assertEquals(MeetingsPanelFragment.class, Ui.panel(activity).getClass());
    }

    @Test
    public void backAndATouchOutsideCloseThePanel() {
        MainActivity activity = start();
        Ui.click(activity, R.id.button_meetings);
        // onBackPressed is called directly, not through Ui.click, so the 200 ms idle is added here
        // by hand.
        activity.onBackPressed();
        Host.idleFor(200);
        assertNull(Ui.panel(activity));

        Ui.click(activity, R.id.button_meetings);
        // A down inside the panel's content keeps it open. A down on a toolbar button outside it
        // closes the panel and does not open Files, as the null check below shows.
        touch(activity, activity.findViewById(R.id.floating_panel_content));
        assertEquals(MeetingsPanelFragment.class, Ui.panel(activity).getClass());
        touch(activity, activity.findViewById(R.id.button_files));
        assertNull(Ui.panel(activity));
    }

    @Test
    public void theMenuListsItsItems() {
        MainActivity activity = start();
        Ui.click(activity, R.id.button_file_menu);
        // Rows are built straight from the adapter with getView rather than read from the
        // ListView's children, so every item counts whether or not it has been laid out.
        ListView list = (ListView) Ui.panel(activity).getView().findViewById(android.R.id.list);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.item_label)).getText().toString());
        }
        // with no document open there is nothing to share as PDF
        assertEquals(java.util.Arrays.asList(activity.getString(R.string.menu_import_image),
                activity.getString(R.string.menu_create_sketchbook), activity.getString(R.string.menu_send_invitation),
                activity.getString(R.string.menu_contact_support)), labels);
    }

    /**
     * A landscape tablet: Files opens in the left container and the file menu in the right, and
     * opening the right one hides the left.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void aTabletStartsWithItsToolbarsAndSidePanels() {
        MainActivity activity = start();
        assertTrue(activity.isTablet());
        assertTrue(activity.findViewById(R.id.left_toolbar).isShown());
        assertTrue(activity.findViewById(R.id.right_toolbar).isShown());
        Ui.click(activity, R.id.button_files);
        assertTrue(activity.findViewById(R.id.left_panel_container).isShown());
        Ui.click(activity, R.id.button_file_menu);
        assertFalse(activity.findViewById(R.id.left_panel_container).isShown());
        assertTrue(activity.findViewById(R.id.right_panel_container).isShown());
        assertEquals(MenuPanelFragment.class, Ui.panel(activity).getClass());
    }

    /**
     * Gives the empty string for a hidden view, so two hidden titles or counters compare equal.
     */
    private static String shown(MainActivity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    /**
     * Enabled states of nine toolbar buttons in a fixed order; compared as a whole list before and
     * after each turn.
     */
    private static List<Boolean> buttonsEnabled(MainActivity activity) {
        List<Boolean> enabled = new ArrayList<Boolean>();
        for (int id : new int[] { R.id.button_meetings, R.id.button_files, R.id.button_invite, R.id.button_pen,
                R.id.button_eraser, R.id.button_undo, R.id.button_left_arrow, R.id.button_right_arrow, R.id.button_file_menu }) {
            enabled.add(activity.findViewById(id).isEnabled());
        }
        return enabled;
    }

    @Test
    public void turningTheDeviceKeepsTheDocumentAndGivesTheToolbarsOfTheNewOrientation() {
        Host.startSessionService();
        // normal- is a phone, with one main_toolbar fragment per orientation; xlarge- is a tablet,
        // with a top_toolbar in portrait and a left_toolbar in landscape.
        for (String device : new String[] { "normal-", "xlarge-" }) {
            RuntimeEnvironment.setQualifiers(device + "port");
            ActivityController<MainActivity> controller = Ui.start();
            MainActivity activity = controller.get();
            // The page counter below reads "of 3", so the document made here has three pages, the
            // first with one stroke.
            DocumentJobsTest.sketchbookWithAStroke(activity);
            // Moves to page 2, which is pager item 1, before the first turn.
            Ui.click(activity, R.id.button_right_arrow);
            Host.idleFor(300);
            String title = shown(activity, R.id.document_title_view);
            // turned at page 2, then back at page 1 with its stroke
            for (String orientation : new String[] { "land", "port" }) {
                boolean land = orientation.equals("land");
                // Before the turn back to portrait, steps back to page 1. So the landscape pass
                // expects item 1, "2 of 3" and an empty canvas log, and the portrait pass expects
                // item 0, "1 of 3" and a log of one stroke.
                if (!land) {
                    Ui.click(activity, R.id.button_left_arrow);
                    Host.idleFor(300);
                }
                // Read before the turn, so the recreated activity must show the same enabled
                // states as the one it replaces.
                List<Boolean> enabled = buttonsEnabled(activity);
                activity = Ui.turn(controller, orientation);
                int toolbar = device.equals("xlarge-") ? (land ? R.id.left_toolbar : R.id.top_toolbar) : R.id.main_toolbar;
                assertTrue(activity.findViewById(toolbar).isShown());
                // The toolbar of the other orientation must be missing from the layout, not just
                // hidden.
                assertNull(activity.findViewById(land ? R.id.top_toolbar : R.id.left_toolbar));
                if (toolbar == R.id.main_toolbar) {
                    assertEquals(land ? MainToolbarFragment_Landscape.class : MainToolbarFragment_Portrait.class,
                            activity.getSupportFragmentManager().findFragmentById(toolbar).getClass());
                }
                assertEquals(enabled, buttonsEnabled(activity));
                assertEquals(land ? 1 : 0, ((DocumentPager) activity.findViewById(R.id.document_pager)).getCurrentItem());
                assertEquals(land ? "2 of 3" : "1 of 3", shown(activity, R.id.page_counter));
                assertEquals(title, shown(activity, R.id.document_title_view));
                assertEquals(land ? 0 : 1, DocumentJobsTest.canvas(activity).getLog().size());
            }
            // Ends this controller's activity before the next device size builds a new one.
            controller.pause().stop().destroy();
        }
    }
}
