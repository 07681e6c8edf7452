/*
 * Supplies the landscape drawing toolbar's view by inflating its layout without attaching it, and
 * keeps it in fragView so the base class can find its buttons.
 */
package mm.android.fragments.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mm.android.R;

public class DrawingToolbarFragment_Landscape extends DrawingToolbarFragment {
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.fragment_drawing_toolbar_landscape, container, false);
		return fragView;
    }
}
