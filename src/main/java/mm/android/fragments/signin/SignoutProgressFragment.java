/*
 * Signs the current session out once the session service is available. It then removes itself and
 * either tells a MainActivity host that the session changed or shows the generic error.
 */
package mm.android.fragments.signin;

import android.app.Activity;
import android.os.Bundle;

import mc.android.Consumer;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class SignoutProgressFragment extends ProgressFragment {

    public static SignoutProgressFragment newInstance() {
        SignoutProgressFragment f = new SignoutProgressFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        
        return f;
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        // The status passed to the success callback is not examined; every success is handled the
        // same way.
        getSession().signout(new Consumer<Integer>() {
            @Override
            public void accept(Integer status) {
                remove();

                Activity act = getActivity();
                if (act != null && act instanceof MainActivity)
                    ((MainActivity)act).sessionChanged();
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
