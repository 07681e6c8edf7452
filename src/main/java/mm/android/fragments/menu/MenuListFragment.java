/*
 * Lists the app menu, built once the session connects, and passes a tapped item to a hosting
 * MainActivity. The entries depend on the meeting state. Outside a meeting, or for a presenter, it
 * offers import image and create sketchbook, plus share as PDF when both assetid and pageid are
 * set. Outside a meeting, or for the organizer, it offers send invitation. Contact support is
 * always last. MenuAdapter labels each row by looking up the item's id as a string resource.
 */
package mm.android.fragments.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ItemListFragment;

public class MenuListFragment extends ItemListFragment {
	
	private View fragView;
	
	public static MenuListFragment newInstance(Bundle args) {
		MenuListFragment f = new MenuListFragment();
		// A null bundle is replaced by an empty one, so the getArguments().getString calls in
		// onSessionConnected never see null arguments.
		if (args == null) {
			f.setArguments(new Bundle());
		}
		else {
			f.setArguments(args);
		}
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.fragment_menu_list, container, false);
		return fragView;
	}

	@Override
	protected void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);
		
		// create list of menu items
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		
		String assetid = getArguments().getString("assetid");
		
		// For example, in an active meeting an attendee who can neither present nor organize sees
		// only contact support.
		if (!getSession().isMeetingActive() || getSession().getMeetingSession().canPresent()) {
			if (!Util.isEmpty(assetid) && !Util.isEmpty(getArguments().getString("pageid"))) {
				items.add(new MenuItem(R.string.share_as_pdf));			
			}
			
			items.add(new MenuItem(R.string.menu_import_image));
			items.add(new MenuItem(R.string.menu_create_sketchbook));
		}
		
		if (!getSession().isMeetingActive() || getSession().getMeetingSession().isOrganizer()) {
			items.add(new MenuItem(R.string.menu_send_invitation));
		}

		items.add(new MenuItem(R.string.menu_contact_support));
		
		// create menu adapter
		MenuAdapter adapter = new MenuAdapter(getActivity(), items);				
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MenuItem item = (MenuItem)getListAdapter().getItem(position);
		
		Activity act = getActivity();
		
		if (act != null && act instanceof MainActivity) {
			((MainActivity)act).menuClicked(item);
		}
	}
	
	public class MenuAdapter extends ArrayAdapter<MenuItem> {
	
		public MenuAdapter(Context context, ArrayList<MenuItem> items) {
			super(context, 0, items);
		}
	 
		@Override
		public View getView(int position, View conView, ViewGroup parent) {
			MenuItem item = getItem(position);    
			
			// Rows are recycled: a view handed back by the list is reused and only its label text
			// is set again.
			if (conView == null) {
				conView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_simple, parent, false);
			}
			 
			TextView textView = (TextView)conView.findViewById(R.id.item_label);
			textView.setText(getString(item.id));

			return conView;
		}
	}
}
