package mm.android.fragments.files;

import android.app.Activity;
import android.os.Bundle;

import mc.android.Consumer;
import mc.android.cloud.CloudConnector;
import mc.android.cloud.CloudProvider;
import mc.android.cloud.CloudProviderType;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

/**
 * Used by the app to display a spinner when a provider creation 
 * is being completed.
 */
public class CreateProviderProgressFragment extends ProgressFragment {
	
	public static CreateProviderProgressFragment newInstance(Bundle args) {
		CreateProviderProgressFragment f = new CreateProviderProgressFragment();
		f.setArguments(args);
		return f;
	}
	

	/**
	 * The spinner remains until createProvider reports back. Either callback removes this fragment
	 * before anything else happens.
	 */
	@Override
	public void onSessionConnected(SessionService session) {
		
		// Look up the cloud provider connector matching the selected type
		CloudProviderType type = CloudProviderType.fromInt(
				getArguments().getInt("type"));
		// "type" holds the integer form of CloudProviderType; the connector that creates the
		// provider is looked up by it.
		CloudConnector c = session.getCloudProviderManager().
				getConnectorByType(type);
		
		// Create a cloud provider using the credential 
		c.createProvider(getArguments().getString("code"), new Consumer<CloudProvider>() {
			
			@Override
			public void accept(CloudProvider result) {
				// Show the cloud providers list again
				remove();
				Activity act = getActivity();
				if (act != null && act instanceof MainActivity) {
	            	MainActivity ma = (MainActivity)act;
	            	ma.showCloudProviders();
				}
			}
		}, new Consumer<Throwable>() {
			
			@Override
			public void accept(Throwable ex) {
				remove();
				showSimpleAlertDialog(R.string.operation_error_title, 
						R.string.operation_error_message);
			}
		});		
	}
}
