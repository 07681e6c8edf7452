package mm.android.fragments.toolbar;

/**
 * Implemented by the layout fragment to receive taps on enabled or active buttons.
 */
public interface ToolbarListener {

	// The listener is informed when the user taps a button on this toolbar.
	public void buttonClicked(int buttonId);
}
