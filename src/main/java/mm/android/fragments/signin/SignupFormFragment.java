/*
 * Shows the sign-up form, checks the name, email and password, and hands valid details to a
 * SignupProgressFragment. The sign-up button and Enter or Done in the password field both call
 * submit, and the back button goes to MainActivity's back handling. Each failed check shows its
 * own alert and stops, so the checks run in field order: name, email, password.
 */
package mm.android.fragments.signin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import mc.android.util.Util;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

public class SignupFormFragment extends BaseFragment {
    private View fragView;
    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    
    public static SignupFormFragment newInstance() {
        SignupFormFragment f = new SignupFormFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_signup_form, container, false);
        
        Button signupButton = (Button)fragView.findViewById(R.id.button_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
        }});
        
        ImageButton button = (ImageButton)fragView.findViewById(R.id.panel_back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = getActivity();
                if (act != null && act instanceof MainActivity)
                    ((MainActivity)act).onBackPressed();
            }
        });
        
        nameField = (EditText)fragView.findViewById(R.id.field_name);
        emailField = (EditText)fragView.findViewById(R.id.field_email);
        passwordField = (EditText)fragView.findViewById(R.id.field_password);
        passwordField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                    (actionId == EditorInfo.IME_ACTION_DONE)) {
                    submit();
                }

                return false;
            }
        });
        
        return fragView;
    }
    
    /**
     * Splits the full name at its last space. For "Ada King Lovelace", idx is 8, firstName becomes
     * "Ada King" and lastName becomes "Lovelace".
     */
    private void submit() {
        String name = nameField.getText().toString().trim();
        String[] names = name.split(" ");
        // A name needs at least two space-separated parts, so a single word such as "Ada" is
        // rejected. Because the name is trimmed and has two parts, it contains an inner space, so
        // the lastIndexOf below is at least 1.
        if (Util.isEmpty(name) || names.length < 2) {
            showSimpleAlertDialog(R.string.fullname_required_title, R.string.fullname_required_message);
            
            return;
        }
        
        int idx = name.lastIndexOf(" ");
        String firstName = name.substring(0, idx);
        String lastName = names[names.length - 1];
        
        String email = emailField.getText().toString().trim();
        // Only the email validity check is applied here; there is no separate empty check as in
        // the name step.
        if (!Util.isValidEmailAddress(email)) {
            showSimpleAlertDialog(R.string.email_invalid_title, R.string.email_invalid_message);
            
            return;
        }
        
        String password = passwordField.getText().toString().trim();
        if (!Util.isValidPassword(password)) {
            showSimpleAlertDialog(R.string.password_invalid_title, R.string.password_invalid_message);
            
            return;
        }
        
        // These keys must match the ones SignupProgressFragment reads when it builds the
        // registration info.
        Bundle args = new Bundle();
        args.putString("firstName", firstName);
        args.putString("lastName", lastName);
        args.putString("email", email);
        args.putString("password", password);
        
        SignupProgressFragment f = SignupProgressFragment.newInstance(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(f, "SignupProgressFragment").commit();

        // The keyboard is hidden after the transaction is committed, so it does not stay over the
        // progress display.
        hideKeyboard();
    }
}
