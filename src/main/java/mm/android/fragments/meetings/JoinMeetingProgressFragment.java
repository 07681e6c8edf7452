/*
 * Joins the meeting for the room ID and user details in its arguments, then connects the resulting
 * session. The session is stored on the SessionService as soon as the join succeeds, together with
 * a temporary listener. On connect, the listener hands listening over to MainActivity and calls
 * meetingStarted. On a connection error, it clears the stored session and shows the join error
 * alert. Both listener callbacks run their work on the UI thread through runOnUiThread.
 */
package mm.android.fragments.meetings;

import android.os.Bundle;

import mc.android.Consumer;
import mc.android.meetings.JoinInfo;
import mc.android.meetings.MeetingSession;
import mc.android.meetings.MeetingSessionListener;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class JoinMeetingProgressFragment extends ProgressFragment {
	public static JoinMeetingProgressFragment newInstance(Bundle args)
	{
		JoinMeetingProgressFragment f = new JoinMeetingProgressFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected void onSessionConnected(SessionService session)
	{
		super.onSessionConnected(session);
		
		final MainActivity act = (MainActivity) getActivity();
		// With no activity attached, nothing is joined, no event is sent and the fragment stays in
		// place.
		if (act != null) {
			JoinInfo info = new JoinInfo();
			
			info.firstName = getArguments().getString("firstName");
			info.lastName = getArguments().getString("lastName");
			info.email = getArguments().getString("email");
			getSession().getMeetingManager().joinMeeting(getArguments().getString("roomid"), info, new Consumer<MeetingSession> () {
				@Override
				public void accept(final MeetingSession meetingSession)
				{
					// The session is stored before connect() is called; the error path sets it
					// back to null.
					getSession().setMeetingSession(meetingSession);
					
					meetingSession.setListener(new MeetingSessionListener() {
						@Override
						public void onConnected()
						{
							act.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									remove();
									// The activity takes the place of this temporary listener, so
									// later session events go to MainActivity.
									meetingSession.setListener(act);
									act.meetingStarted();
								}
							});
						}
						
						@Override
						public void onMeetingError(Throwable ex)
						{
							act.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									// The session that did not connect is no longer the meeting.
									getSession().setMeetingSession(null);
									remove();
									showSimpleAlertDialog(R.string.join_error_title, R.string.join_error_message);
								}
							});
						}
					});
					meetingSession.connect();
				}}, new Consumer<Throwable> () {
					@Override
					public void accept(Throwable ex)
					{
						remove();
						showSimpleAlertDialog(R.string.join_error_title, R.string.join_error_message);
					}});
			
			// The event is sent as soon as the join is requested, whether or not the join later
			// succeeds.
			sendEvent("Meetings", "Join");
		}
	}
}
