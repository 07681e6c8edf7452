/*
 * Form for either joining a meeting by room id, or starting one in the user's own room with
 * optional audio conferencing. The signed-in user arrives in onSessionConnected, which also shows
 * the username as the room value. Joining needs that user; starting does not. Both actions pass
 * their inputs as Bundle arguments to a view-less progress fragment, added to the activity's
 * support FragmentManager under a fixed tag.
 */
package mm.android.fragments.meetings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import mc.android.services.SessionService;
import mc.android.users.User;
import mc.android.util.Util;

import mm.android.R;

public class FullMeetingFormFragment extends MeetingFormFragment {

    private View fragView;
    private EditText roomidField;
    private Switch audioSwitch;
    /**
     * Holds the signed-in user whose email and names are sent along when joining.
     */
    private User user;

    public static FullMeetingFormFragment newInstance(Bundle args)
    {
        FullMeetingFormFragment f = new FullMeetingFormFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_full_meeting_form, container, false);

        Button joinButton = (Button)fragView.findViewById(R.id.button_join);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                joinClicked();
            }
        });
        Button startButton = (Button)fragView.findViewById(R.id.button_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startClicked();
            }
        });
        roomidField = (EditText)fragView.findViewById(R.id.field_roomid);
        roomidField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // The keyboard's Go action joins just like the button does; any other action
                // returns false, so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    joinClicked();
                    handled = true;
                }
                return handled;
            }
        });
        audioSwitch = (Switch)fragView.findViewById(R.id.audio_conferencing_switch);
        return fragView;
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        this.user = session.getUserInfo();
        TextView roomid = (TextView)fragView.findViewById(R.id.roomValue);
        // The room offered for starting is shown as the user's username.
        roomid.setText(user.username);
    }

    private void joinClicked()
    {
        // user is set only in onSessionConnected; a tap before the session connects does nothing.
        if (user == null) {
            return;
        }
        String roomid = roomidField.getText().toString().trim();
        // The id is trimmed first, so "  abc  " is checked as "abc". An empty or invalid id brings
        // up an alert instead of a join attempt.
        if (!Util.isEmpty(roomid) && Util.isValidRoomID(roomid)) {
            Bundle args = new Bundle();
            args.putString("roomid", roomid);
            // The joining identity comes from the signed-in user, not from fields on the form.
            args.putString("email", user.email);
            args.putString("firstName", user.firstName);
            args.putString("lastName", user.lastName);
            JoinMeetingProgressFragment f = JoinMeetingProgressFragment.newInstance(args);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The progress fragment is added with no container, so it has no view of its own, and
            // the tag names it in the manager.
            fm.beginTransaction().add(f, "JoinMeetingProgressFragment").commit();
        }
        else {
            showSimpleAlertDialog(R.string.roomid_invalid_title, R.string.roomid_invalid_message);
        }
    }

    private void startClicked() {
        Bundle args = new Bundle();
        // Starting reads only the audio switch and, unlike joining, does not check whether the
        // session has connected.
        args.putBoolean("audio", audioSwitch.isChecked());
        StartMeetingProgressFragment f = StartMeetingProgressFragment.newInstance(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(f, "StartMeetingProgressFragment").commit();
    }

}
