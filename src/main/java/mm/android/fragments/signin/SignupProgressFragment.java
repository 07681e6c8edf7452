/*
 * Registers a new account from the names, email and password in its arguments once the session
 * service is available. On success it removes itself and tells a MainActivity host that the
 * session changed. On failure it removes itself and shows either an email conflict alert or a
 * generic error.
 */
package mm.android.fragments.signin;

import android.app.Activity;
import android.os.Bundle;

import mc.android.Consumer;
import mc.android.Session;
import mc.android.services.SessionService;
import mc.android.users.RegistrationInfo;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class SignupProgressFragment extends ProgressFragment {
    
    public static SignupProgressFragment newInstance(Bundle args) {
        SignupProgressFragment f = new SignupProgressFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        
        Bundle args = getArguments();
        
        // The values are copied from the arguments bundle that SignupFormFragment.submit builds.
        RegistrationInfo info = new RegistrationInfo();
        info.email = args.getString("email");
        info.firstName = args.getString("firstName");
        info.lastName = args.getString("lastName");
        info.password = args.getString("password");
        
        session.signup(info, new Consumer<Session>() {
            @Override
            public void accept(Session obj) {
                remove();
                
                Activity act = getActivity();
                if (act != null && act instanceof MainActivity)
                    ((MainActivity)act).sessionChanged();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                remove();
                ex.getMessage();
                
                // Only an exception whose message equals "error.email_not_unique", ignoring case,
                // gets the conflict alert; any other message, or none, gets the generic one.
                if ("error.email_not_unique".equalsIgnoreCase(ex.getMessage()))
                    showSimpleAlertDialog(R.string.email_conflict_title, R.string.email_conflict_message);
                else
                    showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
            }
        });
        
        // The "Profile"/"Register" event is sent on every attempt once signup has been called, not
        // only when it succeeds.
        sendEvent("Profile", "Register");
    }
}
