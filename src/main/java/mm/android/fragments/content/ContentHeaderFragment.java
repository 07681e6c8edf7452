/*
 * Header that shows a document's title and lets the user edit it in place. updateFields takes the
 * asset id and title from arguments. Tapping the title view swaps in the edit field, but only
 * while an asset id is set. Pressing Done or back commits through updateDocumentTitle, which keeps
 * the last accepted title in the title field for restoring or writes a new one to the assets
 * content provider on a background task.
 */
package mm.android.fragments.content;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import mc.android.providers.Contract;
import mc.android.util.Util;

import mm.android.R;
import mm.android.controls.ExEditText;
import mm.android.fragments.BaseFragment;

public class ContentHeaderFragment extends BaseFragment {
    private View fragView;
    private TextView titleView;
    private ExEditText titleField;

    /**
     * Last accepted title, used to restore the display when the field is erased.
     */
    private String title;
    private String assetid;

    public static ContentHeaderFragment newInstance(Bundle args) {
        ContentHeaderFragment f = new ContentHeaderFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_content_header, container, false);

        titleField = (ExEditText) fragView.findViewById(R.id.document_title_field);
        titleView = (TextView) fragView.findViewById(R.id.document_title_view);
        updateFields(getArguments());

        titleField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done commits only while an asset is loaded.
                if (isTitleEditable() && actionId == EditorInfo.IME_ACTION_DONE) {
                    updateDocumentTitle();
                    handled = true;
                }

                return handled;
            }
        });

        titleField.setOnBackListener(new ExEditText.OnBackListener() {
            @Override
            public void onBack() {
                // Back commits whenever it fires, without the isTitleEditable check used for Done.
                updateDocumentTitle();
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isTitleEditable()) {
                    titleView.setVisibility(View.GONE);
                    titleField.setVisibility(View.VISIBLE);
                    titleField.requestFocus();
                    // Puts the cursor at the end of the current title.
                    titleField.setSelection(titleField.getText().length());

                    // The keyboard is requested through the session's system service.
                    InputMethodManager imm = (InputMethodManager) getSession().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(titleField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        return fragView;
    }

    public void updateDocumentTitle() {
        String title = titleField.getText().toString();
        // An empty entry changes nothing stored and no update is sent.
        if (Util.isEmpty(title)) {
            // Restore the old title if the user erased it
            titleView.setText(this.title);
            titleField.setText(this.title);
        } else {
            this.title = title;
            titleView.setText(title);
            titleField.setText(title);

            // The write runs on an AsyncTask so the content-resolver update stays off the UI
            // thread. It changes only the title column of rows whose assetid matches, using the
            // local title captured here, and its true result is not read.
            AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... objects) {
                    ContentValues values = new ContentValues();
                    values.put("title", title);
                    getSession().getContentResolver().update(Contract.Assets.CONTENT_URI, values, "assetid = ?", new String[] { assetid });
                    return true;
                }
            };
            task.execute();
        }

        // Both branches end by hiding the keyboard and switching back to the read-only title view.
        hideKeyboard();
        titleView.setVisibility(View.VISIBLE);
        titleField.setVisibility(View.GONE);
        titleView.requestFocus();
    }

    public void updateFields(Bundle args) {
        if (args != null) {
            this.assetid = args.getString("assetid");
            this.title = args.getString("title");
        } else {
            this.assetid = null;
            this.title = "";
        }

        titleField.setText(title);
        titleView.setText(title);
    }

    // Used internally to disable editing on the title if no asset is loaded
    private boolean isTitleEditable() {
        return !Util.isEmpty(assetid);
    }
}
