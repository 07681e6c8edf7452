/*
 * Lists Box folders and prepares file downloads for one stored provider. getItems first gets a
 * token through the inherited getToken, then requests one page of a folder's entries. It turns
 * each entry into an Item and keeps only folders and the files whose type the manager accepts.
 * Paging uses the numeric offset as the page token, carried between calls in ItemRequest.pageToken
 * and ItemList.nextPageToken. getDownloadInfo makes no request and only pairs a content URL with
 * the token.
 */
package mc.android.cloud.box;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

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

public class BoxSession extends CloudProviderSession {

    public BoxSession(CloudProvider provider, CloudConnector connector) {
        super(provider, connector);
    }

    @Override
    public void getItems(final ItemRequest request, final Consumer<ItemList> success, final Consumer<Throwable> failure) {
        getToken(new Consumer<String>() {
            @Override
            public void accept(String accessToken) {
                // An empty item id means the root folder, which Box addresses as id 0.
                String url = String.format("https://api.box.com/2.0/folders/%s/items",
                        Util.isEmpty(request.itemId) ? "0" : request.itemId);
                // A later page starts at the offset that the previous page's token holds.
                final int offset = Util.isEmpty(request.pageToken) ? 0 : Integer.parseInt(request.pageToken);
                // The fields query asks Box for just the attributes that the loop below reads.
                Ion.with(connector.getContext()).load(url)
                        .setHeader("Authorization", String.format("Bearer %s", provider.accessToken))
                        .addQuery("limit", Integer.toString(request.maxResults))
                        .addQuery("offset", Integer.toString(offset))
                        .addQuery("fields", "id,type,name,modified_at,size,item_status")
                        .asJsonObject().withResponse().setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> response) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(response.getHeaders().code(), "failed to get items"));
                        } else {
                            try {
                                JsonArray arr = response.getResult().get("entries").getAsJsonArray();
                                ItemList list = new ItemList();
                                // Offset 0 with 100 entries and total_count 250 gives next 100, so
                                // nextPageToken is "100". Offset 200 with 50 entries gives next
                                // 250, which is not below the total, so no token is set and paging
                                // ends.
                                int next = offset + arr.size();
                                if (next < JsonGet.asInt(response.getResult(), "total_count")) {
                                    list.nextPageToken = Integer.toString(next);
                                }
                                // Filtering happens after paging, so a page can hold fewer than
                                // maxResults items, or none at all, while a nextPageToken is still
                                // set. Paging ends only when the token is absent, not when a page
                                // comes back short.
                                for (int i = 0; i < arr.size(); i++) {
                                    JsonObject obj = arr.get(i).getAsJsonObject();
                                    Item item = new Item();
                                    item.title = JsonGet.asString(obj, "name");
                                    item.itemId = JsonGet.asString(obj, "id");
                                    item.length = JsonGet.asLong(obj, "size");
                                    item.isFolder = JsonGet.asString(obj, "type").equalsIgnoreCase("folder");
                                    item.dateModified = JsonGet.asIsoDate(obj, "modified_at");
                                    // Folders get a fixed content type. A file's type is guessed
                                    // from its name by the inherited getMimeType rather than taken
                                    // from Box.
                                    item.contentType = item.isFolder ? "application/folder" : getMimeType(item.title);
                                    if (item.isFolder || connector.getManager().isMatchingType(item.contentType)) {
                                        list.add(item);
                                    }
                                }
                                success.accept(list);
                            } catch (Exception ex) {
                                failure.accept(ex);
                            }
                        }
                    }
                });
            }
        }, failure);
    }

    @Override
    public void getDownloadInfo(final Item item, final Consumer<DownloadInfo> success, final Consumer<Throwable> failure) {
        getToken(new Consumer<String>() {
            @Override
            public void accept(String accessToken) {
                // No request is made. The download URL is built from the item id, and the fresh
                // token is handed over so the caller can send it when fetching.
                DownloadInfo info = new DownloadInfo();
                info.contentType = item.contentType;
                info.token = accessToken;
                info.downloadUrl = String.format("https://api.box.com/2.0/files/%s/content", item.itemId);
                success.accept(info);
            }
        }, failure);
    }
}
