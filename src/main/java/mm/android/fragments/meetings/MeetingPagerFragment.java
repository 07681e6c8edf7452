package mm.android.fragments.meetings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mc.android.services.SessionService;

import mm.android.R;
import mm.android.fragments.pager.CanvasContainerFragment;
import mm.android.fragments.pager.CanvasView;

// pager fragment used during a meeting, which uses a MeetingPageFragment for displaying each page
public class MeetingPagerFragment extends CanvasContainerFragment {
	
	private static final String TAG = MeetingPagerFragment.class.getSimpleName();
	
	private View fragView;
	
	public static MeetingPagerFragment newInstance(Bundle args) {
		MeetingPagerFragment f = new MeetingPagerFragment();
		f.setArguments(args);
		
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.fragment_meeting_pager, container, false);
		
		return fragView;
	}

	/**
	 * The first page comes from this fragment's own arguments, so it is shown only once the
	 * session is connected; a page that the saved state brought back stays.
	 */
	@Override
	protected void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);

		// display initial page
		if (getPageFragment() == null) {
			displayPage(getArguments());
		}
	}
	
	/**
	 * Replaces whatever page is showing; the fixed tag "pager_content" is how getPageFragment
	 * finds the current page again. Commit allows state loss so a page change arriving after state
	 * is saved is not refused.
	 */
	public void displayPage(Bundle args) {
		// display page fragment
		MeetingPageFragment f = MeetingPageFragment.newInstance(args);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.pager_content, f, "pager_content");
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * With no page fragment attached yet, there is no canvas and this returns null.
	 */
	@Override
	protected CanvasView getCurrentCanvasView() {
		MeetingPageFragment f = getPageFragment();
		return (f != null ? f.getCanvasView() : null);
	}
	
	/**
	 * Returns 0 when no page fragment is attached.
	 */
	@Override
	protected int getCurrentPageNo() {
		MeetingPageFragment f = getPageFragment();
		return (f != null ? f.getPageNo() : 0);
	}
	
	@Override
	protected String getCurrentPageId() {
		MeetingPageFragment f = getPageFragment();
		return (f != null ? f.getPageId() : null);
	}
	
	/**
	 * Drawing needs a connected session and present rights in the meeting session.
	 */
	@Override
	protected boolean canDraw() {
		return (getSession() != null && getSession().getMeetingSession().canPresent());
	}
	
	/**
	 * Finds the page added by displayPage; it is null before the first page is shown.
	 */
	private MeetingPageFragment getPageFragment() {
		return (MeetingPageFragment)getChildFragmentManager().findFragmentByTag("pager_content");
	}
}
