/*
 * Shows a floating panel whose content area holds the widget list. On each view creation a new
 * WidgetListFragment is put into panel_content through the child fragment manager, replacing
 * whatever list was there.
 */
package mm.android.fragments.widgets;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mm.android.R;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.fragments.ItemListFragment;

public class WidgetsPanelFragment extends FloatingPanelFragment {

    /** The fragment's view */
    private View fragView;

    /**
     * Factory method to create a new instance of the fragment.
     */
    public static WidgetsPanelFragment newInstance() {
        WidgetsPanelFragment f = new WidgetsPanelFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.fragView = inflater.inflate(R.layout.fragment_floating_panel, container, false);

        ItemListFragment f = WidgetListFragment.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The layout must define panel_content; replace removes any list from an earlier view
        // before adding this one.
        ft.replace(R.id.panel_content, f, "panel_content");
        ft.commit();

        return this.fragView;
    }
}
