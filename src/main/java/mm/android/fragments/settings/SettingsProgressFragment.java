package mm.android.fragments.settings;

import android.os.Bundle;

import mc.android.Consumer;
import mc.android.services.SessionService;
import mc.android.users.User;

import mm.android.R;
import mm.android.fragments.ProgressFragment;

/**
 * Sends the edited user fields to the server and reports conflicts.
 */
public class SettingsProgressFragment extends ProgressFragment
{
	public static SettingsProgressFragment newInstance(Bundle args){
		SettingsProgressFragment f = new SettingsProgressFragment();
		
		f.setArguments(args);
		
		return f;
	}

	@Override
	protected void onSessionConnected(SessionService session)
	{
		Bundle args = getArguments();
		User user = session.getUserInfo();
		
		// This changes the cached user object in place before the server confirms. After a failure
		// the local copy still holds the new values.
		user.firstName = args.getString("firstName");
		user.lastName = args.getString("lastName");
		user.email = args.getString("email");
		user.username = args.getString("username");
		
		session.getUserDirectory().updateUser(user, new Consumer<User>() {
			@Override
			public void accept(User obj) {
				// The server's returned user is stored, not the locally edited one.
				session.saveUserInfo(obj);
				remove();
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable obj) {
				remove();
				
				// The server error message is matched exactly, ignoring case, to choose a specific
				// alert.
				if("error.email_not_unique".equalsIgnoreCase(obj.getMessage())){
					showSimpleAlertDialog(R.string.email_conflict_title, R.string.email_conflict_message);
				} else if("error.username_not_unique".equalsIgnoreCase(obj.getMessage())){
					showSimpleAlertDialog(R.string.username_conflict_title, R.string.username_conflict_message);
				} else {
					showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
				}
			}
		});
	}
}
