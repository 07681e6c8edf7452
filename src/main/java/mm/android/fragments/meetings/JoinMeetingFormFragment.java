/*
 * A form for joining a meeting by room ID, full name and e-mail. The join button and the Go action
 * on the e-mail field both run joinClicked. It checks the fields in that order, shows an alert for
 * the first invalid one and stops. When all of them pass, it adds a JoinMeetingProgressFragment
 * with no container view, carrying the values, and that fragment does the actual join.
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
import android.widget.TextView;

import mc.android.util.Util;

import mm.android.R;

public class JoinMeetingFormFragment extends MeetingFormFragment {
	/**
	 * Kept so joinClicked can look up the room ID and name fields after onCreateView has returned.
	 */
	private View fragView;
	private EditText emailField;
	
	public static JoinMeetingFormFragment newInstance(Bundle args)
	{
		JoinMeetingFormFragment f = new JoinMeetingFormFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fragView = inflater.inflate(R.layout.fragment_join_meeting_form, container, false);
		
		Button joinButton = (Button) fragView.findViewById(R.id.button_join);
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				joinClicked();
			}});
		
		emailField = (EditText) fragView.findViewById(R.id.field_email);
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
	            // Only IME_ACTION_GO is consumed; any other action returns false and keeps its
	            // default handling.
	            if (actionId == EditorInfo.IME_ACTION_GO) {
	            	joinClicked();
	            	handled = true;
	            }
	            return handled;
			}});
		
		return fragView;
	}
	
	private void joinClicked()
	{
		EditText roomidField = (EditText) fragView.findViewById(R.id.field_roomid);
		String roomid = roomidField.getText().toString().trim();
		if (Util.isEmpty(roomid) || !Util.isValidRoomID(roomid)) {
			showSimpleAlertDialog(R.string.roomid_invalid_title, R.string.roomid_invalid_message);
			return;
		}
		
		EditText nameField = (EditText) fragView.findViewById(R.id.field_fullname);
		String name = nameField.getText().toString().trim();
		// The name is split on single spaces after trimming: "Ann Lee" gives two parts and passes,
		// while "Ann" gives one and is rejected.
		String[] names = name.split(" ");
		if (names.length < 2) {
			showSimpleAlertDialog(R.string.fullname_invalid_title, R.string.fullname_invalid_message);
			return;
		}
		// The first space divides first name from last name, so "Mary Ann Lee" becomes first name
		// "Mary" and last name "Ann Lee".
		int pos = name.indexOf(' ');
		
		String email = emailField.getText().toString().trim();
		if (Util.isEmpty(email) || !Util.isValidEmailAddress(email)) {
			showSimpleAlertDialog(R.string.email_invalid_title, R.string.email_invalid_message);
			return;
		}
		
		Bundle args = new Bundle();
		args.putString("roomid", roomid);
		args.putString("email", email);
		args.putString("firstName", name.substring(0, pos));
		args.putString("lastName", name.substring(pos + 1));
		JoinMeetingProgressFragment f = JoinMeetingProgressFragment.newInstance(args);
		FragmentManager fm = this.getActivity().getSupportFragmentManager();
		fm.beginTransaction().add(f, "JoinMeetingProgressFragment").commit();
	}
}
