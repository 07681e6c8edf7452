/*
 * Lists the cloud storage connectors from the session's provider manager and opens the sign-in
 * screen for the one the user taps, inside the enclosing files panel. The list stays empty until
 * onSessionConnected supplies the connectors. ConnectorAdapter draws each connector as an icon and
 * a name. The chosen connector's type and name go to CloudAuthFragment as arguments, and the
 * parent must be a FilesPanelFragment for that push to work.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mc.android.cloud.CloudConnector;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ItemListFragment;
import mm.android.fragments.cloud.CloudAuthFragment;

public class ProviderListFragment extends ItemListFragment {

    private View fragView;

    public static ProviderListFragment newInstance()
    {
        ProviderListFragment f = new ProviderListFragment();
        // An empty Bundle is still attached, so getArguments returns a Bundle rather than null for
        // any code that reads it later.
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_provider_list, container, false);

        ImageButton button = (ImageButton)fragView.findViewById(R.id.panel_back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Activity act = ProviderListFragment.this.getActivity();
                if (act != null && act instanceof MainActivity)
                    ((MainActivity)act).onBackPressed();
            }
        });

        return fragView;

    }

    @Override
    public void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        // The adapter wraps the list it is handed, and onListItemClick later reads the tapped
        // connector back from this same adapter by position.
        ConnectorAdapter adapter = new ConnectorAdapter(getActivity(), session.getCloudProviderManager().getConnectors());
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        CloudConnector c = (CloudConnector)getListAdapter().getItem(position);

        Bundle args = new Bundle();
        // The type enum is stored in its int form because a Bundle cannot hold the enum directly,
        // and "type" and "title" are the keys CloudAuthFragment receives.
        args.putInt("type", c.type.toInt());
        args.putString("title", c.name);

        CloudAuthFragment cauth = CloudAuthFragment.newInstance(args);
        // The cast throws ClassCastException if this list is hosted by any other parent, so it
        // must only be shown inside a FilesPanelFragment.
        FilesPanelFragment parent = (FilesPanelFragment)getParentFragment();
        parent.pushFragment(cauth);
    }

    public class ConnectorAdapter extends ArrayAdapter<CloudConnector> {

        public ConnectorAdapter(Context context, ArrayList<CloudConnector> connectors)
        {
            // The layout resource is 0 because getView inflates its own row layout instead of
            // using ArrayAdapter's default.
            super(context, 0, connectors);
        }

        @Override
        public View getView(int position, View conView, ViewGroup parent) {
            CloudConnector c = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (conView == null) {
                conView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_simple_with_icon, parent, false);
            }

            int iconId = FilesPanelFragment.getProviderIconId(c.type);
            ImageView imageView = (ImageView)conView.findViewById(R.id.item_icon);
            // getResources here resolves to the enclosing fragment, so drawing a row needs that
            // fragment to still be attached to its activity.
            imageView.setImageDrawable(getResources().getDrawable(iconId));

            // Lookup view for data population
            TextView textView = (TextView) conView.findViewById(R.id.item_label);
            // Populate the data into the template view using the data object
            textView.setText(c.name);

            // Return the completed view to render on screen
            return conView;
        }
    }
}
