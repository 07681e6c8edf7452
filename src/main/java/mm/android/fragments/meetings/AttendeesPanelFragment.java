/*
 * Hosts the attendee screens in a floating panel, starting with the attendee list in its
 * panel_content slot. Outside code can refresh or close whichever child is showing. Each refresh
 * method looks up the child under the "panel_content" tag and acts only if it is the expected
 * type, so a call while the other screen is showing does nothing.
 */
package mm.android.fragments.meetings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mm.android.R;
import mm.android.fragments.FloatingPanelFragment;

public class AttendeesPanelFragment extends FloatingPanelFragment {

    private View fragView;

    public static AttendeesPanelFragment newInstance()
    {
        AttendeesPanelFragment f = new AttendeesPanelFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_floating_panel, container, false);

        //set the main content
        AttendeeListFragment f = AttendeeListFragment.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Placing the child under the "panel_content" tag is what lets reloadData and
        // updateAttendee find it later.
        ft.replace(R.id.panel_content, f, "panel_content");
        ft.commit();

        return fragView;
    }
    public void reloadData()
    {
        //This is called when the data may have changed. Get the current view, and see
        // if it's an AttendeeListFragment. If it is, call reloadData on it.
        Fragment f = getChildFragmentManager().findFragmentByTag("panel_content");
        if (f instanceof AttendeeListFragment)
        {
            ((AttendeeListFragment)f).reloadData();
        }
    }

    public void updateAttendee(String attid)
    {
        Fragment f = getChildFragmentManager().findFragmentByTag("panel_content");
        if (f instanceof AttendeeDetailsFragment)
        {
            ((AttendeeDetailsFragment)f).reloadData();
        }
    }

    public void attendeeUpdated(String attid)
    {
        // Once an attendee update finishes, this hands off to the inherited popStack, as
        // attendeeRemoved does after a removal.
        popStack();
    }

    public void attendeeRemoved()
    {
        popStack();
    }

}
