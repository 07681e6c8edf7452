/*
 * Shows one meeting attendee's name, email, presenter role and audio state. It offers buttons to
 * toggle presenter rights, to mute or unmute, and to remove the attendee. reloadData looks the
 * attendee up by the "attid" argument each time it runs: on session connect, and again when
 * outside code asks for a refresh. Role and mute changes go to a view-less
 * UpdateAttendeeProgressFragment carrying the full target state. Removal first goes through a
 * confirmation dialog tagged with MainActivity.DIALOG_REMOVE_ATTENDEE.
 */
package mm.android.fragments.meetings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import mc.android.meetings.AVState;
import mc.android.meetings.Attendee;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

public class AttendeeDetailsFragment extends BaseFragment {

    private static final String TAG = AttendeeDetailsFragment.class.getSimpleName();

    private View fragView;
    private Attendee att;

    public static AttendeeDetailsFragment newInstance(Bundle args)
    {
        AttendeeDetailsFragment f = new AttendeeDetailsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_attendee_details, container, false);

        ImageButton button = (ImageButton)fragView.findViewById(R.id.panel_back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Activity act = AttendeeDetailsFragment.this.getActivity();
                if (act != null && act instanceof MainActivity)
                    ((MainActivity)act).onBackPressed();
            }
        });

        return fragView;

    }

    @Override
    protected void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        reloadData();
    }

    public void reloadData()
    {
        SessionService session = getSession();
        // Without a connected session or an active meeting there is nothing to look up, so the
        // views keep whatever they last showed.
        if (session == null || !session.isMeetingActive()) return;

        String attid = getArguments().getString("attid");
        att = session.getMeetingSession().getAttendeeById(attid);
        // If no attendee matches the id, the screen is left unchanged and only an error is logged.
        if (att == null) {
            Log.e(TAG, "attendee not found");
            return;
        }

        TextView titleView = (TextView)fragView.findViewById(R.id.panel_header_title);
        titleView.setText(att.displayName);

        TextView nameView = (TextView)fragView.findViewById(R.id.value_name);
        nameView.setText(att.displayName);
        TextView emailView = (TextView)fragView.findViewById(R.id.value_email);
        emailView.setText(att.email);

        Button roleButton = (Button)fragView.findViewById(R.id.button_change_attendee_role);
        // The label names the action, not the current state: a presenter sees the revoke text and
        // anyone else sees the grant text.
        roleButton.setText(att.canShare.booleanValue() ? R.string.revoke_presenter_privileges : R.string.grant_presenter_privileges);
        roleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // This reads the att field when the button is clicked, so it reflects the latest
                // reloadData rather than the value at the time the listener was made.
                boolean canShare = !att.canShare.booleanValue();
                Bundle args = new Bundle();
                args.putString("attid", att.id);
                args.putBoolean("canShare", canShare);
                // The current audio state is sent unchanged, so only the presenter flag flips.
                args.putString("avState", att.avState.toString());
                UpdateAttendeeProgressFragment f = UpdateAttendeeProgressFragment.newInstance(args);
                getActivity().getSupportFragmentManager().beginTransaction().add(f, "UpdateAttendeeProgressFragment").commit();
            }
        });

        Button removeButton = (Button)fragView.findViewById(R.id.button_remove_attendee);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Bundle args = new Bundle();
                args.putString("attid", att.id);
                // DIALOG_REMOVE_ATTENDEE identifies this confirmation when the dialog result comes
                // back; args carries the attendee id.
                showConfirmDialog(R.string.remove_attendee_title, R.string.remove_attendee_message, MainActivity.DIALOG_REMOVE_ATTENDEE, args);
            }
        });

        View audioStatus = fragView.findViewById(R.id.audio_status);
        final Button muteButton = (Button)fragView.findViewById(R.id.button_mute);

        // The meeting-wide audio setting decides whether any per-attendee audio controls appear at
        // all.
        if (session.getMeetingSession().getMeeting().audioEnabled) {
            audioStatus.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.VISIBLE);

            TextView audioView = (TextView)fragView.findViewById(R.id.value_audio);
            // Unlike the role button, these args are fixed when reloadData runs. canShare keeps
            // its current value and avState holds the opposite of the current state: a MUTED
            // attendee stores UNMUTED, so a tap unmutes them.
            final Bundle args = new Bundle();
            args.putString("attid", att.id);
            // canShare is a boxed Boolean and is unboxed here for putBoolean.
            args.putBoolean("canShare", att.canShare);
            switch (att.avState) {
                case MUTED:
                    audioView.setText(R.string.audio_state_muted);
                    muteButton.setText(R.string.unmute);
                    args.putString("avState", AVState.UNMUTED.toString());
                    break;
                case UNMUTED:
                    audioView.setText(R.string.audio_state_unmuted);
                    muteButton.setText(R.string.mute);
                    args.putString("avState", AVState.MUTED.toString());
                    break;
                // Any other state counts as offline: the label says so and the mute button is
                // hidden, so the listener set below cannot fire.
                default:
                    muteButton.setVisibility(View.GONE);
                    audioView.setText(R.string.audio_state_offline);
                    break;
            }

            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    UpdateAttendeeProgressFragment f = UpdateAttendeeProgressFragment.newInstance(args);
                    getActivity().getSupportFragmentManager().beginTransaction().add(f, "UpdateAttendeeProgressFragment").commit();
                }
            });
        }
        else {
            audioStatus.setVisibility(View.GONE);
            muteButton.setVisibility(View.GONE);
        }
    }

}
