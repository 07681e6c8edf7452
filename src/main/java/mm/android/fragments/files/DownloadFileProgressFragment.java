/*
 * Shows a progress dialog while an asset is readied on the server and then downloaded, and opens
 * the document when the download is done. After the session connects, processAsset fetches the
 * asset's state. While the state is CREATED, it synchronizes the cache every second and checks
 * again. On READY it hands over to downloadFile, which streams progress into the dialog. cancel
 * and remove use a null dialog as the sign that the operation has ended, and every callback checks
 * that field before doing more work.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.koushikdutta.async.future.Future;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import mc.android.Consumer;
import mc.android.assets.Asset;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

/**
 * Used by the app to display a progress bar when an asset download operation 
 * is being completed.
 */
public class DownloadFileProgressFragment extends BaseFragment {
	private static final String TAG = DownloadFileProgressFragment.class.getName();
	/**
	 * A non-null value means the operation is still live; remove sets it to null and ends polling,
	 * progress updates and error reporting.
	 */
	private ProgressDialog dialog;
	/**
	 * Created in onSessionConnected; it runs the one-second poll and lets cancel drop any poll
	 * still pending.
	 */
	private Handler postDelayedHandler;
	/**
	 * The download futures returned by downloadAsset; they stay null until that callback runs, and
	 * cancel passes them to cancelDownload.
	 */
	private ArrayList<Future<File>> requests;
	
	
	public static DownloadFileProgressFragment newInstance(String assetid) {
		DownloadFileProgressFragment f = new DownloadFileProgressFragment();
		Bundle args = new Bundle();
		args.putString("assetid", assetid);
		f.setArguments(args);
		return f;
	}
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Retained so that the dialog state and pending callbacks survive activity recreation.
        setRetainInstance(true);
	}
	
	
    @Override
    protected void onSessionConnected(SessionService session) {
     	super.onSessionConnected(session);
     	
     	// Show a progress dialog
        this.postDelayedHandler = new Handler();
        
		String message = 
				getResources().getString(R.string.processing_please_wait);
        
        this.dialog = new ProgressDialog(getActivity());
        this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Indeterminate until downloadFile starts, which switches it to a 0–100 bar, matching
        // setMax(100).
        this.dialog.setIndeterminate(true);
        this.dialog.setMessage(message);
        // Cancelable, so the back key fires the cancel listener below, while touches outside the
        // dialog are ignored.
        this.dialog.setCancelable(true);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setProgress(0);
        this.dialog.setMax(100);
        
        // Cancellation provided by user
    	this.dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, 
    			getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	cancel();
    	    }
    	});
        
    	this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
    	
        this.dialog.show();
        
		// Process the asset
		processAsset();
		
		sendEvent("Documents", "Download");
    }
    
    
    private void processAsset() {
        
    	// Shared by getAsset and synchronize; any failure in the poll cancels the operation and
    	// shows a generic error.
    	final Consumer<Throwable> failure = new Consumer<Throwable>() {
			
			@Override   
			public void accept(Throwable ex) {
				cancel();
				showSimpleAlertDialog(R.string.operation_error_title, 
						R.string.operation_error_message);
			}
    	};
    	
    	getSession().getAssetCache().getAsset(getArguments().getString("assetid"), 
				new Consumer<Asset>() {
			
			@Override   
			public void accept(Asset asset) {
				switch (asset.state) {
					
					// Asset still being converted by the cloud service
					case CREATED:
						// A CREATED asset is polled like this: wait 1000 ms, synchronize the
						// cache, then call processAsset again, which fetches the state once more.
						// This repeats until the state leaves CREATED.
						postDelayedHandler.postDelayed(new Runnable() {

		                    @Override
		                    public void run() {
								getSession().getAssetCache().synchronize(new Consumer<Boolean>() {
									
									@Override
									public void accept(Boolean changes) { 
										// A cancel while the sync ran removed this fragment, and
										// the polling ends with it.
										if (dialog != null) {
											processAsset();
										}
									}
								}, failure);
		                    }
		                }, 1000);
						break;
						
					// Conversion has completed
					case READY:
						downloadFile();
						break;

					// Conversion has failed
						
					case ERROR:
						cancel();
						showSimpleAlertDialog(R.string.operation_error_title, 
								R.string.conversion_error_message);
						break;
						
					// Any other state ends processing with the dialog still shown and no further
					// polling.
					default:
						break;
				}
			}
    	}, failure);
    }
    
    
    private void downloadFile() {
        // Skips the download if a cancel has already removed the fragment.
        if (dialog != null) {
        	String assetid = getArguments().getString("assetid");
        	dialog.setMessage(getResources().getString(R.string.downloading_please_wait));
            dialog.setIndeterminate(false);
            // Kept for a cancel that comes after this fragment was removed and unbound.
            final SessionService session = getSession();
 		
        	session.getAssetCache().downloadAsset(assetid, 
        			new Consumer<ArrayList<Future<File>>>() {
        				
        		@Override
				public void accept(ArrayList<Future<File>> requests) {
        			DownloadFileProgressFragment.this.requests = requests;
        			// A cancel before the handles came had none to cancel and removed this
        			// fragment, so the download is cancelled now.
        			if (dialog == null) {
        				session.getAssetCache().cancelDownload(assetid, requests, new Consumer<Integer>() {

        					@Override
        					public void accept(Integer status) {
        					}
        				}, null);
        			}
				}
			},
			new Consumer<Float>() {
				
				@Override
				public void accept(Float progress) {
		            if (dialog != null) {
		            	// The progress value is scaled to the bar's 0–100 range; for example, 0.42
		            	// becomes 42.
		            	dialog.setProgress((int)(progress * 100));
		            }
				}
			},
			new Consumer<Integer>() {
				
				@Override
				public void accept(Integer downloaded) {
					// The dialog is dismissed and the fragment removed before the activity opens
					// the downloaded document.
					remove();
					Activity act = getActivity();
					if (act != null && act instanceof MainActivity) {
		            	MainActivity ma = (MainActivity)act;
		            	ma.openDocument(getArguments().getString("assetid"));
					}
				}
			},
			new Consumer<Throwable>() {
				
				@Override
				public void accept(Throwable ex) {
					
					// Ignore cancellation events
					
					if (!(ex instanceof CancellationException) && dialog != null) {
						showSimpleAlertDialog(R.string.operation_error_title, 
								R.string.operation_error_message);
						cancel();
					}
				}
			});
        }
    }
     
    
    private void cancel() {
    	// A null dialog means the operation has already ended, so repeated cancels do nothing.
    	if (dialog != null) {
    		if (postDelayedHandler != null) {
        		// Drops any pending poll runnable, so no synchronize runs after the cancel.
        		postDelayedHandler.removeCallbacksAndMessages(null);
        	}
        	
        	// Cancel any outstanding download request
    		if (requests != null) {
        		// When download handles exist, removal waits until cancelDownload reports back,
        		// whether it succeeds or fails.
        		getSession().getAssetCache().cancelDownload(
        				getArguments().getString("assetid"), 
        				requests,
        				new Consumer<Integer>() {

						@Override
						public void accept(Integer status) {
							remove();
						}
					}, 
					new Consumer<Throwable>() {
						
						@Override
						public void accept(Throwable ex) {
							Log.e(TAG, "Failed to cancel download request", ex);
							remove();
						}
					});
        	} else {
            	remove();
        	}
    	}
    }

    
    private void remove() {
    	// Dismisses the dialog and clears the field, which marks the operation as ended for every
    	// callback that checks it.
    	if (dialog != null) {
            dialog.dismiss();
            dialog = null;
    	}
    	
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().remove(this).commit();
    }
}
