/*
 * Progress screen that changes an attendee's sharing permission and audio/video state, taken from
 * the canShare and avState arguments, once the session connects. It looks up the attendee by attid
 * and sends a new Attendee carrying only id, display name and the new values. On success it copies
 * the returned canShare and avState onto the session's attendee, then notifies a hosting
 * MainActivity. On failure it shows an error alert. An empty attid, no active meeting or an
 * unknown attendee sends nothing and leaves the progress shown.
 */
package mm.android.fragments.meetings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import mc.android.Consumer;
import mc.android.meetings.AVState;
import mc.android.meetings.Attendee;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class UpdateAttendeeProgressFragment extends ProgressFragment {
	
	private static final String TAG = UpdateAttendeeProgressFragment.class.getSimpleName();
	
	public static final UpdateAttendeeProgressFragment newInstance(Bundle args) {
		UpdateAttendeeProgressFragment f = new UpdateAttendeeProgressFragment();
		f.setArguments(args);
		
		return f;
	}

	@Override
	protected void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);

		final String attid = getArguments().getString("attid");
		
		if (!Util.isEmpty(attid) && session.isMeetingActive()) {
			final Attendee att = session.getMeetingSession().getAttendeeById(attid);
			
			if (att == null) {
				Log.e(TAG, "attendee not found");
			}
			else {
				// create attendee to update
				Attendee a = new Attendee();
				a.id = att.id;
				a.displayName = att.displayName;
				a.canShare = getArguments().getBoolean("canShare");
				a.avState = AVState.fromString(getArguments().getString("avState"));

				// update attendee
				session.getMeetingSession().updateAttendee(a, new Consumer<Attendee>() {
					@Override
					public void accept(Attendee res) {
						remove();
						
						// update attendee object with result
						att.canShare = res.canShare;
						att.avState = res.avState;
						
						Activity act = getActivity();
						
						if (act != null && act instanceof MainActivity) {
							((MainActivity)act).attendeeUpdated(attid);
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
}
