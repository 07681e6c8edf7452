/*
 * Decodes a bitmap off the main thread from either a content Uri or a file path, then reports the
 * outcome to a Delegate. On a worker thread, doInBackground stores the decoded image in the bmp
 * field. On the UI thread, onPostExecute then calls decodedResource if bmp is non-null and failed
 * otherwise. Any String arguments passed to execute are ignored.
 */
package mc.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageDecodeTask extends AsyncTask<String, Integer, Boolean> {

	public interface Delegate {
		void decodedResource(Bitmap bitmap);
		void failed(String jobName, String reason);
	}
	
	private Context context;
	private Delegate delegate;
	private String path;
	private Uri uri;
	private Bitmap bmp;
	
	public ImageDecodeTask(Context context, Uri uri, Delegate delegate) {
		this.context = context;
		this.delegate = delegate;
		this.uri = uri;
	}
	
	public ImageDecodeTask(Context context, String path, Delegate delegate) {
		this.context = context;
		this.delegate = delegate;
		this.path = path;
	}
	
	@Override
    protected void onProgressUpdate(Integer... progress) {
	}

    protected void onPostExecute(Boolean result) {
    	if (result) {
    		delegate.decodedResource(bmp);
    	}
    	else {
    		delegate.failed("TODO", "TODO");
    	}
    	// Dropping these references after delivery lets the delegate, context and bitmap be
    	// garbage collected even while the task object itself is still referenced.
    	delegate = null;
    	context = null;
    	bmp = null;
    	uri = null;
    }
    
	
	/**
	 * Returns null when opening or decoding fails, because every exception is caught. The stream
	 * is closed in finally on both paths.
	 */
	public Bitmap loadBitmap() {
		Bitmap bmp = null;
	    InputStream pageBitmapStream = null;
	    try {
	        // A non-null Uri wins; the path is only read when no Uri was given.
	        if (uri != null)
	        	pageBitmapStream = context.getContentResolver().openInputStream(uri);
	        else
	        	pageBitmapStream = new FileInputStream(this.path);
	        
	        bmp = BitmapFactory.decodeStream(pageBitmapStream);
	        
	    } catch (Exception e) {
	    } finally {
	        if (pageBitmapStream != null) {
	            try {
					pageBitmapStream.close();
				} catch (IOException e) {
				}
	        }
	    }
	    return bmp;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		bmp = loadBitmap();

		return bmp != null;
	}

}
