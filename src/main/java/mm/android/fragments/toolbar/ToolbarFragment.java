package mm.android.fragments.toolbar;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import mm.android.fragments.BaseFragment;
import mm.android.model.ToolbarButton;
import mm.android.model.ToolbarModel;

/**
 * A toolbar whose button views are matched to model entries by view id; subclasses only supply the
 * layout.
 */
public class ToolbarFragment extends BaseFragment implements OnClickListener {

	// The interface to report back to the ToolbarLayoutFragment that the user has tapped a button.
	private ToolbarListener toolbarListener;
	// The toolbar model.
	private ToolbarModel toolbarModel;
	// The raw view of this Fragment.
	protected View fragView;
	
	public ToolbarListener getToolbarListener() {
		return toolbarListener;
	}
	
	public void setToolbarListener(ToolbarListener toolbarListener) {
		this.toolbarListener = toolbarListener;
	}
	
	public ToolbarModel getToolbarModel() {
		return toolbarModel;
	}
	
	/**
	 * Must be called after onCreateView, since fragView is cast to ViewGroup and walked here; a
	 * null view fails.
	 */
	public void setToolbarModel(ToolbarModel toolbarModel) {
		this.toolbarModel = toolbarModel;
		// Listeners are attached only once, here, so buttons added to the model later get no click
		// listener.
		setOnClickListenerForButtonsInView((ViewGroup)fragView);
		update();
	}
	
	// This recursively traverses the view controls and sets an OnClickListener for 
	// each button with a matching id in the toolbar model.
	private void setOnClickListenerForButtonsInView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view instanceof ViewGroup) {
				setOnClickListenerForButtonsInView((ViewGroup)view);
			}
			else {
				// With a null model no listener is set, so a later non-null model is needed to
				// wire the buttons.
				ToolbarModel tModel = getToolbarModel();
				if (tModel != null) {
					ToolbarButton button = getToolbarModel().get(view.getId());
					if (button != null) {
						// Only leaf views whose id is in the model get this listener; other views
						// keep their own.
						view.setOnClickListener(this);
					}
				}
			}
		}
	}
	
	// Update the button states for all the buttons in the toolbar.
	public void update() {
		// Recursively traverse the view controls and update each button
		// with a matching id in the toolbar model.
		if (getToolbarModel() != null) {
			// fragView must be a ViewGroup; the cast fails if the root of the layout is a single
			// view.
			ViewGroup group = (ViewGroup)fragView;
			updateButtonsInView(group, getToolbarModel());
		}
	}
	
	// This recursively traverses the view controls and update buttons based on different states
	// defined in the toolbar model.
	private void updateButtonsInView(ViewGroup group, ToolbarModel tModel) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view instanceof ViewGroup) {
				updateButtonsInView((ViewGroup)view, tModel);
			}
			else {
				// Views with no model entry are left untouched, keeping whatever state the layout
				// gave them.
				ToolbarButton button = tModel.get(view.getId());
				if (button != null) {
					switch (button.getState()) {
						case HIDDEN:
							// HIDDEN only changes visibility, so enabled and activated stay as
							// they were before hiding.
							view.setVisibility(View.GONE);
							break;
						case DISABLED:
							view.setEnabled(false);
							view.setClickable(false);
							view.setActivated(false);
							view.setVisibility(View.VISIBLE);
							break;
						case ACTIVE:
							view.setEnabled(true);
							view.setActivated(true);
							view.setVisibility(View.VISIBLE);
							view.setClickable(true);
							break;
						// Unknown states fall through to ENABLED, so a new state shows the button
						// as clickable.
						case ENABLED:
						default:
							view.setActivated(false);
							view.setEnabled(true);
							view.setClickable(true);
							view.setVisibility(View.VISIBLE);
							break;
					}
				}
			}
		}
	}

	public void onClick(View v) {
		// Ask the toolbar model what the state of the button is and if it is not disabled, report the event to the container view controller.
		if (getToolbarListener() != null) {
			// The state is checked again on click because the view can still receive clicks
			// between updates.
			ToolbarButton button = getToolbarModel().get(v.getId());
			if (button != null) {
				switch (button.getState()) {
					case ACTIVE:
					case ENABLED:
						// The view id is passed on, so listeners must use the same ids as the
						// model.
						getToolbarListener().buttonClicked(v.getId());
						break;
					case DISABLED:
					case HIDDEN:
						break;
				}
			}
		}
	}
}
