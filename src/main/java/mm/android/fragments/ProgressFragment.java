package mm.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import mm.android.R;
import mm.android.activities.MainActivity;

/**
 * The ProgressFragment is used to show a progress dialog in the main activity.
 */
public class ProgressFragment extends BaseFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps it across configuration changes, so onDestroy and its
		// hideProgress run only when it is really removed.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Shows the progress dialog on every attach, including a reattach after rotation, because
		// the retained fragment survives.
		this.showProgress(R.string.please_wait);
	}

	public void onDestroy()
	{
		super.onDestroy();
		this.hideProgress();
	}

	/**
	 * Shows a progress dialog with the given message.
	 * 
	 * @param messageid
	 *            The id of the string to show inside the dialog.
	 */
	public void showProgress(int messageid)
	{
		Activity activity = this.getActivity();
		if (activity != null)
			((MainActivity) activity).showProgress(messageid);
	}

	/**
	 * Hides any progress dialog if it is currently shown.
	 */
	public void hideProgress()
	{
		Activity activity = this.getActivity();
		if (activity != null)
			((MainActivity) activity).hideProgress();
	}

	public void remove()
	{
		this.hideProgress();

		FragmentManager fm = this.getFragmentManager();
		// Hiding happens before removal, and onDestroy hides again; hideProgress must therefore
		// tolerate being called twice.
		fm.beginTransaction().remove(this).commit();
	}
}
