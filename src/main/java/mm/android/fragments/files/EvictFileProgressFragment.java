/*
 * Evicts one asset through the session's asset cache and then removes itself. It starts when the
 * session connects, using the "assetid" argument. On success it passes the same arguments bundle
 * to MainActivity.assetEvicted. On failure it shows an error alert. The fragment has no view and
 * is retained, so the callbacks outlive activity recreation.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import mc.android.Consumer;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

/**
 * Retained fragment that performs an asset eviction operation 
 * and removes itself when it completes.
 */
public class EvictFileProgressFragment extends BaseFragment {
	
	public static EvictFileProgressFragment newInstance(Bundle args) {
		EvictFileProgressFragment f = new EvictFileProgressFragment();
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the pending evict callbacks still
        // find this fragment.
        setRetainInstance(true);
	}
	
	
	public void remove() {
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().remove(this).commit();
	}
	
	
    @Override
    protected void onSessionConnected(SessionService session) {
     	super.onSessionConnected(session);
		session.getAssetCache().evictAsset(getArguments().getString("assetid"),
				new Consumer<Integer>() {
			
			@Override   
			public void accept(Integer status) {
				// Removal comes first on both paths; the activity is notified only if it is a
				// MainActivity.
				remove();
				Activity act = getActivity();
				if (act != null && act instanceof MainActivity) {
	            	MainActivity ma = (MainActivity)act;
	            	ma.assetEvicted(getArguments());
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
