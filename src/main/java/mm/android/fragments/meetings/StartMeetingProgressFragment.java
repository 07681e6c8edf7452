package mm.android.fragments.meetings;

import android.os.Bundle;

import mc.android.Consumer;
import mc.android.meetings.MeetingInfo;
import mc.android.meetings.MeetingSession;
import mc.android.meetings.MeetingSessionListener;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

// progress fragment used for starting a meeting
public class StartMeetingProgressFragment extends ProgressFragment {
	public static StartMeetingProgressFragment newInstance(Bundle args) {
		StartMeetingProgressFragment f = new StartMeetingProgressFragment();
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	protected void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);
		
		// Nothing happens, not even the event, unless an activity is attached.
		final MainActivity act = (MainActivity)getActivity();
		
		if (act != null) {
			// set up meeting info
			MeetingInfo info = new MeetingInfo();
			info.audioEnabled = getArguments().getBoolean("audio", false);
			
			// create meeting session
			session.getMeetingManager().startMeeting(info, new Consumer<MeetingSession>() {
				// The session is stored before connect() so that it is already reachable while
				// connecting.
				@Override
				public void accept(final MeetingSession meetingSession) {
					// save meeting session on shared session
					getSession().setMeetingSession(meetingSession);
					
					// set up meeting listener
					meetingSession.setListener(new MeetingSessionListener() {
						@Override
						public void onConnected() {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// remove progress fragment
									remove();
								
									// transfer listener to activity
									meetingSession.setListener(act);
								
									// notify activity
									act.meetingStarted();
								}
							});
						}

						@Override
						public void onMeetingError(Throwable ex) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// the session that did not connect is no longer the meeting
									getSession().setMeetingSession(null);
									
									// remove progress fragment
									remove();
								
									// show error dialog
									showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
								}
							});
						}
					});
					
					// connect to meeting
					meetingSession.connect();
				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable ex) {
					// remove progress fragment
					remove();
					
					// show error dialog
					showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
				}
			});
			
			// send event
			sendEvent("Meetings", "Start");
		}
	}
}
