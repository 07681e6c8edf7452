package mm.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog fragment that shows a simple alert dialog.
 */
public class AlertDialogFragment extends DialogFragment
{
	/**
	 * Statically creates a new instance of the {AlertDialogFragment} class.
	 * 
	 * @param iconid
	 *            The resource id of the icon that will be shown.
	 * @param titleid
	 *            The resource id of the title that will be shown.
	 * @param messageid
	 *            The resource id of the message that will be shown.
	 */
	public static AlertDialogFragment newInstance(int iconid, int titleid, int messageid)
	{
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("iconid", iconid);
		args.putInt("titleid", titleid);
		args.putInt("messageid", messageid);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Statically creates a new instance of the {AlertDialogFragment} class.
	 * 
	 * @param iconid
	 *            The resource id of the icon that will be shown.
	 * @param title
	 *            The string of the title that will be shown.
	 * @param message
	 *            The string of the message that will be shown.
	 */
	public static AlertDialogFragment newInstance(int iconid, String title, String message)
	{
		AlertDialogFragment frag = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("iconid", iconid);
		args.putString("title", title);
		args.putString("message", message);
		frag.setArguments(args);

		return frag;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The string arguments take priority; the resource ids are used only when a string was not
		// supplied. A missing id reads as 0, which getString rejects.
		String title = getArguments().getString("title");
		if (title == null)
			title = getResources().getString(getArguments().getInt("titleid"));

		String message = getArguments().getString("message");
		if (message == null)
			message = getResources().getString(getArguments().getInt("messageid"));

		// A null click listener on the OK button simply dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(getArguments().getInt("iconid")).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null);

		return builder.create();
	}
}
