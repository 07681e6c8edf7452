/*
 * Supplies the left toolbar's view by inflating its layout without attaching it, and keeps it in
 * fragView so the base class can find its buttons.
 */
package mm.android.fragments.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mm.android.R;

public class LeftToolbarFragment extends ToolbarFragment {
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.fragment_left_toolbar, container, false);
		return fragView;
    }
}
