/*
 * Per-meeting cache in front of SessionService. Pages, page action logs and assets are kept in
 * maps after their first fetch. Page images are kept twice: as files in a meeting-specific disk
 * cache and as decoded bitmaps in a heap-sized memory cache. Lookups answer from a map or cache
 * when they can; otherwise they fetch through the session, store the result and pass it to the
 * success consumer. Page uploads and the startup pass over nearby pages run in AsyncTasks, and
 * shutdown empties both caches.
 */
package mc.android.cache;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.android.Consumer;
import mc.android.ResourceUri;
import mc.android.ServiceException;
import mc.android.assets.Asset;
import mc.android.canvas.PageAction;
import mc.android.canvas.PageActionType;
import mc.android.providers.Contract;
import mc.android.services.SessionService;
import mc.android.util.ImageDecodeTask;
import mc.android.util.Util;

/*
 * MeetingModel provides a convenient interface to access data that is related to a current/active meeting.
 * Its not really a thread-safe class. Try to use it with non-blocking sequential operations from the UI thread 
 * whenever possible. Do not refer to model's variable directly from a different thread.
 */

public class MeetingModel
{
	private static final String TAG = MeetingModel.class.getSimpleName();
	public static final String WIDGET_CONTENT_TYPE = "application/mightymeeting-widget";
	
	private SessionService sessionService;
	private UrlCache diskCache;
	private LruCache<String, Bitmap> memCache;
	/**
	 * Page ids whose upload has started; an id is removed when its upload fails so the page can be
	 * sent again.
	 */
	private Map<String, Boolean> uploadHistory;
	private Map<String, Page> meetingPages;
	/**
	 * Action logs keyed by page id, filled on the first getPageLog call for that page.
	 */
	private Map<String, ArrayList<PageAction>> pageLogs;
	private Map<String, Asset> meetingAssets;
	
	public MeetingModel(SessionService sessionService) {
		this.sessionService = sessionService;
		// Synchronized: the UI thread, the background task and failure callbacks all use it.
		uploadHistory = Collections.synchronizedMap(new HashMap<String, Boolean>());
		meetingPages = new HashMap<String, Page>();
		pageLogs = new HashMap<String, ArrayList<PageAction>>();
		meetingAssets = new HashMap<String, Asset>();
        // Disk cache obtained for the current meeting's id; shutdown deletes it through the cache
        // factory by its name.
        diskCache = sessionService.getCache(sessionService.getMeetingSession().getMeeting().id);   

        // maxMemory is in bytes, so memClass is the heap limit in kilobytes and the cache takes an
        // eighth of it: a 64 MB limit gives 65536 KB and an 8192 KB cache.
        final int memClass = (int) (Runtime.getRuntime().maxMemory()/1024L);
        final int cacheSize = memClass/8;
        memCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {          
                // Sizes are counted in kilobytes to match the capacity unit, so a 1000x1000
                // ARGB_8888 bitmap of 4,000,000 bytes costs 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
	}
	
	public void shutdown() {
		memCache.evictAll();
        sessionService.getCacheFactory().deleteCache(diskCache.getName());
	}
	
	public void uploadPage(final Page page, final ArrayList<PageAction> log) {
		// Map.put returns null only for an id not already present, so a repeat call for the same
		// page does nothing until a failure removes the id; nothing is uploaded while no meeting
		// is active.
		if (sessionService.isMeetingActive() && uploadHistory.put(page.pageid, true) == null) {
			AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... params) {
					sessionService.getMeetingSession().uploadPage(page, log, new Consumer<Page>() {
						@Override
						public void accept(Page uploadedPage) {
							Log.d(TAG, "Uploaded page " + uploadedPage.pageid);
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable ex) {
							uploadHistory.remove(page.pageid);
						}
					});
					return true;
				}	
			};
			task.execute();
		}
	}
	
	public void initMeetingState(final Bundle currentResourceInfo) {
		if (currentResourceInfo != null && sessionService.isMeetingActive())
		{
			String pageid = currentResourceInfo.getString("pageid");
			if (!Util.isEmpty(pageid)) {
				AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Object... params) {
						//Get the list of pages with background thread
						int pageno = currentResourceInfo.getInt("pageno"); 
						int npages = currentResourceInfo.getInt("npages"); 
						int firstpage, lastpage;

						// Picks a three-page window around the current page: page 1 gives 1 to 3,
						// page 10 of 10 gives 8 to 10, and page 5 gives 4 to 6.
						if (pageno == npages)
						{
							firstpage = pageno - 2;
							lastpage = pageno;
						}
						else if (pageno == 1)
						{
							firstpage = pageno;
							lastpage = pageno + 2;
						}
						else 
						{
							firstpage = pageno - 1;
							lastpage = pageno + 1;
						}
						ArrayList<Page> pages = new ArrayList<Page>();
						Uri pagesUri = Contract.Assets.buildPagesUri(currentResourceInfo.getString("recordid"));
						Cursor c = sessionService.getContentResolver().query(pagesUri, 
								new String[] { "pageid", "pageno", "dateModified", "assetid", "width", "height", "content_width", "content_height", "_thumbnail", "_preview", "_id", "title"}, 
								String.format("%s >= %d and %s <= %d", 
										"pageno", firstpage, "pageno", lastpage),
								null, null);
						c.moveToFirst();				
						while (!c.isAfterLast())
						{
							Page p = new Page();
							p.pageid = c.getString(0);
							p.pageno = c.getInt(1);
							p.dateModified = new Date(c.getLong(2));
							p.assetid= c.getString(3);
							p.width = c.getInt(4);
							p.height = c.getInt(5);
							p.contentWidth = c.getInt(6);
							p.contentHeight = c.getInt(7);
							p.thumbPath = c.getString(8);
							p.previewPath = c.getString(9);
							p.recordid = c.getString(10);
							p.title = c.getString(11);					
							pages.add(p);
							c.moveToNext();
						}
						c.close();

						// Each page in the window is uploaded with its stored actions;
						// uploadPage's history skips pages already sent.
						for (Page p : pages) {
							ArrayList<PageAction> paths = sessionService.getAssetCache().getPageActionsSync(p.pageid);
							uploadPage(p, paths);
						}
						
						return true;
					}	
				};
				task.execute();			
			}
			// Runs even when pageid is empty; only the background task depends on it.
			displayResource(currentResourceInfo);				
		}		
	}
	
	public void displayResource(Bundle args)
	{
		if (sessionService.isMeetingActive())
		{
			// Nothing is shown when contentType is empty. Video types map to a video URI and the
			// widget type to a widget URI, both keyed by asset id; every other type maps to a page
			// URI keyed by page id.
			String contentType = args.getString("contentType");
			if (!Util.isEmpty(contentType)) 
			{
				ResourceUri uri;
				if (contentType.startsWith("video/")) {
					uri = new ResourceUri("video", args.getString("assetid"));
				}
				else if (contentType.startsWith(WIDGET_CONTENT_TYPE)) {
					uri = new ResourceUri("widget", args.getString("assetid"));
				}
				else {
					uri = new ResourceUri("page", args.getString("pageid"));
				}
				
				sessionService.getMeetingSession().displayResource(
						uri.toString(), 
						new Consumer<Integer>() {
							@Override
							public void accept(Integer object) { }
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(Throwable ex) {
								Log.e(TAG, "Failed to display a page resource", ex);
							}
						});	
			}
		}
	}
	
	public void putPage(Page p) {
		meetingPages.put(p.pageid, p);
	}
	
	public void getPage(
			final String pageid, 
			final Consumer<Page> success, 
			final Consumer<Throwable> failure) {
		
		// Serves a page stored by putPage or an earlier fetch without calling the session; a
		// fetched page is cached before success runs.
		Page p = meetingPages.get(pageid);		
		
		if (p != null) {
			success.accept(p);
		}
		else {		
			sessionService.getMeetingSession().getPage(
					pageid,
					new Consumer<Page>() {
						@Override
						public void accept(Page page) {
							meetingPages.put(pageid, page);  
							success.accept(page);
						}				
					}, 
					failure);
		}
	}
	
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    // Keeps the first bitmap stored under a key; a later decode of the same URL does not
	    // replace it.
	    if (getBitmapFromMemCache(key) == null) {
	        memCache.put(key, bitmap);
	    }
	}
	
	private Bitmap getBitmapFromMemCache(String key) {
	    return memCache.get(key);
	}
	
	public void getPageImage(
			final String contentUrl,
			final Consumer<Bitmap> success, 
			final Consumer<Throwable> failure) {
		
		// Checks the memory cache first, then the disk cache, which hands back a local file path
		// for ImageDecodeTask to decode. The decoded bitmap is stored in memory before success
		// runs. Download and decode errors both reach failure as a ServiceException, the download
		// error carrying its response code.
		Bitmap bitmap = getBitmapFromMemCache(contentUrl);
		
		if (bitmap != null) {
			success.accept(bitmap);
		}
		else {
			diskCache.getResource(contentUrl, new UrlCacheDelegate() {

				@Override
				public void gotProgress(int progress) { }

				@Override
				public void gotResource(String url, String resourceFilePath) {					
					new ImageDecodeTask(sessionService, resourceFilePath, new ImageDecodeTask.Delegate() {				
						@Override
						public void decodedResource(Bitmap bitmap) {
							addBitmapToMemoryCache(contentUrl, bitmap);
							success.accept(bitmap);
						}				
						@Override
						public void failed(String title, String message) {
							Log.e(TAG, "Failed to decode image");
							failure.accept(new ServiceException(message));
						}
					}).execute();										
				}

				@Override
				public void failed(String title, String message, int responseCode) {
					failure.accept(new ServiceException(responseCode, message));					
				}
				
			});
		}
	}
	
	public void addPageAction(PageAction action) {
		// Actions count only for pages already in meetingPages, and are appended only when that
		// page's log was loaded by getPageLog; otherwise only the hasLogEntries flag changes.
		Page page = meetingPages.get(action.pageid);
		if (page != null) { 
			page.hasLogEntries = true;
			ArrayList<PageAction> log = pageLogs.get(action.pageid);
			if (log != null) {
				// UNDO is not stored; it drops the most recent action instead, so [A, B] becomes
				// [A], and it does nothing on an empty log.
				if (action.type == PageActionType.UNDO) {
					if (!log.isEmpty()) {
						log.remove(log.size()-1);
					}
				}
				else {
					log.add(action);
				}
			}
		}
	}
	
	public void getPageLog(
			final Page page,
			final Consumer<ArrayList<PageAction>> success, 
			final Consumer<Throwable> failure) {
		
		ArrayList<PageAction> log = pageLogs.get(page.pageid);
		if (log != null) {
			// Callers get a copy, so changing it cannot alter the cached log that addPageAction
			// maintains.
			success.accept(new ArrayList<PageAction>(log));
		}
		else {
			sessionService.getMeetingSession().getPageLog(
					page.pageid,
					new Consumer<List<PageAction>>() {
						@Override
						public void accept(List<PageAction> actions) {			
							ArrayList<PageAction> log = new ArrayList<PageAction>(actions);
							pageLogs.put(page.pageid, new ArrayList<PageAction>(log));
							success.accept(new ArrayList<PageAction>(log));
						}				
					}, 
					failure);
		}
	}
	
	public void getAsset(
			final String assetid,
			final Consumer<Asset> success, 
			final Consumer<Throwable> failure) {
		
		// Tries three sources in order: this model's map, the asset cache, and, if that fails, the
		// meeting session, which is used only while a meeting is active.
		Asset asset = meetingAssets.get(assetid);
		if (asset != null) {
			success.accept(asset);
		}
		else {
			sessionService.getAssetCache().getAsset(
					assetid, 
					new Consumer<Asset>() {
						@Override
						public void accept(Asset asset) {
							meetingAssets.put(assetid, asset);
							success.accept(asset);
						}			
					}, 
					new Consumer<Throwable>() {
						@Override
						public void accept(Throwable ex) {
							if (sessionService.isMeetingActive()){
								sessionService.getMeetingSession().getAsset(
										assetid, 
										new Consumer<Asset>() {
											@Override
											public void accept(Asset asset) {
												meetingAssets.put(assetid, asset);
												success.accept(asset);
											}						
										}, 
										failure);
							}
							else {
								// With no active meeting, the miss is reported as a 404
								// ServiceException.
								ServiceException error = new ServiceException(HttpURLConnection.HTTP_NOT_FOUND, "no meeting session");
								failure.accept(error);
							}
						}	
					});
		}
	}	
}
