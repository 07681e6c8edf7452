/*
 * Wraps the server's asset endpoints: creating, listing, reading, updating and deleting assets,
 * uploading a file, listing renditions and downloading. Each method builds a request from the
 * session's base URL, sends it without blocking, and calls exactly one of its two consumers. A
 * transport exception goes straight to failure, and an unexpected status becomes a
 * ServiceException. Otherwise the body is parsed by a handler, and the handler's field goes to
 * success. Upload chains three requests in order: fetch upload info, post the multipart file to
 * the URL that info names, then optionally hit a callback URL. The only state held is the session.
 */
package mc.android.impl;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Locale;

import mc.android.Consumer;
import mc.android.ItemCollection;
import mc.android.NameValue;
import mc.android.ServiceException;
import mc.android.assets.Asset;
import mc.android.assets.AssetRequest;
import mc.android.assets.Rendition;
import mc.android.assets.UploadInfo;
import mc.android.util.Util;

public class AssetManager implements mc.android.assets.AssetManager {

    /**
     * Supplies the server base URL, the request builders used for every call, and the Android
     * context that download falls back to for self-signed URLs.
     */
    private final Session session;

    public AssetManager(Session session) {
        this.session = session;
    }

    @Override
    public void createAsset(Asset document, Consumer<Asset> success, Consumer<Throwable> failure) {

        // Creation is a POST to the collection URL with the asset's fields sent as body
        // parameters.
        Builders.Any.B b = this.session.getRequestBuilder("POST", String.format("%s/assets", this.session.getServerUrl()));

        b.setBodyParameter("type", document.type);
        b.setBodyParameter("filename", document.filename);
        b.setBodyParameter("title", document.title);
        b.setBodyParameter("tags", document.tags);
        b.setBodyParameter("notes", document.notes);
        b.setBodyParameter("contentType", document.contentType);
        // metaData is optional and sent as its string form; skipping it when null avoids calling
        // toString on null.
        if (document.metaData != null)
            b.setBodyParameter("metaData", document.metaData.toString());

        // The import pair is sent only when both values are non-empty. For example, an importUrl
        // with an empty importToken sends neither field, so a half-specified import never reaches
        // the server.
        if (!Util.isEmpty(document.importToken) && !Util.isEmpty(document.importUrl)) {
            b.setBodyParameter("importUrl", document.importUrl);
            b.setBodyParameter("importToken", document.importToken);
        }

        // Only a 200 counts as success here; any other status, including other 2xx codes, is
        // reported as a ServiceException carrying that code.
        b.asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to create an asset"));
                        } else {
                            // The response body is expected to describe a single asset, which the
                            // handler exposes through its asset field.
                            AssetHandler handler = new AssetHandler();
                            handler.parse(result.getResult());
                            success.accept(handler.asset);
                        }
                    }
                });
    }

    @Override
    public void getAssets(AssetRequest request, Consumer<ItemCollection<Asset>> success, Consumer<Throwable> failure) {
        // Listing is a GET on the collection URL with the filter passed as query parameters.
        Builders.Any.B b = this.session.getRequestBuilder("GET", String.format("%s/assets", this.session.getServerUrl()));

        b.addQuery("limit", Integer.toString(request.limit));
        // request.state and request.scope are converted with toString, so both must be set before
        // calling.
        b.addQuery("state", request.state.toString());
        b.addQuery("scope", request.scope.toString());

        // Each entry in types becomes its own repeated "type" parameter, so types ["a","b"]
        // produces type=a&type=b; an empty list adds no type filter.
        for (String type : request.types)
            b.addQuery("type", type);

        // The timestamp filter is added only when present, so an empty value means no timestamp
        // restriction.
        if (!Util.isEmpty(request.timestamp))
            b.addQuery("timestamp", request.timestamp);

        b.asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get assets"));
                        } else {
                            AssetHandler handler = new AssetHandler();
                            handler.parse(result.getResult());
                            // Success receives the collection the handler parsed from the body,
                            // not a single asset.
                            success.accept(handler.assets);
                        }
                    }
                });
    }

    @Override
    public void getAsset(String assetid, Consumer<Asset> success, Consumer<Throwable> failure) {

        // The asset id is inserted into the path by String.format as given, with no URL encoding.
        this.session.getRequestBuilder("GET", String.format("%s/assets/%s", this.session.getServerUrl(), assetid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get asset"));
                        } else {
                            AssetHandler handler = new AssetHandler();
                            handler.parse(result.getResult());
                            success.accept(handler.asset);
                        }
                    }
                });
    }

    @Override
    public void deleteAsset(String docid, Consumer<Integer> success, Consumer<Throwable> failure) {
        // Deletion expects 204 No Content; a 200 here would be reported as a failure.
        this.session.getRequestBuilder("DELETE", String.format("%s/assets/%s", this.session.getServerUrl(), docid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to delete asset"));
                        } else {
                            // Callers receive 200 on success even though the server answered 204,
                            // matching the success code reported by uploadAsset.
                            success.accept(HttpURLConnection.HTTP_OK);
                        }
                    }
                });
    }

    @Override
    public void updateAsset(Asset document, Consumer<Asset> success, Consumer<Throwable> failure) {
        // Updates are a POST to the asset's own URL, keyed by document.id, and send only the
        // editable fields; type, filename and contentType are not resent.
        Builders.Any.B b = this.session.getRequestBuilder("POST", String.format("%s/assets/%s", this.session.getServerUrl(), document.id));

        b.setBodyParameter("title", document.title);
        b.setBodyParameter("tags", document.tags);
        b.setBodyParameter("notes", document.notes);
        // shared is converted with toString, so it must be non-null.
        b.setBodyParameter("shared", document.shared.toString());
        if (document.metaData != null)
            b.setBodyParameter("metaData", document.metaData.toString());

        b.asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to update asset"));
                        } else {
                            AssetHandler handler = new AssetHandler();
                            handler.parse(result.getResult());
                            success.accept(handler.asset);
                        }
                    }
                });
    }

    /**
     * First step of uploadAsset: asks the server where and how the file should be uploaded for the
     * given asset.
     */
    private void getUploadInfo(String docid, Consumer<UploadInfo> success, Consumer<Throwable> failure) {
        this.session.getRequestBuilder("GET", String.format("%s/assets/%s/uploadInfo", this.session.getServerUrl(), docid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get asset upload info"));
                        } else {
                            UploadInfoHandler handler = new UploadInfoHandler();
                            handler.parse(result.getResult());
                            success.accept(handler.info);
                        }
                    }
                });
    }

    @Override
    public void uploadAsset(String docid, File file, Consumer<Integer> success, Consumer<Throwable> failure) {
        // The caller's failure consumer is passed straight through, so an error fetching upload
        // info ends the chain before any file is sent.
        getUploadInfo(docid, new Consumer<UploadInfo>() {
            @Override
            public void accept(UploadInfo info) {
                // The upload target comes from the server's upload info, not the session base URL,
                // but still goes through the session's request builder.
                Builders.Any.B b = AssetManager.this.session.getRequestBuilder("POST", info.uploadUrl);

                // Every parameter and header from upload info is copied onto the request before
                // the file part is attached.
                for (NameValue nv : info.params)
                    b.setMultipartParameter(nv.name, nv.value);

                for (NameValue h : info.headers)
                    b.setHeader(h.name, h.value);

                // The file travels as a multipart part named "file", alongside the upload-info
                // parameters.
                b.setMultipartFile("file", file);

                b.asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (e != null) {
                                    failure.accept(e);
                                } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                                    failure.accept(new ServiceException(result.getHeaders().code(), "failed to upload asset"));
                                } else if (Util.isEmpty(info.callbackUrl)) {
                                    success.accept(HttpURLConnection.HTTP_OK);
                                } else {
                                    AssetManager.this.session.getRequestBuilder("GET", info.callbackUrl).asString()
                                            .withResponse()
                                            .setCallback(new FutureCallback<Response<String>>() {
                                                @Override
                                                public void onCompleted(Exception e, Response<String> result) {
                                                    if (e != null) {
                                                        failure.accept(e);
                                                    } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                                                        failure.accept(new ServiceException(result.getHeaders().code(), "failed to invoke upload callback"));
                                                    } else {
                                                        success.accept(HttpURLConnection.HTTP_OK);
                                                    }
                                                }
                                            });
                                }
                            }
                        });
            }
        }, failure);
    }

    @Override
    public void getRenditions(String docid, Consumer<java.util.Collection<Rendition>> success, Consumer<Throwable> failure) {
        // Renditions are fetched from a sub-resource of the asset and handed over as a collection
        // parsed by RenditionHandler.
        this.session.getRequestBuilder("GET", String.format("%s/assets/%s/renditions", this.session.getServerUrl(), docid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get asset renditions"));
                        } else {
                            RenditionHandler handler = new RenditionHandler();
                            handler.parse(result.getResult());
                            success.accept(handler.renditions);
                        }
                    }
                });
    }

    /**
     * Unlike the other methods this returns the request's future, which the caller can keep to
     * track or cancel the download.
     */
    @Override
    public Future<File> download(String url, File destination, Consumer<Integer> progress, Consumer<File> success, Consumer<Throwable> failure) {
        try {
            Builders.Any.B b;

            // URLs carrying their own signature are loaded without the session's request setup
            if (!url.toLowerCase(Locale.US).contains("signature=")) {
                b = this.session.getRequestBuilder("GET", url);
            } else {
                b = Ion.with(this.session.getContext()).load("GET", url);
            }

            b.progress(new ProgressCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    // Only the downloaded byte count is passed on, narrowed to int; the total is
                    // not reported.
                    progress.accept((int) downloaded);
                }
            });

            // The response is written straight to the destination file, and the callback reports
            // either that file or the error.
            return b.write(destination)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e == null)
                                success.accept(result);
                            else
                                failure.accept(e);
                        }
                    });

        } catch (Exception ex) {
            // Exceptions thrown while building or starting the request are routed to the failure
            // consumer rather than propagated.
            failure.accept(ex);
        }

        // Reached only after such an exception, so a null return means no download was started.
        return null;
    }
}
