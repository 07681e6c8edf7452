/*
 * Base for meeting forms; it routes hideKeyboard to MainActivity and does nothing under any other
 * activity.
 */
package mm.android.fragments.meetings;

import android.app.Activity;

import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

public class MeetingFormFragment extends BaseFragment {
	@Override
	public void hideKeyboard()
	{
		Activity act = getActivity();
		if (act != null && act instanceof MainActivity) {
			((MainActivity)act).hideKeyboard();
		}
	}
}
