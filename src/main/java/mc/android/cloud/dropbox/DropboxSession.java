/*
 * Lists and searches Dropbox folders and prepares downloads for one stored provider. getItems
 * calls list when the request has no query and search otherwise. Both send a GET with the
 * provider's stored access token and feed the returned entries through processItems. processItems
 * builds Items keyed by escaped path and keeps folders plus the files whose types the manager
 * accepts. getDownloadInfo makes no request and pairs a content URL with a token from getToken.
 */
package mc.android.cloud.dropbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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

public class DropboxSession extends CloudProviderSession {
    /**
     * SimpleDateFormat is not thread-safe, and this shared static instance is used by every
     * session. It parses dates like "Sat, 21 Aug 2010 22:31:20 +0000", in English whatever the
     * device's language.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    public DropboxSession(CloudProvider provider, CloudConnector connector) {
        super(provider, connector);
    }

    /**
     * Searches under the folder in request.itemId, or from the root when it is empty, for entries
     * matching request.query. The reply is a bare JSON array, so it is read with asJsonArray.
     */
    private void search(final ItemRequest request, final Consumer<ItemList> success, final Consumer<Throwable> failure) {
        try {
            String url = "https://api.dropbox.com/1/search/auto";
            if (!Util.isEmpty(request.itemId)) {
                // The id is joined on with no separator, so it has to carry its own leading slash.
                url = String.format("%s%s", url, request.itemId);
            }
            Builders.Any.B builder = Ion.with(connector.getContext()).load(url)
                    .addQuery("query", request.query);

            // Deleted entries are excluded, and the token stored on the provider is sent directly
            // without going through getToken.
            builder.addQuery("include_deleted", "false");
            builder.setHeader("Authorization", String.format("Bearer %s", provider.accessToken));
            builder.asJsonArray().withResponse()
                    .setCallback(new FutureCallback<Response<JsonArray>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonArray> response) {
                            if (e != null) {
                                failure.accept(e);
                            } else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                                failure.accept(new ServiceException(response.getHeaders().code(), "failed to search"));
                            } else {
                                try {
                                    // Any exception from processItems is routed to failure,
                                    // including one thrown by the success consumer that
                                    // processItems calls.
                                    processItems(response.getResult(), success);
                                } catch (Exception ex) {
                                    failure.accept(ex);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            failure.accept(ex);
        }
    }

    /**
     * Lists the children of one folder, or of the root when itemId is empty. list=true asks
     * Dropbox to include the folder's contents in the metadata reply.
     */
    private void list(final ItemRequest request, final Consumer<ItemList> success, final Consumer<Throwable> failure) {
        try {
            String url = "https://api.dropbox.com/1/metadata/auto";
            if (!Util.isEmpty(request.itemId)) {
                url = String.format("%s%s", url, request.itemId);
            }
            Builders.Any.B builder = Ion.with(connector.getContext()).load(url)
                    .addQuery("list", "true");
            builder.addQuery("include_deleted", "false");
            builder.setHeader("Authorization", String.format("Bearer %s", provider.accessToken));
            builder.asJsonObject().withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> response) {
                            if (e != null) {
                                failure.accept(e);
                            } else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                                failure.accept(new ServiceException(response.getHeaders().code(), "failed to get items"));
                            } else {
                                try {
                                    // for normal requests, Dropbox returns contents part of the result JSON. For search, it returns the array itself
                                    JsonArray arr = response.getResult().get("contents").getAsJsonArray();
                                    processItems(arr, success);
                                } catch (Exception ex) {
                                    failure.accept(ex);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            failure.accept(ex);
        }
    }

    /**
     * Builds the result list from Dropbox metadata entries and calls success itself, so callers
     * wrap it only to catch errors. An entry without a path field throws, and the callers turn
     * that into a failure.
     */
    private void processItems(JsonArray arr, Consumer<ItemList> success) {
        ItemList list = new ItemList();
        for (int i = 0; i < arr.size(); i++) {
            JsonObject obj = arr.get(i).getAsJsonObject();
            String path = obj.get("path").getAsString();
            Item item = new Item();
            // The title is the last path segment: "/Music/song.mp3" gives "song.mp3". A path with
            // no slash is kept whole, because lastIndexOf returns -1 and the substring starts at
            // 0.
            item.title = path.substring(path.lastIndexOf("/") + 1);
            // The escaped full path serves as the item id, and list, search and getDownloadInfo
            // append it to their URLs.
            item.itemId = Util.escapeURIPathParam(path);
            // The content type comes from Dropbox's mime_type field, not from the file name.
            item.contentType = JsonGet.asString(obj, "mime_type");
            item.length = JsonGet.asLong(obj, "bytes");
            item.isFolder = JsonGet.asBoolean(obj, "is_dir");
            item.dateModified = dateFromString(JsonGet.asString(obj, "modified"));
            // Folders always pass; files pass only when the manager accepts their content type.
            if (item.isFolder || connector.getManager().isMatchingType(item.contentType)) {
                list.add(item);
            }
        }
        success.accept(list);
    }

    @Override
    public void getItems(final ItemRequest request, final Consumer<ItemList> success, final Consumer<Throwable> failure) {
        // A null or empty query means a plain folder listing.
        if (Util.isEmpty(request.query)) {
            list(request, success, failure);
        } else {
            search(request, success, failure);
        }
    }

    /**
     * Returns null instead of throwing when the string is missing or in another format, so the
     * item simply has no date. Every exception from parse is swallowed.
     */
    private Date dateFromString(String dateStr) {
        Date date = null;
        try {
            date = dateFormat.parse(dateStr);
        } catch (Exception ex) {
        }
        return date;
    }

    @Override
    public void getDownloadInfo(final Item item, final Consumer<DownloadInfo> success, final Consumer<Throwable> failure) {
        // The token comes through getToken here, unlike list and search, which read it straight
        // from the provider.
        getToken(new Consumer<String>() {
            @Override
            public void accept(String accessToken) {
                DownloadInfo info = new DownloadInfo();
                info.contentType = item.contentType;
                info.token = accessToken;
                // Files are fetched from the separate content host, with the escaped path appended
                // after "auto".
                info.downloadUrl = String.format("https://api-content.dropbox.com/1/files/auto%s", item.itemId);
                success.accept(info);
            }
        }, failure);
    }
}
