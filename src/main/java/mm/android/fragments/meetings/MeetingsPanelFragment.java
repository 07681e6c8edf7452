/*
 * Floating panel that, once the session connects, fills panel_content with a meeting form chosen
 * by authentication: the full meeting form for an authenticated session, the join form otherwise.
 */
package mm.android.fragments.meetings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mc.android.services.SessionService;

import mm.android.R;
import mm.android.fragments.FloatingPanelFragment;

public class MeetingsPanelFragment extends FloatingPanelFragment {
	
	private View fragView;

	public static MeetingsPanelFragment newInstance() {
		
		MeetingsPanelFragment f = new MeetingsPanelFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.fragment_floating_panel, container, false);
		return fragView;
	}

	@Override
	protected void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);
		
		// choose correct fragment
		MeetingFormFragment fragment = session.isAuthenticated() ? 
			FullMeetingFormFragment.newInstance(new Bundle()) : 
			JoinMeetingFormFragment.newInstance(new Bundle());
		
		// replace removes any form already in panel_content, so a repeated connection still leaves
		// a single form.
		getChildFragmentManager().beginTransaction()
							  	 .replace(R.id.panel_content, fragment, "meetings_content")
							  	 .commit();
	}
}
