/*
 * Shows the sign-in form inside SigninPanelFragment and routes each of its buttons. Password
 * sign-in is validated here and handed to a SigninProgressFragment. The recover and sign-up
 * buttons push those forms onto the parent panel. The Google and Microsoft buttons push a
 * CloudAuthFragment with the provider type and a title. When the session service connects, the
 * email field is filled from the stored user info, and tapping sign in or pressing Done in the
 * password field both end in signin.
 */
package mm.android.fragments.signin;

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
import android.widget.TextView.OnEditorActionListener;

import mc.android.cloud.CloudProviderType;
import mc.android.services.SessionService;
import mc.android.users.User;
import mc.android.util.Util;

import mm.android.R;
import mm.android.fragments.BaseFragment;
import mm.android.fragments.cloud.CloudAuthFragment;

public class SigninFormFragment extends BaseFragment {
    private View fragView;
    private EditText emailField;
    private EditText passwordField;
    
    public static SigninFormFragment newInstance() {
        SigninFormFragment f = new SigninFormFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_signin_form, container, false);
        
        Button signinButton = (Button)fragView.findViewById(R.id.button_signin);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signinClicked();
            }});
        
        Button recoverButton = (Button)fragView.findViewById(R.id.button_recover);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParentFragment is cast to SigninPanelFragment, so this form must be a child
                // of that panel, as SigninPanelFragment.onCreateView sets up.
                SigninPanelFragment f =(SigninPanelFragment)getParentFragment();
                f.pushFragment(RecoverPasswordFragment.newInstance());
            }});
        
        Button signupButton = (Button)fragView.findViewById(R.id.button_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SigninPanelFragment f =(SigninPanelFragment)getParentFragment();
                f.pushFragment(SignupFormFragment.newInstance());
            }});
        
        Button googleButton = (Button)fragView.findViewById(R.id.button_google_signin);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CloudAuthFragment gets the provider type as an int under "type", plus a title
                // string. The type later comes back through the panel's onOAuthSuccess and
                // onOAuthError.
                Bundle args = new Bundle();
                args.putInt("type", CloudProviderType.GDRIVE.toInt());
                args.putString("title", getString(R.string.signin_with_google));
                CloudAuthFragment f = CloudAuthFragment.newInstance(args);
                SigninPanelFragment pf = (SigninPanelFragment)getParentFragment();
                pf.pushFragment(f);
            }});

        Button msButton = (Button)fragView.findViewById(R.id.button_microsoft_signin);
        msButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("type", CloudProviderType.ONEDRIVE.toInt());
                args.putString("title", getString(R.string.signin_with_microsoft));
                CloudAuthFragment f = CloudAuthFragment.newInstance(args);
                SigninPanelFragment pf = (SigninPanelFragment)getParentFragment();
                pf.pushFragment(f);
            }});

        emailField = (EditText)fragView.findViewById(R.id.field_username);

        passwordField = (EditText)fragView.findViewById(R.id.field_password);
        // Only the password field has an editor listener, so Enter in the email field does not
        // start a sign-in. Returning false keeps the keyboard's default handling of the action.
        passwordField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                        signin();
                } 
                
                return false;
            }
        });
        
        return fragView;
    }
    
    @Override
    public void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);

        // Prefills the email field with the stored user's email when one is set; an empty stored
        // email leaves the field unchanged.
        User uinfo = session.getUserInfo();
        if (!Util.isEmpty(uinfo.email))
            emailField.setText(uinfo.email);
    }

    /**
     * Validates the form and starts a sign-in. Each failed check shows its own alert and stops
     * before anything is sent.
     */
    public void signin() {
        // No sign-in starts while a meeting is active, and the user gets no alert in that case.
        if (getSession().isMeetingActive())
            return;
        
        String email = emailField.getText().toString().trim();
        // The field accepts either a valid email address or a valid room ID, so a value is
        // rejected only when it fails both checks.
        if (Util.isEmpty(email) || (!Util.isValidEmailAddress(email) && !Util.isValidRoomID(email))) {
            showSimpleAlertDialog(R.string.email_or_username_invalid_title, R.string.email_or_username_invalid_message);
            
            return;
        }
        
        // The password is trimmed as well, so one made only of spaces counts as empty.
        String password = passwordField.getText().toString().trim();
        if (Util.isEmpty(password)) {
            showSimpleAlertDialog(R.string.password_required_title, R.string.password_required_message);
            
            return;
        }
        
        // The credentials go to the progress fragment as arguments. It is added by tag to the
        // activity's fragment manager, not as a child of this form.
        SigninProgressFragment f = SigninProgressFragment.newInstance(email, password);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(f, "SigninProgressFragment").commit();
    }
    
    // Goes through the password field's editor action so both paths share one handler
    private void signinClicked() {
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
