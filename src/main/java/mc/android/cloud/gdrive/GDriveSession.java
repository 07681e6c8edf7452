/*
 * Lists and downloads Google Drive files for one stored provider through the Drive v2 REST API.
 * Both operations first ask getToken for a current access token and do their work inside its
 * callback. getItems builds a Drive search query, fetches one page of a folder's children and
 * turns each file into an Item. Each Item's metadata records the URL and content type to download.
 * getDownloadInfo later reads those two metadata keys back, so an Item without a downloadUrl ends
 * in failure.
 */
package mc.android.cloud.gdrive;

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

public class GDriveSession extends CloudProviderSession {
	public GDriveSession(CloudProvider provider, CloudConnector connector) {
		super(provider, connector);
	}

	@Override
	public void getItems(final ItemRequest request, final Consumer<ItemList> success, final Consumer<Throwable> failure) {
		getToken(
			new Consumer<String>() {
				@Override
				public void accept(String accessToken) {
					String url = "https://www.googleapis.com/drive/v2/files";
					String itemId = null;
					
					// An empty itemId lists the top level, because Drive accepts "root" as a
					// folder id.
					if (Util.isEmpty(request.itemId)) {
						itemId = "root";
					}
					else {
						itemId = request.itemId;
					}
					
					// Drive query: children of the folder, optionally filtered by text, limited to folders and supported types
					StringBuilder query = new StringBuilder();
					// For example, itemId "abc", search text "q" and content types
					// [application/pdf] give: trashed=false and 'abc' in parents and (title
					// contains 'q' or fullText contains 'q') and (mimeType =
					// 'application/vnd.google-apps.folder' or mimeType = 'application/pdf').
					query.append(String.format("trashed=false and '%s' in parents", itemId));
					
					if (!Util.isEmpty(request.query)) {
						// escape backslashes and quotes so the search text stays a literal
						String escaped = request.query.replace("\\", "\\\\").replace("'", "\\'");
						String contains = String.format(" and (title contains '%s' or fullText contains '%s')", escaped, escaped);
						query.append(contains);
					}
					
					// Folders are always matched so the user can navigate; an empty content-type
					// list yields folders only.
					query.append(" and (mimeType = 'application/vnd.google-apps.folder'");
					
					for (String mimeType : connector.getManager().getContentTypes()) {
						query.append(String.format(" or mimeType = '%s'", mimeType));
					}
					
					query.append(")");
					
					Builders.Any.B builder = Ion.with(connector .getContext())
							.load(url)
							.addQuery("maxResults", Integer.toString(request.maxResults))
							.addQuery("q", query.toString())
							.addQuery("access_token", accessToken);

					// A later page is asked for with the token that the previous page gave.
					if (!Util.isEmpty(request.pageToken)) {
						builder.addQuery("pageToken", request.pageToken);
					}

					builder.asJsonObject()
							.withResponse()
							.setCallback(new FutureCallback<Response<JsonObject>>() {
								@Override
								public void onCompleted(Exception e, Response<JsonObject> response) {
									if (e != null) {
										failure.accept(e);
									} else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
										failure.accept(new ServiceException(response.getHeaders().code(), "failed to get items"));
									} else {
										try {
											JsonObject json = response.getResult();
											// A response without "items" throws here, and the
											// catch passes that to failure.
											JsonArray items = json.get("items").getAsJsonArray();
											ItemList list = new ItemList();

											// Without nextPageToken the list's token stays unset,
											// which marks the last page.
											if (json.has("nextPageToken")) {
												list.nextPageToken = json.get("nextPageToken").getAsString();
											}

											for (int i = 0; i < items.size(); i++) {
												JsonObject obj = items.get(i).getAsJsonObject();

												Item item = new Item();
												item.title = JsonGet.asString(obj, "title");
												item.itemId = JsonGet.asString(obj, "id");
												item.length = JsonGet.asLong(obj, "fileSize");
												item.contentType = JsonGet.asString(obj, "mimeType");
												item.isFolder = item.contentType.equalsIgnoreCase("application/vnd.google-apps.folder");
												item.dateModified = JsonGet.asIsoDate(obj, "modifiedDate");

												item.metadata = new JSONObject();

												// prefer a PDF export, otherwise fall back to the direct download link
												if (obj.has("exportLinks")) {
													JsonObject exportLinks = obj.get("exportLinks").getAsJsonObject();

													if (exportLinks.has("application/pdf")) {
														String pdfLink = exportLinks.get("application/pdf").getAsString();
														item.metadata.put("downloadUrl", pdfLink);
														item.metadata.put("downloadType", "application/pdf");
													}
												}

												// Uploaded binary files carry downloadUrl, while
												// native Google documents offer only exportLinks. A
												// Google document with a PDF export therefore gets
												// downloadType application/pdf instead of its own
												// mimeType, and an item with neither link gets no
												// downloadUrl.
												if (!item.metadata.has("downloadUrl") && obj.has("downloadUrl")) {
													item.metadata.put("downloadUrl", obj.get("downloadUrl").getAsString());
													item.metadata.put("downloadType", item.contentType);
												}

												list.add(item);
											}

											success.accept(list);
										} catch (Exception ex) {
											failure.accept(ex);
										}
									}
								}
							});
					}
				}
			, failure);
	}

	@Override
	public void getDownloadInfo(final Item item, final Consumer<DownloadInfo> success, final Consumer<Throwable> failure) {
		getToken(
			new Consumer<String>() {
				@Override
				public void accept(String accessToken) {
					try {
			    		// optString returns "" for a missing key, so the check falls back to the
			    		// item's own content type.
			    		String ctype = item.metadata.optString("downloadType");

			    		if (Util.isEmpty(ctype)) {
			    			ctype = item.contentType;
			    		}
			    		
			    		DownloadInfo info = new DownloadInfo();
			    		info.contentType = ctype;
			    		// The token goes with the URL so that the downloader can authorize the
			    		// request.
			    		info.token = accessToken;
			    		// getString throws JSONException when the key is missing, for example on
			    		// folders, and the catch turns that into failure.
			    		info.downloadUrl = item.metadata.getString("downloadUrl");
			    		success.accept(info);
					}
		    		catch (Exception ex) {
		    			failure.accept(ex);
		    		}
				}
			}
			, failure);
	}
}
