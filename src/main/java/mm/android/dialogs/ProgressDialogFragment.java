package mm.android.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog fragment that shows an indeterminate progress dialog.
 */
public class ProgressDialogFragment extends DialogFragment
{
	/**
	 * Statically creates a new instance of the {ProgressDialogFragment} class.
	 * 
	 * @param messageid
	 *            The resource id of the message that will be shown.
	 * @param cancelable
	 *            Indicates whether the dialog can be cancelled.
	 */
	public static ProgressDialogFragment newInstance(int messageid, boolean cancelable)
	{
		ProgressDialogFragment frag = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt("messageid", messageid);
		args.putBoolean("cancelable", cancelable);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// The message must be a valid string resource id, because the arguments hold no plain-text
		// fallback.
		String message = getResources().getString(getArguments().getInt("messageid"));
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(getArguments().getBoolean("cancelable"));
		// Touching outside never closes the dialog, even when it is cancelable; only BACK can
		// cancel it then.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
}
