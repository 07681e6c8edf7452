/*
 * Hosts the toolbar fragments of one screen layout and routes their button taps to the hosting
 * MainActivity. onCreateView picks the landscape or portrait toolbars layout from the
 * "orientation" argument. The phone and tablet subclasses wire the child toolbars to this listener
 * and the shared ToolbarModel, and they override the panel, update, removal and touch hooks. Here
 * those hooks do nothing or report that no panel is open and no touch was handled.
 */
package mm.android.fragments.toolbar;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.model.ToolbarModel;

public class ToolbarLayoutFragment extends BaseFragment implements ToolbarListener {

	private ToolbarModel toolbarModel;
	private View fragView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must be set before the view is created. Any value other than
		// ORIENTATION_LANDSCAPE, including a missing key read as 0, picks the portrait layout.
		Bundle args = this.getArguments();
		int orientation = args.getInt("orientation");
		fragView = inflater.inflate((orientation == Configuration.ORIENTATION_LANDSCAPE) ? 
							R.layout.fragment_toolbars_landscape : 
							R.layout.fragment_toolbars_portrait, container, false);
		return fragView;
    }
	
	/**
	 * Forwards the tapped button id only when the fragment is attached to a MainActivity;
	 * otherwise the tap is dropped.
	 */
	public void buttonClicked(int button) {
		Activity act = getActivity();
		if (act != null) {
			if (act instanceof MainActivity) {
				((MainActivity)act).toolbarButtonClicked(button);
			}
		}
	}
	
	public ToolbarModel getToolbarModel() {
		return toolbarModel;
	}

	public void setToolbarModel(ToolbarModel toolbarModel) {
		this.toolbarModel = toolbarModel;
	}
	
	public void removeFragments() {
		
	}
	
	public void update() {
		
	}
	
	/**
	 * Searches the child manager first, so toolbars declared inside this fragment's layout are
	 * found; if none is found there, it falls back to the manager that holds this fragment.
	 */
	protected Fragment findFragmentById(int id) {
		Fragment frag = getChildFragmentManager().findFragmentById(id);
		if (null == frag) {
			frag = getFragmentManager().findFragmentById(id);
		}
		return frag;
	}
	
	protected Fragment findFragmentByTag(String tag) {
		Fragment frag = getChildFragmentManager().findFragmentByTag(tag);
		if (null == frag) {
			frag = getFragmentManager().findFragmentByTag(tag);
		}
		return frag;
	}
	
	public FloatingPanelFragment getPanelFragment() {
		// Every panel shown by the subclasses is added under this one tag, so this returns
		// whichever panel is currently shown.
		return (FloatingPanelFragment) findFragmentByTag("floating_panel_content");
	}
	
	public void showMainPanel(FloatingPanelFragment panelFragment) {
		// Override this.
	}

	public void showSecondaryPanel(FloatingPanelFragment panelFragment) {
		
	}
	
	public void closePanels(Runnable completion) {
		// Override this.
	}
	
	public boolean isPanelOpen() {
		return false;
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return false;
	}
	
	/**
	 * Edges count as inside. For example, a 50x30 view at screen position (100,200) spans x
	 * 100..150 and y 200..230, so a touch at raw (150,210) gives false and a touch at (151,210)
	 * gives true.
	 */
	public boolean touchedOutside(View view, MotionEvent event) {
		float evX = event.getRawX();
		float evY = event.getRawY();
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int viewHeight = view.getHeight();
		int viewWidth = view.getWidth();
		int l = location[0], t = location[1], r = l + viewWidth, b = t + viewHeight;
		return evX < l || evX > r || evY < t || evY > b;
	}
}
