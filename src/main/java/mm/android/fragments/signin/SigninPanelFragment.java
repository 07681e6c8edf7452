/*
 * Hosts the floating sign-in panel. It puts SigninFormFragment into its content area and receives
 * the result of the cloud OAuth flow as a CloudAuthFragment listener. A successful OAuth code is
 * passed, with its provider type, to a CloudSigninProgressFragment that completes the sign-in.
 */
package mm.android.fragments.signin;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mc.android.cloud.CloudProviderType;

import mm.android.R;
import mm.android.fragments.BaseFragment;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.fragments.cloud.CloudAuthFragment;

public class SigninPanelFragment extends FloatingPanelFragment implements CloudAuthFragment.Listener {
    private View fragView;
    
    public static SigninPanelFragment newInstance() {
        SigninPanelFragment f = new SigninPanelFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_floating_panel, container, false);
        
        // Each new view replaces the panel_content child, so SigninFormFragment is the first
        // screen whenever the view is created. The child forms cast getParentFragment to this
        // class to push further screens.
        BaseFragment f = SigninFormFragment.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.panel_content,  f, "panel_content");
        ft.commit();
        
        return fragView;
    }
    
    @Override
    public void onOAuthError(CloudProviderType type, String message) {
        // The type and message are not shown to the user; every OAuth error gives the same generic
        // alert.
        showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
    }

    @Override
    public void onOAuthSuccess(CloudProviderType type, String code) {
        Bundle args = new Bundle();
        // The keys "type" and "code" must match the ones CloudSigninProgressFragment reads from
        // its arguments.
        args.putInt("type", type.toInt());
        args.putString("code", code);

        CloudSigninProgressFragment f = CloudSigninProgressFragment.newInstance(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(f, "CloudSigninProgressFragment").commit();
    }
}
