/*
 * Floating panel that, once the session connects, fades in a MenuListFragment built from this
 * panel's own arguments, so assetid and pageid pass straight through and decide which menu entries
 * appear.
 */
package mm.android.fragments.menu;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mc.android.services.SessionService;

import mm.android.R;
import mm.android.fragments.FloatingPanelFragment;

public class MenuPanelFragment extends FloatingPanelFragment {
	
	private View fragView;

	public static final MenuPanelFragment newInstance(Bundle args) {
		MenuPanelFragment f = new MenuPanelFragment();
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
		
		// Null arguments are acceptable here, since MenuListFragment substitutes an empty bundle.
		MenuListFragment f = MenuListFragment.newInstance(getArguments());
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// replace drops any list added on an earlier connection, leaving one menu in
		// panel_content.
		ft.replace(R.id.panel_content, f, "menu_content");
		ft.commit();
	}
}
