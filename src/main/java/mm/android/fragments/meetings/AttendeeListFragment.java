/*
 * Shows the meeting's online attendees with their audio icons, plus a lock or unlock button for
 * the meeting. Tapping another attendee opens their details in the enclosing panel. reloadData
 * rebuilds everything from the session's MeetingSession and runs from both onResume and
 * onSessionConnected; whichever call finds a connected session with an active meeting does the
 * work. The local user's attendee id is kept in attid, so the list can label that row "(me)" and
 * ignore taps on it.
 */
package mm.android.fragments.meetings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mc.android.meetings.Attendee;
import mc.android.meetings.AttendeeState;
import mc.android.meetings.Meeting;
import mc.android.meetings.MeetingSession;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.fragments.ItemListFragment;

public class AttendeeListFragment extends ItemListFragment {

    private View fragView;
    /**
     * Holds the meeting's attid for the local user. It is set on each reloadData and read by both
     * the click handler and the adapter rows.
     */
    private String attid;

    public static AttendeeListFragment newInstance()
    {
        AttendeeListFragment f = new AttendeeListFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_attendee_list, container, false);

        return fragView;
    }

    @Override
    public void onResume()
    {
        // Reloading on resume picks up attendee or lock changes made while this fragment was not
        // showing, such as after returning from the details screen.
        super.onResume();
        reloadData();
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        reloadData();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        Attendee att = (Attendee)getListAdapter().getItem(position);
        // Tapping your own row does nothing, and the comparison ignores case.
        if (!att.id.equalsIgnoreCase(attid)) {
            Bundle args = new Bundle();
            args.putString("attid", att.id);
            AttendeeDetailsFragment f = AttendeeDetailsFragment.newInstance(args);
            ((AttendeesPanelFragment)getParentFragment()).pushFragment(f);
        }
    }

    public void reloadData()
    {
        SessionService session = getSession();
        if (session == null || !session.isMeetingActive()) return;

        final MeetingSession ms = session.getMeetingSession();
        Meeting meeting = ms.getMeeting();

        Button lockButton = (Button)fragView.findViewById(R.id.button_lock_unlock);
        lockButton.setText(meeting.locked ? R.string.unlock : R.string.lock);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Bundle args = new Bundle();
                // The new lock state is read from the meeting at click time, so each tap toggles
                // from the latest known value, not the one captured when the button was set up.
                args.putBoolean("locked", !ms.getMeeting().locked);
                MeetingLockProgressFragment f = MeetingLockProgressFragment.newInstance(args);
                getActivity().getSupportFragmentManager().beginTransaction().add(f, "MeetingLockProgressFragment").commit();
            }
        });

        attid = ms.getMeeting().attid;

        ArrayList<Attendee> attendees = new ArrayList<Attendee>();
        // Only ONLINE attendees are listed, and each reload replaces the old adapter with a new
        // one.
        for (Attendee att : ms.getAttendees()) {
            if (att.state == AttendeeState.ONLINE)
                attendees.add(att);
        }
        AttendeeListAdapter adapter = new AttendeeListAdapter(getActivity(), attendees);

        setListAdapter(adapter);
    }

    public class AttendeeListAdapter extends ArrayAdapter<Attendee> {

        public AttendeeListAdapter(Context context, ArrayList<Attendee> items)
        {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View conView, ViewGroup parent) {
            Attendee att = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (conView == null) {
                conView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_attendee, parent, false);
            }

            // Your own row and anyone who cannot share get the plain background; every other
            // attendee, who can share, gets the highlighted one.
            conView.setBackgroundResource(att.id.equalsIgnoreCase(attid) || !att.canShare.booleanValue() ? R.drawable.list_item_background : R.drawable.can_share_background);

            // Lookup view for data population
            TextView textView = (TextView) conView.findViewById(R.id.attendee_name);
            // Populate the data into the template view using the data object
            textView.setText(attid.equalsIgnoreCase(att.id) ? String.format("%s (me)", att.displayName) : att.displayName);

            ImageView iconView = (ImageView)conView.findViewById(R.id.audio_icon);
            switch (att.avState)
            {
                case MUTED:
                    iconView.setImageResource(R.drawable.ic_mic_muted);
                    break;
                case UNMUTED:
                    iconView.setImageResource(R.drawable.ic_mic);
                    break;
                default:
                    // Resource id 0 clears the icon for attendees whose audio state is neither
                    // muted nor unmuted.
                    iconView.setImageResource(0);
                    break;
            }

            return conView;
        }
    }
}
