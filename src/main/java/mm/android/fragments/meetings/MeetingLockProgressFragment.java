/*
 * Sets the meeting's locked flag from the "locked" argument and sends the updated meeting to the
 * session. On success it calls meetingUpdated on MainActivity; on failure it reverts the flag and
 * shows an error alert. Nothing happens when no meeting is active.
 */
package mm.android.fragments.meetings;

import android.app.Activity;
import android.os.Bundle;

import mc.android.Consumer;
import mc.android.meetings.Meeting;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class MeetingLockProgressFragment extends ProgressFragment {
	public static MeetingLockProgressFragment newInstance(Bundle args)
	{
		MeetingLockProgressFragment f = new MeetingLockProgressFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected void onSessionConnected(SessionService session)
	{
		super.onSessionConnected(session);
		if (session.isMeetingActive()) {
			final Meeting meeting = session.getMeetingSession().getMeeting();
			// The flag is set on the Meeting before the update is sent.
			meeting.locked = getArguments().getBoolean("locked");
			session.getMeetingSession().updateMeeting(meeting, new Consumer<Integer> () {
				@Override
				public void accept(Integer status)
				{
					remove();
					Activity act = getActivity();
					if (act != null && act instanceof MainActivity) {
						((MainActivity)act).meetingUpdated();
					}
				}}, new Consumer<Throwable> () {
					@Override
					public void accept(Throwable ex)
					{
						// The change is undone by setting the flag to the opposite of the
						// requested value.
						meeting.locked = !getArguments().getBoolean("locked");
						remove();
						showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
					}});
		}
	}
}
