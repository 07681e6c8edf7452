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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import mm.android.R;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.fragments.files.FilesPanelFragment;
import mm.android.fragments.meetings.MeetingsPanelFragment;
import mm.android.fragments.menu.MenuPanelFragment;
import mm.android.fragments.settings.SettingsPanelFragment;
import mm.android.fragments.toolbar.ToolbarLayoutFragment;
import mm.android.fragments.widgets.WidgetsPanelFragment;
import stubs.host.Host;

/** The start as a guest, the toolbars and their panels, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        Host.startSessionService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleFor(300);
        return activity;
    }

    static void click(MainActivity activity, int buttonId) {
        assertTrue(activity.findViewById(buttonId).performClick());
        Host.idleFor(200);
    }

    static FloatingPanelFragment openPanel(MainActivity activity) {
        ToolbarLayoutFragment layout = (ToolbarLayoutFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.toolbar_layout);
        return layout.isPanelOpen() ? layout.getPanelFragment() : null;
    }

    private static void touch(MainActivity activity, View at) {
        int[] xy = new int[2];
        at.getLocationOnScreen(xy);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0] + 1, xy[1] + 1, 0);
        activity.dispatchTouchEvent(down);
        Host.idleFor(200);
    }

    @Test
    public void startsAsAGuestWithItsToolbars() {
        MainActivity activity = start();
        assertFalse(activity.getSession().isAuthenticated());
        for (int id : new int[] { R.id.button_meetings, R.id.button_files, R.id.button_add_document,
                R.id.button_run, R.id.button_settings, R.id.button_file_menu }) {
            assertTrue(activity.findViewById(id).isShown());
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // a guest has no room to invite to, and there is no meeting to leave or page to turn
        assertFalse(activity.findViewById(R.id.button_invite).isEnabled());
        assertFalse(activity.findViewById(R.id.button_leave).isShown());
        assertFalse(activity.findViewById(R.id.button_right_arrow).isEnabled());
        assertNull(openPanel(activity));
    }

    @Test
    public void eachButtonOpensItsPanelAndClosesItAgain() {
        MainActivity activity = start();
        int[] buttons = { R.id.button_meetings, R.id.button_files, R.id.button_run, R.id.button_settings, R.id.button_file_menu };
        Class<?>[] panels = { MeetingsPanelFragment.class, FilesPanelFragment.class, WidgetsPanelFragment.class,
                SettingsPanelFragment.class, MenuPanelFragment.class };
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(panels[i], openPanel(activity).getClass());
            assertTrue(activity.findViewById(R.id.floating_panel_container).isShown());
            click(activity, buttons[i]);
            assertNull(openPanel(activity));
            assertFalse(activity.findViewById(R.id.floating_panel_container).isShown());
        }
    }

    @Test
    public void anotherButtonSwitchesToItsPanel() {
        MainActivity activity = start();
        click(activity, R.id.button_files);
        click(activity, R.id.button_meetings);
        assertEquals(MeetingsPanelFragment.class, openPanel(activity).getClass());
    }

    @Test
    public void backAndATouchOutsideCloseThePanel() {
        MainActivity activity = start();
        click(activity, R.id.button_meetings);
        activity.onBackPressed();
        Host.idleFor(200);
        assertNull(openPanel(activity));

        click(activity, R.id.button_meetings);
        touch(activity, activity.findViewById(R.id.floating_panel_content));
        assertEquals(MeetingsPanelFragment.class, openPanel(activity).getClass());
        touch(activity, activity.findViewById(R.id.button_files));
        assertNull(openPanel(activity));
    }

    @Test
    public void theMenuListsItsItems() {
        MainActivity activity = start();
        click(activity, R.id.button_file_menu);
        ListView list = (ListView) openPanel(activity).getView().findViewById(android.R.id.list);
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

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aTabletStartsWithItsToolbarsAndSidePanels() {
        MainActivity activity = start();
        assertTrue(activity.isTablet());
        assertTrue(activity.findViewById(R.id.left_toolbar).isShown());
        assertTrue(activity.findViewById(R.id.right_toolbar).isShown());
        click(activity, R.id.button_files);
        assertTrue(activity.findViewById(R.id.left_panel_container).isShown());
        click(activity, R.id.button_file_menu);
        assertFalse(activity.findViewById(R.id.left_panel_container).isShown());
        assertTrue(activity.findViewById(R.id.right_panel_container).isShown());
        assertEquals(MenuPanelFragment.class, openPanel(activity).getClass());
    }
}
