/*
 * Lists and resolves OneDrive files for one stored provider. Each public method first gets an
 * access token through the base class getToken, then calls the v5.0 REST API with Ion and reports
 * through success and failure consumers. getItems lists one folder or runs a search. An empty
 * request defaults to the root folder, whose id is fetched once and cached in rootid. A listing
 * keeps folders and the files whose MIME type the manager accepts, and stores each file's download
 * source in item metadata, which getDownloadInfo reads back later.
 */
package mc.android.cloud.onedrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.HttpURLConnection;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.cloud.CloudConnector;
import mc.android.cloud.CloudProvider;
import mc.android.cloud.CloudProviderSession;
import mc.android.cloud.DownloadInfo;
import mc.android.cloud.Item;
import mc.android.cloud.ItemList;
import mc.android.cloud.ItemRequest;
import mc.android.util.JsonGet;
import mc.android.util.Util;

import org.json.JSONObject;

public class OneDriveSession extends CloudProviderSession
{
	/**
	 * Null until the first root lookup succeeds, then reused for the rest of this session.
	 */
	private String rootid;
	
	public OneDriveSession(CloudProvider provider, CloudConnector connector) {
		super(provider, connector);
	}
	
	@Override
	public void getItems(final ItemRequest request, final Consumer<ItemList> success, final Consumer<Throwable> failure)
	{
		getToken(new Consumer<String>() {
			@Override
			public void accept(final String accessToken) {
				// Only when both are empty; a query alone searches the whole drive and an id alone
				// lists that folder.
				if (Util.isEmpty(request.itemId) && Util.isEmpty(request.query)) {
					getRootFolderId(accessToken, new Consumer<String>() {
						@Override
						public void accept(String rootid) {
							// Writes the root id into the caller's request, so reusing the same
							// request later lists the root without another lookup.
							request.itemId = rootid;
							getItems(accessToken, request, success, failure);
						}
					}, failure);
				}
				else {
					getItems(accessToken, request, success, failure);
				}
			}
		}, failure);
	}

	private void getRootFolderId(final String token, final Consumer<String> success, final Consumer<Throwable> failure)
	{
		// The first call asks the server; later calls answer synchronously from the cached id.
		if (Util.isEmpty(rootid)) {
			Ion.with(connector.getContext())
				.load("https://apis.live.net/v5.0/me/skydrive")
				.addQuery("access_token", token)
				.setHeader("Accept-Encoding", "")
				.asJsonObject().withResponse()
		    	.setCallback(new FutureCallback<Response<JsonObject>>() {
		    		@Override
					public void onCompleted(Exception e, Response<JsonObject> response) {
		    			if (e != null) {
		    				failure.accept(e);
		    			}
		    			else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
		    				failure.accept(new ServiceException(response.getHeaders().code(), "failed to get root folder id"));
		    			}
		    			else {
		    				try {
		    					rootid = response.getResult().get("id").getAsString();
		    					success.accept(rootid);
		    				}
		    				catch (Exception ex) {
		    					failure.accept(ex);
		    				}
		    			}
		    		}
		    });
		}
		else {
			success.accept(rootid);
		}
	}
	
	/**
	 * Works on an already obtained token and a request that has either a query or an item id.
	 */
	private void getItems(final String token, final ItemRequest request, final Consumer<ItemList> success, final Consumer<Throwable> failure)
	{
		try {
			Builders.Any.B builder;
			
			// A non-empty query picks search and ignores itemId; otherwise the folder's contents
			// are listed.
			if (Util.isEmpty(request.query)) {
				String url = String.format("https://apis.live.net/v5.0/%s/files", request.itemId);
				builder = Ion.with(connector.getContext())
						.load(url);
			}
			else {
				String url = "https://apis.live.net/v5.0/me/skydrive/search";
				builder = Ion.with(connector.getContext())
						.load(url);
				builder.addQuery("q", request.query);
			}
			
			builder.addQuery("access_token", token);
			// At most 255 entries come back, since no further pages are requested.
			builder.addQuery("limit", "255");
			builder.setHeader("Accept-Encoding", "");
			builder.asJsonObject().withResponse()
			        .setCallback(new FutureCallback<Response<JsonObject>>() {
			    		@Override
						public void onCompleted(Exception e, Response<JsonObject> response) {
			    			if (e != null) {
			    				failure.accept(e);
			    			}
			    			else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
			    				failure.accept(new ServiceException(response.getHeaders().code(), "failed to get items"));
			    			}
			    			else {
			    				try {
			    					JsonArray arr = response.getResult().get("data").getAsJsonArray();
			    					ItemList list = new ItemList();
			    					
			    					for (int i=0; i<arr.size(); i++) {
			    						JsonObject obj = arr.get(i).getAsJsonObject();
			    						Item item = new Item();
			    						item.title = JsonGet.asString(obj, "name");
			    						item.itemId = JsonGet.asString(obj, "id");
			    						item.length = JsonGet.asLong(obj, "size");
			    						// Compared without regard to case; any other type value is
			    						// treated as a file.
			    						item.isFolder = JsonGet.asString(obj, "type").equalsIgnoreCase("folder");
			    						item.contentType = item.isFolder ? "application/folder" : getMimeType(item.title);
			    						item.dateModified = JsonGet.asIsoDate(obj, "updated_time");
			    						item.metadata = new JSONObject();
			    						
			    						// Only entries that carry a source field get a download
			    						// URL in their metadata.
			    						if (obj.has("source")) {
			    							String downloadUrl = obj.get("source").getAsString();
			    							item.metadata.put("source", downloadUrl);
			    						}
			    						
			    						// Folders are always kept so navigation still works; files
			    						// are kept only when the manager accepts the MIME type
			    						// guessed from the title.
			    						if (item.isFolder || connector.getManager().isMatchingType(item.contentType)) {
			    							list.add(item);
			    						}
			    					}
			    					
			    					success.accept(list);
			    				}
			    				catch (Exception ex) {
			    					failure.accept(ex);
			    				}
			    			}
			    		}
			    });
		}
		catch (Exception ex) {
			failure.accept(ex);
		}
	}

	@Override
	public void getDownloadInfo(final Item item, final Consumer<DownloadInfo> success, final Consumer<Throwable> failure) {
		getToken(new Consumer<String>() {
			@Override
			public void accept(String accessToken) {
				try {
					DownloadInfo info = new DownloadInfo();
					info.contentType = item.contentType;
					// The token goes along with the URL so the downloader can authorize the fetch.
					info.token = accessToken;
					// Throws when the item has no stored source or no metadata, which turns into a
					// failure callback rather than a DownloadInfo with a null URL.
					info.downloadUrl = item.metadata.getString("source");
					success.accept(info);
				}
				catch (Exception ex) {
					failure.accept(ex);
				}
			}
		}, failure);
	}
}
