/*
 * Phone arrangement of the toolbars: a main toolbar and a drawing toolbar share one ToolbarModel,
 * and a single animated floating panel container hosts whatever panel is shown. Both the main and
 * secondary panel requests put their fragment into that one container, which slides from the left
 * in landscape and from the bottom in portrait. A panel is only shown while none is visible.
 * Closing animates the container away and then removes the panel fragment and runs the caller's
 * completion. A down-touch outside the open panel closes it and reports the touch as handled.
 */
package mm.android.fragments.toolbar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import mm.android.R;
import mm.android.fragments.AnimatingRelativeLayout;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.model.ToolbarModel;

public class ToolbarPhoneLayoutFragment extends ToolbarLayoutFragment {

	private DrawingToolbarFragment drawingToolbar;
	private MainToolbarFragment mainToolbar;
	private AnimatingRelativeLayout floatingPanelContainer;
	
	/**
	 * The orientation goes into the arguments, which onCreateView and onViewCreated read back; the
	 * model is set directly on the new instance.
	 */
	public static ToolbarPhoneLayoutFragment newInstance(int orientation, ToolbarModel toolbarModel) {
		ToolbarPhoneLayoutFragment f = new ToolbarPhoneLayoutFragment();
		f.setToolbarModel(toolbarModel);
	    // Supply orientation input as an argument.
		Bundle args = new Bundle();
	    args.putInt("orientation", orientation);
	    f.setArguments(args);
	    return f;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		Bundle args = this.getArguments();
		int orientation = args.getInt("orientation");
		
		// Both toolbars are found through the child-then-parent lookup. setToolbarModel walks each
		// toolbar's fragView to attach click listeners and apply button states, so each toolbar's
		// view must already be inflated by this point.
		mainToolbar = (MainToolbarFragment)findFragmentById(R.id.main_toolbar);
		mainToolbar.setToolbarListener(this);
		mainToolbar.setToolbarModel(getToolbarModel());
		drawingToolbar = (DrawingToolbarFragment)findFragmentById(R.id.drawing_toolbar);
		drawingToolbar.setToolbarListener(this);
		drawingToolbar.setToolbarModel(getToolbarModel());
		floatingPanelContainer = (AnimatingRelativeLayout)getView().findViewById(R.id.floating_panel_container);
		// Any value other than landscape uses the bottom-sliding animations, matching the portrait
		// layout picked in onCreateView.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			floatingPanelContainer.initAnimations(R.anim.open_left_panel_animation, R.anim.close_left_panel_animation);
		}
		else {
			floatingPanelContainer.initAnimations(R.anim.open_bottom_panel_animation, R.anim.close_bottom_panel_animation);
		}
	}
	
	/**
	 * Removes both toolbars in one transaction through the main toolbar's manager. Nothing happens
	 * when that toolbar is detached and has no manager.
	 */
	public void removeFragments() {
		FragmentManager fManager = mainToolbar.getFragmentManager();
		if (fManager != null) {
			FragmentTransaction ft = fManager.beginTransaction();
			ft.remove(drawingToolbar);
			ft.remove(mainToolbar);
			ft.commit();
		}
	}
	
	@Override
	public void update() {
		// Re-applies the model's button states to both toolbars, so call this after changing the
		// model.
		mainToolbar.update();
		drawingToolbar.update();
	}
	
	// Override base method in ToolbarLayoutFragment.
	@Override
	public void showMainPanel(FloatingPanelFragment panelFragment) {
		// The main panel is the 'floating_panel_content' pane placed on the left side in landscape and on the bottom in portrait.
		showFloatingPanel(panelFragment);
	}
	
	// Override base method in ToolbarLayoutFragment.
	@Override
	public void showSecondaryPanel(FloatingPanelFragment panelFragment) {
		// The secondary panel uses the same 'floating_panel_content' pane as the main panel.
		showFloatingPanel(panelFragment);
	}
	
	/**
	 * Does nothing while a panel is open, so a second request never replaces the visible panel.
	 * The caller must close it first, for example with closePanels and a completion that shows the
	 * new one.
	 */
	private void showFloatingPanel(FloatingPanelFragment panelFragment) {
		if (!isPanelOpen()) {
			FragmentTransaction ft = mainToolbar.getFragmentManager().beginTransaction();
			ft.replace(R.id.floating_panel_content, panelFragment, "floating_panel_content");
			ft.commit();
			floatingPanelContainer.show(true);
		}
	}
	
	/**
	 * Removal waits for the hide animation to end, so the panel's content stays on screen while it
	 * slides out; the completion runs only after the remove is committed.
	 */
	public void closeFloatingPanel(final Runnable completion) {
		floatingPanelContainer.hide(new Animation.AnimationListener() {
	
			@Override
			public void onAnimationStart(Animation animation) {
	
			}
	
			@Override
			public void onAnimationEnd(Animation animation) {
				// Remove the panel fragment.
				Fragment panel = mainToolbar.getFragmentManager().findFragmentByTag("floating_panel_content");
				FragmentTransaction ft = mainToolbar.getFragmentManager().beginTransaction();
				ft.remove(panel);
				ft.commit();
				
				if (completion != null)
					completion.run();
			}
	
			@Override
			public void onAnimationRepeat(Animation animation) {
	
			}
		});
	}
	
	@Override
	public boolean isPanelOpen() {
		// Gives false before onViewCreated has found the container, so showing is allowed and
		// closePanels just runs its completion.
		return (floatingPanelContainer != null && floatingPanelContainer.isVisible());
	}
	
	/**
	 * The completion runs exactly once either way: immediately when nothing is open, or at the end
	 * of the close animation.
	 */
	@Override
	public void closePanels(Runnable completion) {
		// If the pane is visible, close it.
		if (isPanelOpen()) {
			closeFloatingPanel(completion);
		}
		else {
			if (completion != null)
				completion.run();
		}
	}
	
	/**
	 * Reacts only to ACTION_DOWN. Returning true tells the caller that this touch closed the
	 * panel; taps inside the panel and all other actions give false.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (floatingPanelContainer.isVisible() && touchedOutside(floatingPanelContainer, ev)) {
				closeFloatingPanel(null);
				handled = true;
			}
		}
		return handled;
	}
}
