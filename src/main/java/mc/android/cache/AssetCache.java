/*
 * Keeps a device-side copy of assets and their pages in a content provider, mirrors remote assets
 * fetched through the session's asset manager, and manages the files behind them. synchronize
 * pulls changed asset records into the Assets table, downloadAsset turns renditions into Page rows
 * and downloads their files, and deletePages is the shared teardown used by eviction, deletion and
 * cancelled downloads. Drawing on a page is kept as a log of path rows that getPageActionsSync
 * replays in timestamp order, with clear markers appended and undo deleting the newest row.
 * Decoded bitmaps are held in an in-memory LRU keyed by file path, which updateThumbnail
 * invalidates after rewriting a file. Many public methods report through success and failure
 * consumers, and several run their provider work inside an AsyncTask.
 */
package mc.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.koushikdutta.async.future.Future;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import mc.android.Consumer;
import mc.android.ItemCollection;
import mc.android.LifecycleState;
import mc.android.ServiceException;
import mc.android.assets.Asset;
import mc.android.assets.AssetRequest;
import mc.android.assets.AssetSource;
import mc.android.assets.Rendition;
import mc.android.assets.RenditionType;
import mc.android.canvas.CanvasInfo;
import mc.android.canvas.PageAction;
import mc.android.canvas.Path;
import mc.android.canvas.PathMode;
import mc.android.canvas.Point;
import mc.android.canvas.Segment;
import mc.android.providers.Contract;
import mc.android.services.SessionService;
import mc.android.util.ImageDecodeTask;
import mc.android.util.ImageUtils;
import mc.android.util.Util;

import org.json.JSONObject;

/**
 * Extends SyncCache, which supplies the session field and the getSyncTimestamp and
 * setSyncTimestamp pair that synchronize uses to ask only for assets changed since its last run.
 */
public class AssetCache extends SyncCache
{
	public static final String LOCAL_URL = "local://";
	
	private static final String TAG = AssetCache.class.getSimpleName();
	
	/**
	 * Number of blank pages a new sketchbook starts with; createSketchbook numbers them 1 to
	 * MIN_PAGE_COUNT.
	 */
	public final int MIN_PAGE_COUNT = 3;

    /**
     * Decoded bitmaps keyed by the file path they were read from; the capacity and each entry's
     * size are both counted in kilobytes.
     */
    private LruCache<String, Bitmap> bitmapCache;

	public AssetCache(SessionService session)
	{
		super(session, "assets");

        //Get the maximum available memory
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        //Use 1/8th of the avaialble memory for this memory cache 
        final int cacheSize = maxMemory / 8;

        // maxMemory is in kilobytes and the cache gets an eighth of it, so a 256 MB heap gives
        // 262144 / 8 = 32768 KB. sizeOf reports each bitmap in the same unit: a 100 x 100
        // ARGB_8888 bitmap of 40000 bytes counts as 39 KB, and one under 1024 bytes counts as 0.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize)
        {
        	@Override
            protected int sizeOf(String key, Bitmap bitmap)
        	{
        		// The cache size will be measured in kilobytes rather than number of items.
        		return bitmap.getByteCount() / 1024;
            }  
        };		
	}
	
	private void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
	    // An existing entry is never replaced, so the first bitmap stored for a path stays until
	    // the LRU evicts it or updateThumbnail rewrites its file.
	    if (getBitmapFromMemCache(key) == null)
	    	bitmapCache.put(key, bitmap);	
	}

	private Bitmap getBitmapFromMemCache(String key)
	{
		return bitmapCache.get(key);
	}	

	/**
	 * Serves from the memory cache when it can; otherwise an ImageDecodeTask decodes the file, and
	 * the result is cached under the same path before success is called. A decode failure reaches
	 * failure as a ServiceException carrying the task's reason and caches nothing.
	 */
	public void getImageWithPath(String imagePath, final Consumer<Bitmap> success, final Consumer<Throwable> failure)
	{
		Bitmap bitmap = getBitmapFromMemCache(imagePath);

		if (bitmap != null)
		{
			success.accept(bitmap);
		}
		else
		{
			new ImageDecodeTask(session, imagePath, new ImageDecodeTask.Delegate()
			{
				public void decodedResource(Bitmap imageData)
				{
					addBitmapToMemoryCache(imagePath, imageData);
					success.accept(imageData);
				}
	
				public void failed(String resource, String reason)
				{
					Log.e(TAG, "Failed to decode image");
					failure.accept(new ServiceException(reason));
				}			
			}).execute();
		} 
	}
	
	/**
	 * Maps an Asset onto the Assets table columns. Booleans and contentLength are stored as
	 * strings, which getAsset reads back with Boolean.parseBoolean and Long.valueOf, and dates as
	 * epoch milliseconds. state, dateCreated, dateModified and metaData must be non-null, since
	 * methods are called on each. The owner comes from the session, not from the asset.
	 */
	private ContentValues getContentValues(Asset asset)
	{
		ContentValues values = new ContentValues();
		values.put("assetid", asset.id);						
		values.put("state", asset.state.toString());					
		values.put("type", asset.type);					
		values.put("ownerid", session.getUserId_2());			
		values.put("cached", Boolean.valueOf(asset.cached).toString());			
		values.put("shared", Boolean.valueOf(asset.shared).toString());			
		values.put("dateCreated", asset.dateCreated.getTime());			
		values.put("dateModified", asset.dateModified.getTime());		
		values.put("metadata", asset.metaData.toString());			
		values.put("title", asset.title);			
		values.put("notes", asset.notes);			
		values.put("tags", asset.tags);			
		values.put("currentPageNo", 1);			
		values.put("contentType", asset.contentType);			
		values.put("contentLength", String.valueOf(asset.contentLength));			
		values.put("contentUrl",  asset.contentUrl);			
		values.put("previewUrl",  asset.previewUrl);			
		values.put("thumbnailUrl",  asset.thumbnailUrl);	
		
		// ContentValues keeps one value per key, so this replaces the 1 put above with the asset's
		// own page number.
		values.put("currentPageNo", asset.currentPageNo);			
		
		return values;
	}	
	
	/**
	 * Maps a Page onto the Pages table columns, as downloadAsset inserts it; dateModified must be
	 * non-null. previewid and thumbid are written here but are not read back by the fetch methods
	 * below.
	 */
	public ContentValues getContentValues(Page p)
	{
		ContentValues values = new ContentValues();
		values.put("pageid", p.pageid);				
		values.put("assetid", p.assetid);			
		values.put("pageno", p.pageno);			
		values.put("width", p.width);			
		values.put("height", p.height);		
		values.put("content_width", p.contentWidth);		
		values.put("content_height", p.contentHeight);	

		values.put("previewid", p.previewid);	
		values.put("_preview", p.previewPath);	
		
		values.put("thumbid", p.thumbid);	
		values.put("_thumbnail", p.thumbPath);		
		values.put("dateModified", p.dateModified.getTime());	
		return values;
	}
	
	/**
	 * Looks up one asset row by its remote id. The positional reads below follow the order of
	 * fields: index 12 is the provider row _id, kept as recordid, and 13 is _data, the local
	 * content file path. No matching row gives a 404 ServiceException; any exception during the
	 * query or parsing, such as Long.valueOf on a missing contentLength, is passed to failure.
	 */
	public void getAsset(String docid, Consumer<Asset> success, Consumer<Throwable> failure) 
	{
		try
		{
			Cursor cursor;
			
			String[] fields = new String[] {
					"assetid",
					"state",
					"type",
					"ownerid",
					"cached",
					"shared",
					"title",
					"contentType",
					"contentLength",
					"dateModified",
					"currentPageNo",
					"metadata",
					"_id",
					"_data"	
			};
	
			cursor = session.getContentResolver().query(
					Contract.Assets.CONTENT_URI,
					fields,
	            String.format("%s = ?", "assetid"),
	            new String[] { docid },
	            null);
			
			if (cursor != null && cursor.moveToFirst())
			{
				Asset doc = new Asset();
	
				doc.id = cursor.getString(0);
				doc.state = LifecycleState.fromString(cursor.getString(1));
				doc.type = cursor.getString(2);
				doc.ownerid = cursor.getString(3);
				doc.cached = Boolean.parseBoolean(cursor.getString(4));
				doc.shared = Boolean.parseBoolean(cursor.getString(5));
				doc.title = cursor.getString(6);
				doc.contentType = cursor.getString(7);
				doc.contentLength = Long.valueOf(cursor.getString(8));
				doc.dateModified = new Date(cursor.getLong(9));
				doc.currentPageNo = cursor.getInt(10);		
				doc.recordid = cursor.getString(12);		
				doc.contentPath = cursor.getString(13);		
	
				// Empty metadata is not parsed; a parse failure is only logged and leaves
				// doc.metaData as it was.
				if (!Util.isEmpty(cursor.getString(11)))
				{				
					try 
					{
						doc.metaData = new JSONObject(cursor.getString(11));
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "Failed to parse object metata", e);
					}
				}
				
				success.accept(doc);
			}
			else
			{
				failure.accept(new ServiceException(HttpURLConnection.HTTP_NOT_FOUND, "not found"));
			}
			
			if (cursor != null)
				cursor.close();
		}
		catch (Exception ex)
		{
			failure.accept(ex);
		}
	}

	/**
	 * Creates the asset remotely first; only in the manager's success callback is a row inserted,
	 * tagged with the CLOUD source, and the row id taken from the returned URI becomes recordid. A
	 * remote failure goes straight to failure with nothing written locally.
	 */
	public void createAsset(final Asset doc, final Consumer<Asset> success, Consumer<Throwable> failure) 
	{
		session.getAssetManager().createAsset(doc, new Consumer<Asset>()
		{
			public void accept(Asset doc)
			{
				ContentValues values = getContentValues(doc);
				values.put("source", AssetSource.CLOUD.toString());			

		        Uri docUri = session.getContentResolver().insert(Contract.Assets.CONTENT_URI, values);
		        
		        String docid = Contract.Assets.getAssetId(docUri);
		        
		        doc.recordid = docid;
		        
		        success.accept(doc);
			}
			
		}, failure);		
	}
	
    /**
     * Reads all page rows of an asset in ascending pageno order, synchronously on the calling
     * thread. A null cursor gives an empty list, and so does an asset with no pages, because
     * moveToFirst on an empty cursor leaves isAfterLast true.
     */
    public ArrayList<Page> getPagesSync(String docid)
    {
    	ArrayList<Page> pages = new ArrayList<Page>();
    	
    	String[] fields = new String[] {
    			"pageid",
    			"pageno",
    			"dateModified",
    			"assetid",
    			"width",
    			"height",  
    			"content_width",
    			"content_height",
    			"_thumbnail",
    			"_preview",
    			"_id",
    	};


    	Cursor cursor = session.getContentResolver().query(
    			Contract.Pages.CONTENT_URI,
                fields,
                String.format("%s = ?", "assetid"),
                new String[] { docid },
                "pageno" + " ASC");


    	if (cursor != null)
    	{
    		cursor.moveToFirst();
    		
    		while (!cursor.isAfterLast())
    		{
    			Page p = new Page();

    			p.pageid = cursor.getString(0);
    			p.pageno = cursor.getInt(1);
    			p.dateModified = new Date(cursor.getLong(2));
    			p.assetid = cursor.getString(3);
    			p.width = cursor.getInt(4);
    			p.height = cursor.getInt(5);  
    			p.contentWidth = cursor.getInt(6);
    			p.contentHeight = cursor.getInt(7);
    			p.thumbPath = cursor.getString(8);
    			p.previewPath = cursor.getString(9);
    			p.recordid = cursor.getString(10);

    			pages.add(p);

    			cursor.moveToNext();
    		}

    		cursor.close();
    	}	    	
    	
    	return pages;
    }
    
    /**
     * Shared teardown for evictAsset, deleteAsset and cancelDownload: removes each page's preview
     * and thumbnail files, then the page rows, then the asset's own content file. The asset row
     * itself stays, with _data set to an empty string so it no longer names the deleted file.
     */
    private void deletePages(String docid)
    {
    	String[] fields = new String[] {
    			"_id",
        		"_preview",
        		"_thumbnail",
        };

    	Cursor cursor = session.getContentResolver().query(
    			Contract.Pages.CONTENT_URI,
    			fields,
            String.format("%s = ?", "assetid"),
            new String[] { docid },
            null);

    	cursor.moveToFirst();
    	
    	while (!cursor.isAfterLast()) 
    	{		           
    		String previewPath = cursor.getString(1);
    		String thumbPath = cursor.getString(2);
    		
    		UrlCacheFactory.deleteFileOrDirectory(previewPath);
    		UrlCacheFactory.deleteFileOrDirectory(thumbPath);
    		
            cursor.moveToNext();
    	}

    	cursor.close();
    	
    	// The rows are deleted only after the loop above has read their file paths; deleting them
    	// first would leave the files on disk with nothing recording where they are.
    	session.getContentResolver().delete(
    			Contract.Pages.CONTENT_URI,
            String.format("%s = ?", "assetid"),
            new String[] { docid });	    	
    	
    	/*
    	 * Now delete the original file
    	 */
    	String[] fields2 = new String[] {
        		"_data"
        };

    	// Only the first matching asset row's _data is used.
    	cursor = session.getContentResolver().query(
    			Contract.Assets.CONTENT_URI,
    			fields2,
            String.format("%s = ?", "assetid"),
            new String[] { docid },
            null);    
    	
    	cursor.moveToFirst();

		if (!cursor.isAfterLast())
		{						
			String filePath = cursor.getString(0);
			
			UrlCacheFactory.deleteFileOrDirectory(filePath);
		}				
		
		cursor.close();
		
		// Null out the file path here
		ContentValues values = new ContentValues();	
		values.put("_data", "");
		
		session.getContentResolver().update(                                                       
				Contract.Assets.CONTENT_URI,
				values,
				String.format("%s = ?", "assetid"),
				new String[] { docid });	

    }

	/**
	 * Local cleanup is wrapped in one consumer so both branches share it. When Assets.isSketchbook
	 * returns false it runs only after the asset manager deletes the asset remotely, and it passes
	 * on that call's integer; otherwise there is no remote call and 0 is passed. If getAsset finds
	 * no row, the 404 goes to failure and nothing is deleted.
	 */
	public void deleteAsset(final String docid, final Consumer<Integer> success, Consumer<Throwable> failure) 
	{
		getAsset(docid, new Consumer<Asset>()
		{
			public void accept(Asset doc)
			{
				Consumer<Integer> deleteAssetFromCache = new Consumer<Integer>() 
				{
					public void accept(Integer integer)
					{
						deletePages(docid);
				        	
						session.getContentResolver().delete(
								Contract.Assets.CONTENT_URI,
				            String.format("%s = ?", "assetid"),
				            new String[] { docid });
				    	
				    	// Observers of the providers URI are told the asset list changed.
				    	session.getContentResolver().notifyChange(Contract.Providers.CONTENT_URI, null);
						
				        success.accept(integer);			
					}	
				};			

				if (!Assets.isSketchbook(doc))
				{					
					session.getAssetManager().deleteAsset(docid, deleteAssetFromCache, failure);
				}
				else
				{					
					deleteAssetFromCache.accept(0);
				}
			}
		}, 		
		failure);	    			
	}

	/**
	 * Frees local storage but keeps the asset row: pages and files go through deletePages, and the
	 * row's cached flag is set to false. A missing row sends getAsset's 404 to failure.
	 */
	public void evictAsset(final String docid, final Consumer<Integer> success, Consumer<Throwable> failure) 
	{
		getAsset(docid, new Consumer<Asset>()
		{
			public void accept(Asset doc)
			{
				deletePages(docid);
				  	
				ContentValues values = new ContentValues();	
				values.put("cached", false + "");
				
		        session.getContentResolver().update(
		        		Contract.Assets.CONTENT_URI,
		        		values,
		        		String.format("%s = ?", "assetid"),
		        		new String[] { docid });
		    	
		    	session.getContentResolver().notifyChange(Contract.Providers.CONTENT_URI, null);

		        success.accept(0);				
			}
		}, 
		failure);	    		
	}
	
	/**
	 * Incremental pull of Widget and File assets changed since the stored sync timestamp. An empty
	 * result calls success(false) without moving the timestamp. Otherwise each returned asset
	 * updates or deletes its existing row, or is inserted if no row matched, and the server's
	 * timestamp is stored before success(true).
	 */
	public void synchronize(final Consumer<Boolean> success, Consumer<Throwable> failure) 
	{
		try
		{		
			AssetRequest request = new AssetRequest();

	        request.types.add("Widget");
	        request.types.add("File");
	        request.timestamp = getSyncTimestamp();		        

	        session.getAssetManager().getAssets(request, new Consumer<ItemCollection<Asset>>() 
	        {
	            public void accept(ItemCollection<Asset> assets) 
	            {
	            	if (assets.items.size() < 1)
	            	{
	            		success.accept(false);
	            	}
	            	else
	            	{
	            		Log.d("AssetCache", "Retrieved " + assets.items.size() + " assets");

	        	        ArrayList<Asset> alist = new ArrayList<Asset>(assets.items);

	        	        ArrayList<String> docids = new ArrayList<String>();
	        	        
	        	        for (Asset doc : assets.items)
	        	        	docids.add(doc.id);
	        	        	
	        	        // One placeholder per id keeps the ids as bound arguments; three ids give
	        	        // "assetid in (?,?,?) and userid = ?", with the user id appended as the
	        	        // last argument.
	        	        String selection = String.format("%s in (%s) and %s = ?", 
	        			      "assetid", TextUtils.join(",", Collections.nCopies(docids.size(), "?")), 
	        			      "userid");

	        	        ArrayList<String> selectionArgs = new ArrayList<String>(docids);
	        	        selectionArgs.add(String.valueOf(session.getUserId_2()));

	        	        Cursor cursor = getSession().getContentResolver().query(                                                       
	                            Contract.Assets.CONTENT_URI,
	                            new String [] 
	                            		{ 
	                            			"_id", 
	                            			"assetid", 
	                            			"dateModified" 
	                            		},
	                            selection,
	                            selectionArgs.toArray(new String[selectionArgs.size()]),
	                            null);
	        	        
	        	        cursor.moveToFirst();

	        	        while (!cursor.isAfterLast())
	        	        {
	        	        	String _id = cursor.getString(0);
	        	        	String docid  = cursor.getString(1);

	        	        	// Matching ignores case. Matched assets are removed from alist, a
	        	        	// separate copy, so the loop over assets.items is unaffected and alist
	        	        	// ends up holding only assets that had no local row.
	        	        	for (Asset doc : assets.items)
	        	        	{
	        	        		if (doc.id.equalsIgnoreCase(docid))
	        	        		{
	        	    				Uri docUri = Contract.Assets.buildAssetUri(_id);
	        	    				
	        	    				if (doc.state == LifecycleState.DELETED)
	        	    				{
	        	    					getSession().getContentResolver().delete(docUri, null, null);								                    	
	        	    				}
	        	    				else
	        	    				{
	        	    					ContentValues values = getContentValues(doc);
	        	    					// cached is dropped from the update, so the row keeps its
	        	    					// local download flag instead of taking the server's
	        	    					// value.
	        	    					values.remove("cached");
	        	    					getSession().getContentResolver().update(docUri, values, null, null);
	        	    				}
	        	    				
	        	        			alist.remove(doc);
	        	            	}
	        	        	}

	        	            cursor.moveToNext();
	            		}
	        	            
	        	        cursor.close();

	        	        // The remaining assets have no row on this device; those already DELETED
	        	        // on the server are skipped rather than inserted.
	        	        for (Asset doc : alist)
	        	        {
	        	        	if (doc.state != LifecycleState.DELETED)
	        	        	{
	        	        		ContentValues values = getContentValues(doc);							
	        	        		values.put("source", AssetSource.CLOUD.toString());			

	        	        		getSession().getContentResolver().insert(Contract.Assets.CONTENT_URI, values);	            			
	        	        	}
	        	        }

	        	        // Stored only after all rows are written, so an exception above leaves the
	        	        // old timestamp in place and the same changes are requested again on the
	        	        // next run.
	        	        setSyncTimestamp(assets.timestamp);
	        	        
	        	        success.accept(true);
	            	}
	            }
	        }, failure);
		}
		catch (Exception ex)
		{
			failure.accept(ex);
		}
    }

    /**
     * Fetches the rendition list, records the target files locally, then starts one download per
     * file. A VIDEO rendition becomes the asset's _data file; PREVIEW and THUMBNAIL renditions are
     * grouped by pageNo into one Page row each, and other types are skipped. handles receives
     * every Future so the caller can pass them to cancelDownload, progress gets the fraction of
     * bytes downloaded, and success fires once, with the item count, when the last file completes.
     */
    public void downloadAsset(
    		final String docid, 
    		final Consumer<ArrayList<Future<File>>> handles,
    		final Consumer<Float> progress, 
    		final Consumer<Integer> success, 
    		Consumer<Throwable> failure)
    {
    	session.getAssetManager().getRenditions(docid, new Consumer<Collection<Rendition>>()
    	{
    		public void accept(Collection<Rendition> renditions)
    		{
    			// Keyed by page number so the preview and the thumbnail of the same page fill in
    			// one Page.
    			HashMap<Integer, Page> pages = new HashMap<Integer, Page>();

    			// urls and files are parallel lists: entry i of each describes the same download,
    			// and both grow in step with nitems.
    			ArrayList<String> urls = new ArrayList<String>();
    			ArrayList<File> files = new ArrayList<File>();
    			ArrayList<Future<File>> requests = new ArrayList<Future<File>>();
    			
    			int nitems = 0;
    			long total = 0;
    			
    			UrlCache urlCache = session.getCache("assets");

    			Date now = new Date();
    			
    			for (Rendition r : renditions)
    			{
    				File file;
    				String path;
    				
    				if (r.type == RenditionType.VIDEO)
    				{
    					nitems++;
    					total+= r.contentLength;
    					
    					// The target path comes from the URL cache, and _data is written before
    					// the download starts, so the row names the file even while it is
    					// incomplete.
    					path = urlCache.filePathFromUrl(r.contentUrl);
    					file = new File(path);
    	    			
    	    	        ContentValues updateValues = new ContentValues();
    	    	        updateValues.put("_data", path);
    	    	        
    	    	        session.getContentResolver().update(                                                       
	    	                Contract.Assets.CONTENT_URI,
	    	                updateValues,
	    	                String.format("%s = ?", "assetid"),
	    	                new String[] { docid });

    	    	        urls.add(r.contentUrl);
    	    			files.add(file);
    				}
    				else if (r.type == RenditionType.PREVIEW || r.type == RenditionType.THUMBNAIL)
    				{
    					nitems++;
    					total+= r.contentLength;

    					Page p = pages.get(r.pageNo);
    					
    					if (p == null)
    					{
    						p = new Page();
    						
    						p.assetid = docid;
    						// Each new page gets a random pageid and shares the single
    						// modification time taken before the loop.
    						p.pageid = UUID.randomUUID().toString();
    						p.pageno = r.pageNo;
    						p.dateModified = now;
    						
    						pages.put(r.pageNo, p);
    					}
    					
    					if (r.type == RenditionType.PREVIEW)
    					{
    						p.width = r.width;
    						p.height = r.height;  
    						p.contentHeight = r.height;
    						p.contentWidth = r.width;
    						p.previewid = r.id;
    						p.previewPath = urlCache.filePathFromUrl(r.contentUrl);
    						
    			        	urls.add(r.contentUrl);
    			        	files.add(new File(p.previewPath));
    					}
    					else
    					{
    						p.thumbid = r.id;
    						p.thumbPath = urlCache.filePathFromUrl(r.contentUrl);
    						
    			        	urls.add(r.contentUrl);
    			        	files.add(new File(p.thumbPath));
    					}
    				}
    			}
    			
    			// Page rows are inserted before any download begins, with paths to files that do
    			// not exist yet.
    			for (Integer pageno : pages.keySet())
    			{
    				Page p = pages.get(pageno);
    				
    				session.getContentResolver().insert(Contract.Pages.CONTENT_URI, getContentValues(p));
    			}

    			// Copied into finals for the callbacks; totalLength is a float so the progress
    			// division is done in floating point.
    			final float totalLength = total;    			
    			final int totalItems = nitems;

				// Shared by every download's callbacks, so updates go through atomic adds rather
				// than plain increments.
				final AtomicInteger downloadedItems = new AtomicInteger(0);
				final AtomicInteger downloadedBytes = new AtomicInteger(0);

    			for (int i = 0; i < nitems; i++)
    			{
    				String url = urls.get(i);
    				File file = files.get(i);

    				Future<File> future = session.getAssetManager().download(url, file, new Consumer<Integer>()
    				{
        				// Last running total reported by this download; each consumer instance
        				// starts at 0.
        				int seen;

        				public void accept(Integer bytes) 
        				{		
        					// Each download reports its own running total, so only its growth
        					// is added across every concurrent download. The
        					// ratio is downloaded bytes over the sum of contentLength for all
        					// renditions. For example, 300 bytes of a 1200-byte total reports
        					// 0.25. With a total of 0 the division by a float gives NaN or
        					// Infinity, not an exception.
        					int downloaded = downloadedBytes.addAndGet(bytes - seen);
        					seen = bytes;
        					
        					float val = downloaded / totalLength;
        					
        					progress.accept(val);
        				}
    				}, new Consumer<File>()
    				{
    					public void accept(File file)
    					{
            				int downloaded = downloadedItems.addAndGet(1);
    				
            				// Only the callback that completes the last of totalItems downloads
            				// marks the asset cached and reports success. If nitems is 0, no
            				// download runs and failure is called below instead.
            				if (downloaded == totalItems)
            				{
        	        	        ContentValues values = new ContentValues();
        	        	        values.put("cached", Boolean.valueOf(true).toString());
        	        	        
        	        	        session.getContentResolver().update(                                                       
            	                Contract.Assets.CONTENT_URI,
            	                values,
            	                String.format("%s = ?", "assetid"),
            	                new String[] { docid });

            					success.accept(downloaded);
            				}
    					}		
    				},
    				failure);
    			
        			requests.add(future);
    			}

    			handles.accept(requests);
    			
    			// With no VIDEO, PREVIEW or THUMBNAIL renditions, handles has already received an
    			// empty list and no page rows were inserted, and failure is then called.
    			if (totalItems == 0)
    				failure.accept(new ServiceException("No renditions to download"));
    		}
    	},
    	failure);
    }
	
	/**
	 * Cancels each download with interruption allowed, then removes the pages, their files and the
	 * content file through deletePages, partly written files included. success gets the number of
	 * futures, not how many were actually cancelled.
	 */
	public void cancelDownload(final String docid, ArrayList<Future<File>> requests, Consumer<Integer> success, Consumer<Throwable> failure) 
	{
		for (Future<File> future : requests)
			future.cancel(true);
		
        deletePages(docid);
        
		success.accept(requests.size());			
	}
	
	/**
	 * Reads one page through its provider row URI and returns null when no row exists. recordid is
	 * set from the argument because _id is not among the fields.
	 */
	public Page fetchPageByRecordId(String recordId)
	{
		Page page = null;
		Uri pageUri = Contract.Pages.buildPageUri(recordId);
    	
    	String[] fields = new String[] {
    			"pageid",
    			"pageno",
    			"dateModified",
    			"assetid",
    			"width",
    			"height",  
    			"content_width",
    			"content_height",
    			"_thumbnail",
    			"_preview",
    	};


    	Cursor cursor = session.getContentResolver().query(
    			pageUri,
                fields,
                null,
                null,
                null);


    	if (cursor != null && cursor.moveToFirst())
    	{
    		page = new Page();

    		page.pageid = cursor.getString(0);
    		page.recordid = recordId;
    		page.pageno = cursor.getInt(1);
    		page.dateModified = new Date(cursor.getLong(2));
    		page.assetid = cursor.getString(3);
    		page.width = cursor.getInt(4);
    		page.height = cursor.getInt(5);  
    		page.contentWidth = cursor.getInt(6);
    		page.contentHeight = cursor.getInt(7);
    		page.thumbPath = cursor.getString(8);
    		page.previewPath = cursor.getString(9);
    	}	
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return page;
	}

	/**
	 * Same as fetchPageByRecordId but selected by the pageid column, with recordid read from _id
	 * at index 10; only the first matching row is used.
	 */
	public Page fetchPageById(String pageId)
	{
		Page page = null;
    	
    	String[] fields = new String[] {
    			"pageid",
    			"pageno",
    			"dateModified",
    			"assetid",
    			"width",
    			"height",  
    			"content_width",
    			"content_height",
    			"_thumbnail",
    			"_preview",
    			"_id"
    	};


    	Cursor cursor = session.getContentResolver().query(Contract.Pages.CONTENT_URI,
    			fields,
                String.format("%s = ?", "pageid"),
                new String[] { pageId },
                null);


    	if (cursor != null && cursor.moveToFirst())
    	{
    		page = new Page();

    		page.pageid = cursor.getString(0);
    		page.pageno = cursor.getInt(1);
    		page.dateModified = new Date(cursor.getLong(2));
    		page.assetid = cursor.getString(3);
    		page.width = cursor.getInt(4);
    		page.height = cursor.getInt(5);  
    		page.contentWidth = cursor.getInt(6);
    		page.contentHeight = cursor.getInt(7);
    		page.thumbPath = cursor.getString(8);
    		page.previewPath = cursor.getString(9);
    		page.recordid = cursor.getString(10);
    	}	
    	
    	if (cursor != null)
    		cursor.close();
    	
    	return page;
	}
    	
    /**
     * Writes the bitmap as a full-quality JPEG over the page's thumbnail file on a background
     * thread and returns at once, with no callback. An existing file is deleted first, and a
     * failure to open the file is only logged; the cache entry is dropped in either case.
     */
    public void updateThumbnail(final Bitmap bitmap, final Page page)
    {		
    	AsyncTask<Object, Void, Boolean> save = new AsyncTask<Object, Void, Boolean>() 
    	{  
    		@Override 
    		protected Boolean doInBackground(Object... params)
    		{
    			String filePath = page.thumbPath;
    			
	            if (UrlCacheFactory.fileExistsAtPath(filePath))
	            	UrlCacheFactory.deleteFileOrDirectory(filePath);				            
	            
	            FileOutputStream out = null;
	            
	            File file = new File(filePath);
    			
	            try 
	            {
	                out = new FileOutputStream(file);
	                
	                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	            } 
	            catch (FileNotFoundException ex) 
	            {
	                Log.e("CreateThumbsOperation", "Can't ipdate thumbnail", ex);
	            } 
	            finally 
	            {
	                try 
	                {
	                    if (out != null) 
	                    {
	                        out.flush();
	                        out.close();
	                    }
	                } 
	                catch (IOException e) { }
	            }	    			
	            
	            // The bitmap kept for the old file is dropped, so the next getImageWithPath reads the new one.
	            bitmapCache.remove(filePath);

	    		return true;
    		}
		};
    	
		save.execute();
    }
    
    public void commitPage(Page page)
    {
    }

    /**
     * Runs getPageActionsSync on a background thread and hands the list to success from
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    public void getPageActions(Page page, final Consumer<ArrayList<PageAction>> success, Consumer<Throwable> failure) 
    {    	
		AsyncTask<Object, Void, ArrayList<PageAction>> task  = new AsyncTask<Object, Void, ArrayList<PageAction>>()
		{		
			@Override
			protected ArrayList<PageAction> doInBackground(Object... params) 
			{
				return getPageActionsSync(page.pageid);
			}
			
			@Override
			protected void onPostExecute(ArrayList<PageAction> log)
			{
				success.accept(log);
	        }
		};

		task.execute();
	}  	
    
    /**
     * Replays the page's drawing log in timestamp order. A row with an empty pathid is a clear
     * marker written by logClear and becomes a PageAction holding only the ids; other rows are
     * rebuilt into full paths from the stored color, width, mode and points, and a path whose
     * points decode to no segments is dropped.
     */
    public ArrayList<PageAction> getPageActionsSync(String pageId)
    {
    	ArrayList<PageAction> actions = new ArrayList<PageAction>();
    	
    	Path path;
    	
    	Cursor paths = session.getContentResolver().query(
	               Contract.Paths.CONTENT_URI,
	               new String [] 
	               { 	       
	            		"pathid",
	            		"color",
	            		"width",
	            		"mode",
	            		"points"
	                    },

                    String.format("%s = ?", 
            						"pageid"),
                    new String[] { pageId },
	                "timestamp"  + " ASC");

	           
		paths.moveToFirst();
		
		while (!paths.isAfterLast())
		{
			path = new Path();
			
			path.setPathid(paths.getString(0));
			path.setPageid(pageId);
			
			if (Util.isEmpty(path.getPathid()))
			{
				actions.add(new PageAction(path));
			}
			else
			{
				path.setColor(paths.getInt(1));
				path.setWidth(paths.getFloat(2));
				path.setMode(PathMode.fromString(paths.getString(3)));
				// The points blob holds the text createPath built; it is turned back into a string
				// with the default charset, the same one getBytes used there.
				path.setSegments(getSegments(new String(paths.getBlob(4))));

				if (path.getSegments().size() > 0)
				{
					PageAction action = new PageAction(path);
					
					actions.add(action);
				}
			}
			paths.moveToNext();
		}

		paths.close();
		
		return actions;
    }
    
	/**
	 * Parses the format createPath writes: each segment ends with ';', points in a segment are
	 * separated by ',', and x from y by a space. "1.0 2.0,3.0 4.0;5.0 6.0;" gives two segments, of
	 * two points and one point. String.split drops trailing empty strings, so the final ';' adds
	 * no empty segment; when Util.isEmpty holds for the input the list is empty.
	 */
	public static ArrayList<Segment> getSegments(String pointsStr)
	{
		ArrayList<Segment>segments = new ArrayList<Segment>();
		
		if (!Util.isEmpty(pointsStr))
		{
			String segmentsArr[] = pointsStr.split(";");
			
			for (int i = 0; i < segmentsArr.length; i++) 
			{		        
		        ArrayList<Point>points = new ArrayList<Point>();
		        
		        String segmentPointsArr[] = segmentsArr[i].split(",");
		        
		        for(int j = 0; j < segmentPointsArr.length; j++)
		        {		        	
			        String segmentPointArr[] = segmentPointsArr[j].split(" ");        	
		        	
			        Point point = new Point(Float.valueOf(segmentPointArr[0]), Float.valueOf(segmentPointArr[1]));
			        
			        points.add(point);
		        }

		        Segment segment = new Segment(points, false);
		        		        
		        segments.add(segment);
			}
		} 
        
        return segments;
	}
 
	/**
	 * Applies one drawing action off the main thread: a PATH is appended as a row, a CLEAR appends
	 * a marker, and an UNDO removes the newest row; other types write nothing. success is given 0
	 * from onPostExecute.
	 */
	public void logAction(PageAction action, Page page, Consumer<Integer> success, Consumer<Throwable> failure) 
    {    	
		new AsyncTask<Object, Void, Integer>()
		{		
			@Override
			protected Integer doInBackground(Object... params) 
			{
				/* decide an ouput based on the action*/
				
				switch (action.getType()) 
				{
					case PATH:
						createPath(action.getPath(), page);
					break;

					case CLEAR:
						logClear(page);
						break;
						
					case UNDO:
						logUndo(page);
						break;
				}			
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				success.accept(result);
	        }
		}.execute();
	}
    
    /**
     * Deletes the page's newest path row, whether a stroke or a clear marker, so an undo right
     * after a clear removes the marker rather than a stroke.
     */
    public void logUndo(Page page)
    {       	  	
    	/*
    	 * Now we need to get the last path
    	 */
    	
        Cursor paths = session.getContentResolver().query(
                Contract.Paths.CONTENT_URI,
                new String [] { "_id", "pathid" },

                String.format("%s = ?", "pageid"),
                new String[] { page.pageid },
                "timestamp"  + " ASC");


    	// The ascending timestamp sort makes the last row the newest one.
    	paths.moveToLast();
    	
    	if (!paths.isAfterLast())
    	{
    		String recordId = paths.getString(0);

    		Uri pathUri = Contract.Paths.buildPathUri(recordId);
    		
    		session.getContentResolver().delete(
    				pathUri, null, null);
    	}
    	
    	paths.close();
    }
    
    /**
     * Appends a marker row instead of deleting strokes, so the clear stays in the log and logUndo
     * can remove it like any other entry. The empty pathid is how getPageActionsSync recognises
     * the marker.
     */
    public void logClear(Page page)
    {    	
        ContentValues values = new ContentValues();
        values.put("pageid", page.pageid);
        values.put("pathid", "");
        values.put("timestamp", String.valueOf(new Date().getTime()));
        values.put("mode", "");
        values.put("width", "");
        values.put("color", "");
        values.put("points", "");

        session.getContentResolver().insert(Contract.Paths.CONTENT_URI, values);
    }


	/**
	 * Unlike logClear, removes every path row of the page, markers included, leaving nothing for
	 * logUndo to take back.
	 */
	public void clearPage(Page page)
    {
		session.getContentResolver().delete(
				Contract.Paths.CONTENT_URI,
	            String.format("%s = ?", "pageid"),
	            new String[] { page.pageid });    	
    }

    /**
     * Appends one stroke row. Points are written as text, x and y split by a space, points by ','
     * and each segment closed by ';': with float coordinates, segments (1,2),(3,4) and (5,6) give
     * "1.0 2.0,3.0 4.0;5.0 6.0;", which getSegments parses back. The text is stored as bytes in
     * the points column.
     */
    public void createPath(Path path, Page page) 
    {
    	/*
    	 * Here is where we actually add this
    	 */
        ContentValues values = new ContentValues();		        
        values.put("pathid", path.getPathid());
        // Stored as a string of epoch milliseconds; getPageActionsSync and logUndo order rows by
        // this column.
        values.put("timestamp", String.valueOf(path.getTimestamp().getTime()));
        values.put("mode", path.getMode().toString());
        values.put("width", path.getWidth());    		        
        values.put("color", path.getColor());
        values.put("pageid", page.pageid);
		
		String data = "";
		
		ArrayList<Segment> segments = path.getSegments();
				
		for (Iterator<Segment> iSegments = segments.iterator(); iSegments.hasNext();) 
		{
			Segment segment = iSegments.next();				    
		    ArrayList<Point> points = segment.getPoints();
		    
		    for (Iterator<Point> iPonts = points.iterator(); iPonts.hasNext();) 
		    {
		    	Point point = iPonts.next();				    	
		    	data += point.x + " " + point.y;
		    	if (iPonts.hasNext())
		    		data += ",";
		    }	
		    data += ";";
		}
		
		values.put("points", data.getBytes());
		
		session.getContentResolver().insert(Contract.Paths.CONTENT_URI, values);
    }    
 
    /**
     * Adds page pageno sized like page pageno - 1, on a background thread. getAsset calls its
     * consumers before returning, so all provider work happens inside doInBackground; errors are
     * kept in error and reported from onPostExecute. With no page pageno - 1, as for pageno 1,
     * failure gets a 400 ServiceException.
     */
    public void addEmptyPage(final String assetid, final String recordid, final int pageno, final Consumer<Integer> success, final Consumer<Throwable> failure) 
    {		
		new AsyncTask<Object, Void, Integer>()
		{	
			Throwable error;
			
			@Override
			protected Integer doInBackground(Object... params) 
			{
				getAsset(assetid, new Consumer<Asset>() 
				{
					@Override
					public void accept(Asset asset) 
					{
				        // pageno - 1 is formatted into the selection as a number while the asset
				        // id stays a bound argument; pageno 4 selects the row with pageno = 3.
				        Cursor cursor = session.getContentResolver().query(
				        		Contract.Pages.CONTENT_URI,
				                new String[]{"width","height"},
				                String.format("%s = ? and %s = %d", 
				                		"assetid",
		   								"pageno", pageno - 1),
				                new String[] { assetid },
				                null);

				        if (cursor != null && cursor.moveToFirst())
				        {
				        	int pageWidth = cursor.getInt(0);
				        	int pageHeight = cursor.getInt(1);
				        	
				        	createEmptyPage(asset, pageno, pageWidth, pageHeight);
				        }
				        else
				        {
			        		error = new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "this asset has no pages");
				        }

				        cursor.close();
					}
				}, 
				new Consumer<Throwable>() 
				{
					@Override
					public void accept(Throwable ex)
					{
		        		error = ex;
					}});
					
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				if (error == null)
					success.accept(0);
				else	
					failure.accept(error);
	        }
		}.execute();

    }
  
    /**
     * Inserts a blank page row with the given size, zero content size and no preview. Page 1 takes
     * its thumbnail path from the asset's thumbnailUrl; other pages get one from a fresh random
     * UUID, so each page has its own file. Observers of the pages URI built from asset.recordid
     * are notified, so recordid must already be set.
     */
    public void createEmptyPage(Asset asset, int pageNo, int width, int height)
    {
    	/* now we add the page to our database */
    	UrlCache urlCache = getSession().getCache("assets");
    	
        String thumbPath = urlCache.filePathFromUrl(pageNo == 1 ? asset.thumbnailUrl : UUID.randomUUID().toString());				        

        ContentValues pageValues = new ContentValues();
        String pageId = UUID.randomUUID().toString();
        pageValues.put("pageid", pageId);
        pageValues.put("assetid", asset.id);
        pageValues.put("pageno", pageNo);
        pageValues.put("dateModified", new Date().getTime());
        pageValues.put("width", width);
        pageValues.put("height", height);
        pageValues.put("content_width", 0);
        pageValues.put("content_height", 0);
        pageValues.put("_thumbnail", thumbPath);    

        getSession().getContentResolver().insert(Contract.Pages.CONTENT_URI, pageValues);
       
        Uri proxiesUri = Contract.Assets.buildPagesUri(asset.recordid);
        
        getSession().getContentResolver().notifyChange(proxiesUri, null);
    }
    
	/**
	 * Creates a local asset, marked cached and tagged with the DEVICE source, then MIN_PAGE_COUNT
	 * blank pages of the given size, all on a background thread. thumbnailUrl is a random UUID
	 * that createEmptyPage turns into page 1's thumbnail path. Any exception discards the returned
	 * asset and goes to failure; rows already inserted stay in place.
	 */
	public void createSketchbook(final String title, final int width, final int height, final Consumer<Asset> success, final Consumer<Throwable> failure) 
	{		
		AsyncTask<Object, Void, Asset> task = new AsyncTask<Object, Void, Asset>()
		{				
			Throwable error;
			
			protected Asset doInBackground(Object... params) 
			{
				Asset doc = null;

				try
				{
					doc = new Asset();

					doc.id = UUID.randomUUID().toString();
					doc.type = "File";				
					doc.title = title;		
					doc.contentType = "vnd.android.cursor.dir/vnd.mm.asset";
					doc.contentLength = 0L;
					doc.state = LifecycleState.READY;
					doc.dateCreated = new Date();
					doc.dateModified = doc.dateCreated;
					doc.currentPageNo = 1;
					doc.cached = true;
					doc.thumbnailUrl = UUID.randomUUID().toString();
					
			        ContentValues values = getContentValues(doc);
			        values.put("source", AssetSource.DEVICE.toString());
			        
					Uri documentUri = session.getContentResolver().insert(Contract.Assets.CONTENT_URI, values);
					
					// recordid has to be set before createEmptyPage, which builds its notify URI
					// from it.
					doc.recordid = Contract.Assets.getAssetId(documentUri);
					
			        for (int i = 0; i < MIN_PAGE_COUNT; i++)
			        	createEmptyPage(doc, i + 1, width, height);
				}
				catch (Exception ex)
				{
					error = ex;					
					doc = null;
				}
				
				return doc;
			}
			
			@Override
			protected void onPostExecute(Asset newDoc)
			{
				if (newDoc != null)
					success.accept(newDoc);
				else	
					failure.accept(error);
	        }		
		};		
		
		task.execute();
	}
	
    /**
     * Places an image on the page the provider's findEmptyPage call returns, together with the
     * asset's page count. The image is saved as that page's preview, a thumbnail is cut from it,
     * and the page row is updated; the page or the error reaches the consumers from onPostExecute.
     */
    public void insertImage(final Asset asset, final Uri imageUri, final Consumer<Page> success, final Consumer<Throwable> failure) 
    {
		new AsyncTask<Object, Void, Page>()
		{
			private Throwable error;
			
			@Override
			protected Page doInBackground(Object... params) 
			{			
				Page page = null;
		
				try 
				{
				
			        Bundle extras = new Bundle();
			        extras.putString("assetid", asset.id);
		    	
			        Bundle output = getSession().getContentResolver().call(
				           Contract.Pages.CONTENT_URI,
				           "findEmptyPage",
				           null,
				           extras);
		
					String recordid = output.getString("recordid"); 
					int npages = output.getInt("npages"); 
		
			        // If the returned page is the last one, for example page 3 of 3, an empty page
			        // 4 of the same size is added after it.
			        page = fetchPageByRecordId(recordid);
			        		        
			        /* we need to add a page */
			        if (npages == page.pageno)
			        	createEmptyPage(asset, npages + 1, page.width, page.height);

			        // The target size is the page size divided by CanvasInfo.DISPLAY_DENSITY and
			        // cast to int; a null result becomes a 400 ServiceException.
			        Bitmap photo = ImageUtils.loadBitmap(imageUri, session, (int) (page.width / CanvasInfo.DISPLAY_DENSITY), (int) (page.height / CanvasInfo.DISPLAY_DENSITY));
			        			        
			    	if (photo == null)
			    	{
			    		error = new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "image not found");
	
			    		page = null;			    		
			    	}
			    	else
			    	{
						/* now add it to the right page */
				        UrlCache urlCache = getSession().getCache("assets");
				        
				        // The preview gets a new file named from a random UUID and the page a new
				        // pageid; both are written to the row below, so path rows stored under the
				        // old pageid are no longer selected for this page.
				        page.previewPath = urlCache.filePathFromUrl(UUID.randomUUID().toString());
				        
				        String pageid = page.pageid;
				        page.pageid = UUID.randomUUID().toString();
				        
				        FileOutputStream out = null;
				        
				        File file = new File(page.previewPath);
				        
				        try 
				        {
				            out = new FileOutputStream(file);
				            
				            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				        } 
				        catch (Exception ex) 
				        {
				            Log.e(TAG, "Couldn't save preview image of taken picture");
				        } 
				        finally 
				        {
				            try 
				            {
				                if (out != null) 
				                {
				                    out.flush();
				                    out.close();
				                }
				            } 
				            catch (IOException e) { }
				        }					    
				        
				        File fp = new File(page.previewPath);
				        
				        long contentLength = fp.length();
				        
				        ContentValues values = new ContentValues();
				        values.put("pageid", page.pageid); 
				        values.put("_preview", page.previewPath);
				        // content_width and content_height record the decoded image size, which
				        // may differ from the page size.
				        values.put("content_width", photo.getWidth());
				        values.put("content_height", photo.getHeight());
				    
				        
				        Uri pageUri = Contract.Pages.buildPageUri(recordid);
				        
				        session.getContentResolver().update(pageUri, values, null, null);
				        
				        /*
				         * Now create a thumbnail
				         */
								        
				        Bitmap thumbnailImage = ThumbnailUtils.extractThumbnail(photo, 
																		        CanvasInfo.THUMBNAIL_WIDTH, 
																		        CanvasInfo.THUMBNAIL_HEIGHT);
				        
				        // The thumbnail overwrites the file at the thumbPath the row already
				        // holds, so the row needs no thumbnail update.
				        file = new File(page.thumbPath);
				        
				        try 
				        {
				            out = new FileOutputStream(file);
				            
				            thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
				        } 
				        catch (Exception ex) 
				        {
				            Log.e(TAG, "Couldn't save thumbnail image of taken picture");
				        } 
				        finally 
				        {
				            try 
				            {
				                if (out != null) 
				                {
				                	out.flush();
				                	out.close();
				                }
				            } 
				            catch (IOException e)
				            {
				            }
				            
				            // Both bitmaps are recycled in the finally whether or not the write
				            // worked; photo is not used after this point.
				            thumbnailImage.recycle();
				            photo.recycle();
				        }

						Uri proxiesUri = Contract.Assets.buildPagesUri(asset.recordid);
						
						getSession().getContentResolver().notifyChange(proxiesUri, null);		    	
			    	}		    	
			    } 
				catch (Exception ex) 
				{
					error = ex;

					page = null;					
				}
				
				return page;
			}
			
			@Override
			protected void onPostExecute(Page page)
			{
				if (page != null)
					success.accept(page);
				else	
					failure.accept(error);
	        }
		}.execute();
	}
    
	/**
	 * Records which page the asset is open at, synchronously on the calling thread.
	 */
	public void updateCurrentPage(String docid, int pageno)
	{
		ContentValues values = new ContentValues();	
		values.put("currentPageNo", pageno);
		
        session.getContentResolver().update(
        		Contract.Assets.CONTENT_URI,
        		values,
        		String.format("%s = ?", "assetid"),
        		new String[] { docid });
	}
}
