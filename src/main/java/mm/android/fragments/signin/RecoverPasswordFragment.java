/*
 * Shows a form that takes an email address and starts a password recovery request for it. Pressing
 * Enter or Done in the field and tapping the recover button both go through submit. Submit checks
 * the address and then adds a RecoverProgressFragment to the activity's fragment manager to run
 * the request. The back button hands control to MainActivity's back handling.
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

public class RecoverPasswordFragment extends BaseFragment {
    private View fragView;
    private EditText emailField;
    
    public static RecoverPasswordFragment newInstance() {
        RecoverPasswordFragment f = new RecoverPasswordFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_recover_password, container, false);
        
        emailField = (EditText)fragView.findViewById(R.id.field_email);
        // Returning false leaves the action unconsumed, so the keyboard's default handling of it
        // still runs after submit.
        emailField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                    (actionId == EditorInfo.IME_ACTION_DONE)) {
                    submit();
                }

                return false;
            }
        });
        
        Button recoverButton = (Button)fragView.findViewById(R.id.button_recover_password);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        
        ImageButton button = (ImageButton)fragView.findViewById(R.id.panel_back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a MainActivity host is told to go back; under any other activity the button
                // does nothing.
                Activity act = getActivity();
                if (act != null && act instanceof MainActivity)
                    ((MainActivity)act).onBackPressed();
            }
        });
        
        return fragView;
    }
    
    private void submit() {
        String email = emailField.getText().toString().trim();
        if (Util.isEmpty(email) || !Util.isValidEmailAddress(email)) {
            showSimpleAlertDialog(R.string.email_invalid_title, R.string.email_invalid_message);
            
            return;
        }
        
        // The progress fragment is added by tag to the activity's fragment manager rather than as
        // a child of this form, and it carries the email as its argument.
        RecoverProgressFragment f = RecoverProgressFragment.newInstance(email);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(f, "RecoverProgressFragment").commit();        
    }
}
