/*
 * Progress screen that asks the meeting to remove the attendee named by the attid argument once
 * the session connects. Both callbacks first remove the progress fragment; success then notifies a
 * hosting MainActivity, and failure shows an error alert. If attid is empty or no meeting is
 * active, nothing is sent and the progress stays shown.
 */
package mm.android.fragments.meetings;

import android.app.Activity;
import android.os.Bundle;

import mc.android.Consumer;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class RemoveAttendeeProgressFragment extends ProgressFragment {
	
	public static final RemoveAttendeeProgressFragment newInstance(Bundle args) {
		RemoveAttendeeProgressFragment f = new RemoveAttendeeProgressFragment();
		f.setArguments(args);
		
		return f;
	}

	@Override
	protected void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);

		String attid = getArguments().getString("attid");
		
		if (!Util.isEmpty(attid) && session.isMeetingActive()) {
			session.getMeetingSession().removeAttendee(attid, new Consumer<Integer>() {
				@Override
				public void accept(Integer status) {
					remove();

					// The fragment may already be detached when the callback arrives, in which
					// case getActivity returns null and the notice is skipped.
					Activity act = getActivity();
					
					if (act != null && act instanceof MainActivity) {
						((MainActivity)act).attendeeRemoved();
					}
				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable ex) {
					remove();
					showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
				}
			});
		}
	}
}
