/*
 * Tablet arrangement of the toolbars: two toolbars share one ToolbarModel, bottom and top in
 * portrait or left and right otherwise, with an animated panel container on each side. Main panel
 * requests fill the left container and secondary ones fill the right. Both use the same fragment
 * tag, and a panel opens only while neither side is visible. Closing animates a side away, removes
 * the tagged panel fragment and then runs the caller's completion. The left side also hides the
 * soft keyboard. A down-touch outside an open panel closes that side.
 */
package mm.android.fragments.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import mm.android.R;
import mm.android.fragments.AnimatingRelativeLayout;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.model.ToolbarModel;

public class ToolbarTabletLayoutFragment extends ToolbarLayoutFragment {

	private ToolbarFragment leftBottomToolbar;
	private ToolbarFragment rightTopToolbar;
	private AnimatingRelativeLayout rightPanelContainer;
	private AnimatingRelativeLayout leftPanelContainer;
	
	/**
	 * The orientation goes into the arguments, which are read back when the view is created; the
	 * model is set directly on the new instance.
	 */
	public static ToolbarTabletLayoutFragment newInstance(int orientation, ToolbarModel toolbarModel) {
		ToolbarTabletLayoutFragment f = new ToolbarTabletLayoutFragment();
		f.setToolbarModel(toolbarModel);
		
	    // Supply orientation input as an argument.
	    Bundle args = new Bundle();
	    args.putInt("orientation", orientation);
	    f.setArguments(args);

	    return f;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Bundle args = this.getArguments();
		int orientation = args.getInt("orientation");
		// Only ORIENTATION_PORTRAIT selects the bottom and top toolbars. Any other value,
		// landscape included, selects left and right. Each cast requires the fragment with that id
		// to be of the named class.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			leftBottomToolbar = (BottomToolbarFragment)findFragmentById(R.id.bottom_toolbar);
			rightTopToolbar = (TopToolbarFragment)findFragmentById(R.id.top_toolbar);
		}
		else {
			leftBottomToolbar = (LeftToolbarFragment)findFragmentById(R.id.left_toolbar);
			rightTopToolbar = (RightToolbarFragment)findFragmentById(R.id.right_toolbar);
		}
		
		// The left container always slides from the left and the right container from the right,
		// whatever the orientation.
		leftPanelContainer = (AnimatingRelativeLayout)getView().findViewById(R.id.left_panel_container);
		leftPanelContainer.initAnimations(R.anim.open_left_panel_animation, R.anim.close_left_panel_animation);
		rightPanelContainer = (AnimatingRelativeLayout)getView().findViewById(R.id.right_panel_container);
		rightPanelContainer.initAnimations(R.anim.open_right_panel_animation, R.anim.close_right_panel_animation);
		
		// setToolbarModel walks each toolbar's fragView to attach click listeners and apply button
		// states, so both toolbar views must already exist when this runs.
		leftBottomToolbar.setToolbarListener(this);
		leftBottomToolbar.setToolbarModel(getToolbarModel());
		rightTopToolbar.setToolbarListener(this);
		rightTopToolbar.setToolbarModel(getToolbarModel());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The left side is checked first, so at most one panel closes per touch. A touch
			// inside a visible panel, or with no panel visible, is not handled.
			if (leftPanelContainer.isVisible() && touchedOutside(leftPanelContainer, ev)) {
				closeLeftPanel(null);
				handled = true;
			}
			else if (rightPanelContainer.isVisible() && touchedOutside(rightPanelContainer, ev)) {
				closeRightPanel(null);
				handled = true;
			}
		}
		return handled;
	}
	
	/**
	 * Does nothing, and never runs the completion, when the left container is missing or already
	 * hidden. closePanels checks visibility before calling this.
	 */
	public void closeLeftPanel(final Runnable completion) {
		if (leftPanelContainer != null && leftPanelContainer.isVisible()) {
			leftPanelContainer.hide(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
	
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// Hide the onscreen keyboard.
					InputMethodManager imm = (InputMethodManager)getSession().getSystemService(Context.INPUT_METHOD_SERVICE);
				    // Uses the container's window token, so any keyboard left open by fields in
				    // the panel is dismissed before the fragment goes away.
				    imm.hideSoftInputFromWindow(leftPanelContainer.getWindowToken(), 0);
				    
					// Remove the panel fragment.
					Fragment panel = leftBottomToolbar.getFragmentManager().findFragmentByTag("floating_panel_content");
					FragmentTransaction ft = leftBottomToolbar.getFragmentManager().beginTransaction();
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
	}
	
	/**
	 * Same no-op rule as closeLeftPanel. There is no keyboard step, and the removal goes through
	 * the left or bottom toolbar's manager, which is also the manager showRightPanel adds through.
	 */
	public void closeRightPanel(final Runnable completion) {
		if (rightPanelContainer != null && rightPanelContainer.isVisible()) {
			rightPanelContainer.hide(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
	
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// Remove the panel fragment.
					Fragment panel = leftBottomToolbar.getFragmentManager().findFragmentByTag("floating_panel_content");
					// Finds the panel by the shared tag, which always names the single panel that
					// is open.
					FragmentTransaction ft = leftBottomToolbar.getFragmentManager().beginTransaction();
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
	}
	
	/**
	 * Blocked while either side is open, so the left and right panels are never shown together.
	 */
	private void showLeftPanel(FloatingPanelFragment panelFragment) {
		if (!isPanelOpen()) {
			FragmentTransaction ft = leftBottomToolbar.getFragmentManager().beginTransaction();
			ft.replace(R.id.left_panel_content, panelFragment, "floating_panel_content");
			ft.commit();
			leftPanelContainer.show(true);
		}
	}
	
	private void showRightPanel(FloatingPanelFragment panelFragment) {
		// Adds through the left or bottom toolbar's manager, the same one the close methods use to
		// remove the tagged panel.
		if (!isPanelOpen()) {
			FragmentTransaction ft = leftBottomToolbar.getFragmentManager().beginTransaction();
			ft.replace(R.id.right_panel_content, panelFragment, "floating_panel_content");
			ft.commit();
			rightPanelContainer.show(true);
		}
	}
	
	/**
	 * Re-applies the model's button states to both toolbars, so call this after changing the
	 * model.
	 */
	@Override
	public void update() {
		leftBottomToolbar.update();
		rightTopToolbar.update();
	}
	
	/**
	 * Removes both toolbars in one transaction. Nothing happens when the first toolbar has no
	 * manager.
	 */
	@Override
	public void removeFragments() {
		FragmentManager fManager = leftBottomToolbar.getFragmentManager();
		if (fManager != null) {
			FragmentTransaction ft = fManager.beginTransaction();
			ft.remove(leftBottomToolbar);
			ft.remove(rightTopToolbar);
			ft.commit();
		}
	}
	
	// Override base method in ToolbarLayoutFragment.
	@Override
	public void showMainPanel(FloatingPanelFragment panelFragment) {
		// The main panel is the left pane.
		showLeftPanel(panelFragment);
	}
	
	// Override base method in ToolbarLayoutFragment.
	@Override
	public void showSecondaryPanel(FloatingPanelFragment panelFragment) {
		// The secondary panel is the right pane.
		showRightPanel(panelFragment);
	}
	
	@Override
	public boolean isPanelOpen() {
		// Gives true if either side is visible. Null checks make it give false before
		// onViewCreated has found the containers.
		return (leftPanelContainer != null && leftPanelContainer.isVisible()) || (rightPanelContainer != null && rightPanelContainer.isVisible());
	}
	
	/**
	 * Only one side can be open, because the show methods block a second panel. So this closes
	 * that side, or runs the completion at once when neither side is visible.
	 */
	@Override
	public void closePanels(Runnable completion) {
		// If the left pane is visible, close it.
		if (leftPanelContainer != null && leftPanelContainer.isVisible()) {
			closeLeftPanel(completion);
		}
		else if (rightPanelContainer != null && rightPanelContainer.isVisible()) {	// Else if the left pane is not visible, and the right pane is visible, close that.
			closeRightPanel(completion);
		}
		else {
			if (completion != null)
				completion.run();
		}
	}
}
