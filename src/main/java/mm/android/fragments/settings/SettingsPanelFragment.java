/*
 * Hosts the settings panel and swaps one child fragment into its content slot. It shows
 * SettingsInfoFragment when the session is authenticated, SigninPanelFragment otherwise, and
 * SettingsFormFragment after the info child reports an edit click. It listens to the MM_USER_PREFS
 * preferences from session connection until its view is destroyed. Each change rechecks
 * authentication and replaces the child again.
 */
package mm.android.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mc.android.Consumer;
import mc.android.Session;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.fragments.BaseFragment;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.fragments.signin.SigninPanelFragment;

public class SettingsPanelFragment extends FloatingPanelFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener, SettingsInfoFragment.Listener
{
	private View fragView;
	
	public static SettingsPanelFragment newInstance(){
		SettingsPanelFragment f = new SettingsPanelFragment();
		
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
	public void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);
		
		SharedPreferences settings = session.getSharedPreferences("MM_USER_PREFS", Context.MODE_PRIVATE);
		// Paired with the unregister call in onDestroyView, so this panel stops reacting to
		// changes once its view is gone.
		settings.registerOnSharedPreferenceChangeListener(this);
		
		displaySettings();
		
		// Validate the session
		session.validateSession(new Consumer<Session>() {
			// Both callbacks are empty, so this panel does not react to the validation result
			// directly.
			@Override
			public void accept(Session obj) {}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable obj) {
			}
		});
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Guarded because the session may be null here, in which case there is no preferences
		// object to unregister from.
		if(getSession() != null){
			SharedPreferences settings = getSession().getSharedPreferences("MM_USER_PREFS", Context.MODE_PRIVATE);
			settings.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Activity act = getActivity();
		if(act != null){
			// Redrawing is posted to the UI thread; when the fragment has no activity, the change
			// is ignored.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displaySettings();
				}
			});
		}
	}
	
	/**
	 * Replacing in the same slot under the same tag keeps exactly one child. Each call builds a
	 * new child even when its type does not change.
	 */
	private void displaySettings(){
		BaseFragment f;
		
		if(getSession().isAuthenticated()){
			f = SettingsInfoFragment.newInstance();
		} else {
			f = SigninPanelFragment.newInstance();
		}
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.panel_content, f, "panel_content");
		ft.commit();
	}
	@Override
	public void editClicked() {
		// Puts the edit form in the info child's slot. A later preference change runs
		// displaySettings, which replaces the form again.
		BaseFragment f = SettingsFormFragment.newInstance();
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.panel_content, f, "panel_content");
		ft.commit();
	}
}
