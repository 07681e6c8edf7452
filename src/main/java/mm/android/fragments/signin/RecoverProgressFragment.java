/*
 * Runs a password recovery request for the email in its arguments once the session service is
 * available. It then removes itself and shows either the recovery instructions or a generic error.
 */
package mm.android.fragments.signin;

import android.os.Bundle;

import mc.android.Consumer;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class RecoverProgressFragment extends ProgressFragment {

    /**
     * The email is stored under "email", the key that onSessionConnected reads back.
     */
    public static RecoverProgressFragment newInstance(String email) {
        RecoverProgressFragment f = new RecoverProgressFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        f.setArguments(args);
        
        return f;
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        session.getUserDirectory().recoverPassword(getArguments().getString("email"), 
                new Consumer<Integer>() {
                    @Override
                    public void accept(Integer obj) {
                        remove();
                        showSimpleAlertDialog(R.string.recover_instructions_title, R.string.recover_instructions_message);
                        
                        // The cast requires the host to be MainActivity. When its panel is still
                        // open, a back press closes the recovery form after the instructions are
                        // shown.
                        MainActivity act = (MainActivity)getActivity();
                        if (act != null && act.isPanelOpen())
                            act.onBackPressed();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable obj) {
                        remove();
                        showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
                    }
                });
    }

}
