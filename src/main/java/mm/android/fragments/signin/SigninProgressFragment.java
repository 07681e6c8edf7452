/*
 * Signs in with a username and password taken from its arguments once the session service is
 * available. It then removes itself and either tells a MainActivity host that the session changed
 * or shows the sign-in error.
 */
package mm.android.fragments.signin;

import android.app.Activity;
import android.os.Bundle;

import mc.android.Consumer;
import mc.android.Session;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class SigninProgressFragment extends ProgressFragment {

    /**
     * The username comes from the sign-in form's email field, which may hold an email address or a
     * room ID. It is stored under "username".
     */
    public static SigninProgressFragment newInstance(String username, String password) {
        SigninProgressFragment f = new SigninProgressFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("password", password);
        f.setArguments(args);
        
        return f;
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        
        String username = getArguments().getString("username");
        String password = getArguments().getString("password");
        
        // Both callbacks remove this fragment first, so the progress display ends whatever the
        // result.
        getSession().signinWithUsername(username, password, 
                new Consumer<Session>() {
                    @Override
                    public void accept(Session obj) {
                        remove();

                        Activity act = getActivity();
                        if (act != null && act instanceof MainActivity)
                            ((MainActivity)act).sessionChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable obj) {
                        remove();
                        showSimpleAlertDialog(R.string.signin_error_title, R.string.signin_error_message);
                    }
                });
    }
}
