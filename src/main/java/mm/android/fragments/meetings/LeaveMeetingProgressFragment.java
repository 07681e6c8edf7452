/*
 * Disconnects from the current meeting and waits for the session to report that it ended or
 * failed. Both outcomes run the same completion. It removes the progress fragment, detaches the
 * listener and clears the meeting session. Then, on the UI thread, it calls meetingEnded with true
 * when the user was not the presenter.
 */
package mm.android.fragments.meetings;

import android.os.Bundle;
import android.util.Log;

import mc.android.meetings.MeetingSession;
import mc.android.meetings.MeetingSessionListener;
import mc.android.services.SessionService;

import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class LeaveMeetingProgressFragment extends ProgressFragment {
	private static final String TAG = LeaveMeetingProgressFragment.class.getSimpleName();
	
	public static LeaveMeetingProgressFragment newInstance()
	{
		LeaveMeetingProgressFragment f = new LeaveMeetingProgressFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected void onSessionConnected(SessionService session)
	{
		super.onSessionConnected(session);
		
		final MainActivity act = (MainActivity) getActivity();
		if (act != null) {
			final MeetingSession meetingSession = session.getMeetingSession();
			// The completion captures meetingSession, so isPresenter is read from it even after it
			// has been cleared from the SessionService.
			final Runnable completion = new Runnable() {
				@Override
				public void run()
				{
					remove();
					meetingSession.setListener(null);
					getSession().setMeetingSession(null);
					act.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							act.meetingEnded(!meetingSession.isPresenter());
						}});
				}};
			// The listener is set before disconnect() is called, so the end or error callback is
			// reported to it.
			meetingSession.setListener(new MeetingSessionListener() {
				@Override
				public void onMeetingEnded()
				{
					completion.run();
				}
				
				@Override
				public void onMeetingError(Throwable ex)
				{
					Log.e(TAG, "Failed to disconnect from a meeting", ex);
					completion.run();
				}
			});
			meetingSession.disconnect();
		}
	}

}
