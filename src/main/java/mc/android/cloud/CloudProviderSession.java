/*
 * Base for an open connection to one stored account, holding the account and the connector that
 * created it. Subclasses list items and resolve download details, and getToken hands them an
 * access token, first refreshing and persisting it when the stored expiry has passed.
 */
package mc.android.cloud;

import android.webkit.MimeTypeMap;

import java.util.Date;

import mc.android.Consumer;

abstract public class CloudProviderSession {
    protected CloudProvider provider;
    protected CloudConnector connector;

    public CloudProviderSession(CloudProvider provider, CloudConnector connector){
        this.provider = provider;
        this.connector = connector;
    }

    /**
     * A null expiry means the token never expires. Only a time strictly later than expiresAt
     * counts as expired; then the connector refreshes, the new tokens are copied into provider,
     * the row is rewritten through the manager, and the new access token is delivered only after
     * that save succeeds.
     */
    protected void getToken(final Consumer<String> onSuccess, final Consumer<Throwable> onError){
        try {
            if (provider.expiresAt != null) {
                Date currTime = new Date();
                if (currTime.getTime() > provider.expiresAt.getTime()) {
                    connector.refreshToken(provider.refreshToken,
                            new Consumer<CloudProviderToken>() {
                                @Override
                                public void accept(final CloudProviderToken token) {
                                    provider.accessToken = token.accessToken;
                                    provider.refreshToken = token.refreshToken;
                                    provider.expiresAt = token.expiresAt;

                                    connector.getManager().updateProvider(provider,
                                            new Consumer<CloudProvider>() {
                                                @Override
                                                public void accept(CloudProvider obj) {
                                                    onSuccess.accept(token.accessToken);
                                                }
                                            }, onError);
                                }
                            }, onError);
                } else {
                    onSuccess.accept(provider.accessToken);
                }
            } else {
                onSuccess.accept(provider.accessToken);
            }
        } catch (Exception ex){
            onError.accept(ex);
        }
    }
    /**
     * Takes the text after the last dot as the extension, so "docs/report.pdf" gives "pdf"; with
     * no dot, lastIndexOf returns -1 and the whole url is looked up. An extension the platform map
     * doesn't know falls back to application/octet-stream.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = url.substring(url.lastIndexOf(".")+1);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        if(type == null){
            type = "application/octet-stream";
        }
        return type;
    }
    abstract public void getItems(final ItemRequest request,
                                  final Consumer<ItemList> onSuccess,
                                  final Consumer<Throwable> onError);


    abstract public void getDownloadInfo(final Item item,
                                         final Consumer<DownloadInfo> onSuccess,
                                         final Consumer<Throwable> onError);
}
