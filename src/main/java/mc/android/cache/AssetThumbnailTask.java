/*
 * Loads the thumbnail of an asset's lowest-numbered page off the UI thread and shows it in an
 * ImageView. The background step queries the content resolver for the asset's page rows ordered by
 * page number, opens the file path in the first row's thumbnail column and decodes it.
 * onPostExecute then sets whatever bitmap resulted, which is null when no row was found or
 * decoding failed, so the view is cleared.
 */
package mc.android.cache;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;

import mc.android.providers.Contract;
import mc.android.services.SessionService;

public class AssetThumbnailTask extends AsyncTask<String, Integer, Boolean> {
	
	private String assetid;
	private ImageView thumbView;
	private Bitmap bitmap;
	private SessionService sessionService;
	
	public AssetThumbnailTask(SessionService sessionService, ImageView thumbView, String assetid) 
	{
		this.sessionService = sessionService;
		this.thumbView = thumbView;
		this.assetid = assetid;
	}

	@Override
	protected Boolean doInBackground(String... params) 
	{
		Cursor cursor = null;
		InputStream pageBitmapStream = null;		
		try
		{		
			String where = String.format("%s = ?", "assetid");
			cursor = sessionService.getContentResolver().query(
					Contract.Pages.CONTENT_URI, 
					new String[] { "_thumbnail"}, 
					where,
					new String[] { assetid }, 
					"pageno ASC");
			
			// Only the first row is read, so for pages 1, 2 and 3 the thumbnail of page 1 is used.
			if (cursor != null && cursor.moveToFirst())
			{				
				String filePath = cursor.getString(0);
				pageBitmapStream = new FileInputStream(filePath);
				bitmap = BitmapFactory.decodeStream(pageBitmapStream);				
			}
			else
			{
				bitmap = null;
			}
			return true;
		}
		catch (Exception e)
		{		
			return false;
		}
		finally 
		{
			try
			{
				if (pageBitmapStream != null)	{
					pageBitmapStream.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			catch (Exception e) {}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {	
		thumbView.setImageBitmap(bitmap);
		bitmap = null;
		thumbView = null;
		sessionService = null;
	}
}
