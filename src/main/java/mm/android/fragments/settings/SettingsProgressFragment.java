/*
 * Once the session connects, sends the edited profile from its arguments to the user directory,
 * then removes itself. On success, the user returned by the server replaces the cached one. On
 * failure, the exception message selects an email-conflict, username-conflict or generic alert.
 */
package mm.android.fragments.settings;

import android.os.Bundle;

import mc.android.Consumer;
import mc.android.services.SessionService;
import mc.android.users.User;

import mm.android.R;
import mm.android.fragments.ProgressFragment;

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
		User cached = session.getUserInfo();
		
		// The edited fields go in a new user, so the cached one changes only when the server
		// confirms, to the user it returns.
		User user = new User();
		user.id = cached.id;
		user.about = cached.about;
		user.admin = cached.admin;
		// Keys match those put by SettingsFormFragment. Only id, about and admin carry over from
		// the cached user; any other field keeps whatever new User() sets.
		user.firstName = args.getString("firstName");
		user.lastName = args.getString("lastName");
		user.email = args.getString("email");
		user.username = args.getString("username");
		
		session.getUserDirectory().updateUser(user, new Consumer<User>() {
			@Override
			public void accept(User updated) {
				session.saveUserInfo(updated);
				remove();
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable ex) {
				remove();
				
				// Matches the exact message ignoring case; a null message fails both checks and
				// gets the generic alert.
				if("error.email_not_unique".equalsIgnoreCase(ex.getMessage())){
					showSimpleAlertDialog(R.string.email_conflict_title, R.string.email_conflict_message);
				} else if("error.username_not_unique".equalsIgnoreCase(ex.getMessage())){
					showSimpleAlertDialog(R.string.username_conflict_title, R.string.username_conflict_message);
				} else {
					showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
				}
			}
		});
	}
}
