/*
 * Lets the user edit the first name, last name, email and username of the signed-in user. Once the
 * session connects, the fields are filled from the user cached in the session. The save button
 * checks the fields in order and hands the trimmed values to a SettingsProgressFragment, which
 * sends the update. The form itself changes nothing on the session; it only adds that fragment and
 * hides the keyboard.
 */
package mm.android.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import mc.android.services.SessionService;
import mc.android.users.User;
import mc.android.util.Util;

import mm.android.R;
import mm.android.fragments.BaseFragment;

public class SettingsFormFragment extends BaseFragment
{
	private View fragView;
	
	public static SettingsFormFragment newInstance(){
		SettingsFormFragment f = new SettingsFormFragment();
		
		Bundle args = new Bundle();
		f.setArguments(args);
		
		return f;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because save and loadInfo look up the text fields through it later, so
		// both need this view to have been inflated first.
		fragView = inflater.inflate(R.layout.fragment_settings_form, container, false);
		
		Button saveButton = (Button)fragView.findViewById(R.id.button_save_settings);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		return fragView;
	}

	@Override
	public void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);
		
		// loadInfo reads through fragView, so it assumes onCreateView already ran by the time the
		// session connects.
		loadInfo();
	}

	/**
	 * Checks stop at the first failing field and show one alert. For example, an empty first name
	 * together with a bad email reports only the first name. Values are trimmed first, so a name
	 * made only of spaces counts as empty.
	 */
	public void save()
	{
		EditText firstField = (EditText)fragView.findViewById(R.id.field_firstname);
		String firstName = firstField.getText().toString().trim();
		
		if(Util.isEmpty(firstName)){
			showSimpleAlertDialog(R.string.firstname_required_title, R.string.firstname_required_message);
			return;
		}
		
		EditText lastField = (EditText)fragView.findViewById(R.id.field_lastname);
		String lastName = lastField.getText().toString().trim();
		
		if(Util.isEmpty(lastName)){
			showSimpleAlertDialog(R.string.lastname_required_title, R.string.lastname_required_message);
			return;
		}
		
		EditText emailField = (EditText)fragView.findViewById(R.id.field_email);
		String email = emailField.getText().toString().trim();
		
		if(Util.isEmpty(email) || !Util.isValidEmailAddress(email)){
			showSimpleAlertDialog(R.string.email_invalid_title, R.string.email_invalid_message);
			return;
		}
		
		EditText roomidField = (EditText)fragView.findViewById(R.id.field_username);
		String roomid = roomidField.getText().toString().trim();
		
		if(Util.isEmpty(roomid) || !Util.isValidRoomID(roomid)){
			showSimpleAlertDialog(R.string.username_invalid_title, R.string.username_invalid_message);
			return;
		}
		
		// These keys must match the ones SettingsProgressFragment reads from its arguments.
		Bundle args = new Bundle();
		args.putString("firstName", firstName);
		args.putString("lastName", lastName);
		args.putString("email", email);
		args.putString("username", roomid);
		
		SettingsProgressFragment f = SettingsProgressFragment.newInstance(args);
		FragmentManager fm = getActivity().getSupportFragmentManager();
        // Added with a tag but no container id, so the progress fragment is not placed into any
        // view of this layout.
        fm.beginTransaction().add(f, "SettingsProgressFragment").commit();
		
        hideKeyboard();
	}
	
	private void loadInfo(){
		// Overwrites anything already typed in the four fields with the cached user's values.
		User uinfo = getSession().getUserInfo();
		
		EditText emailField = (EditText)fragView.findViewById(R.id.field_email);
		emailField.setText(uinfo.email);
		
		EditText roomidField = (EditText)fragView.findViewById(R.id.field_username);
		roomidField.setText(uinfo.username);
		
		EditText firstField = (EditText)fragView.findViewById(R.id.field_firstname);
		firstField.setText(uinfo.firstName);
		
		EditText lastField = (EditText)fragView.findViewById(R.id.field_lastname);
		lastField.setText(uinfo.lastName);
	}
}
