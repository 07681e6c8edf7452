/*
 * Pairs a resource id with a display state for one toolbar button. The one-argument constructor
 * starts a button DISABLED, and setEnabled only ever picks ENABLED or DISABLED, so it overwrites
 * an ACTIVE or HIDDEN state.
 */
package mm.android.model;

import java.io.Serializable;

public class ToolbarButton implements Serializable {
	
	// instance data private
	private int resourceId;
	private ToolbarButtonState state;
	
	// property setters/getters
	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public ToolbarButtonState getState() {
		return state;
	}

	public void setState(ToolbarButtonState state) {
		this.state = state;
	}
	
	// other public methods
	public ToolbarButton(int resourceId, ToolbarButtonState state) {
		setResourceId(resourceId);
		setState(state);
	}

	public ToolbarButton(int resourceId) {
		setResourceId(resourceId);
		// The default state when no state is given.
		setState(ToolbarButtonState.DISABLED);
	}
	
	public void setEnabled(boolean enabled) {
		this.state = enabled ? ToolbarButtonState.ENABLED : ToolbarButtonState.DISABLED;
	}
}
