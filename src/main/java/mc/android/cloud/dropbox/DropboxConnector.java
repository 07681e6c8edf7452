/*
 * Connects the app to Dropbox through OAuth2. getAuthUrl builds the consent link, and
 * createProvider runs obtainToken, getUserInfo and the manager's createProvider in turn, with each
 * stage forwarding its errors to one failure consumer. Providers from this flow are stored with an
 * empty refresh token and a null expiry. connectToProvider wraps a stored provider in a
 * DropboxSession.
 */
package mc.android.cloud.dropbox;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.cloud.CloudConnector;
import mc.android.cloud.CloudProvider;
import mc.android.cloud.CloudProviderManager;
import mc.android.cloud.CloudProviderSession;
import mc.android.cloud.CloudProviderToken;
import mc.android.cloud.CloudProviderType;
import mc.android.util.JsonGet;

public class DropboxConnector extends CloudConnector {
    /**
     * The client id goes into the consent link, and both the id and the secret go into the
     * code-exchange POST.
     */
    private final static String CLIENT_ID = "YOUR_DROPBOX_CLIENT_ID";
    private final static String CLIENT_SECRET = "YOUR_DROPBOX_CLIENT_SECRET";
    private final static String AUTH_ENDPOINT = "https://www.dropbox.com/1/oauth2/authorize";
    private final static String TOKEN_ENDPOINT = "https://api.dropbox.com/1/oauth2/token";

    public DropboxConnector(CloudProviderManager manager) {
        super(manager);
        // Sets the inherited type and display name for this connector.
        this.type = CloudProviderType.DROPBOX;
        this.name = "DropBox";
    }

    @Override
    public String getAuthUrl(String state) {
        // Stays null if building the link throws, so callers get null rather than an exception.
        String s = null;
        try {
            // The redirect URL is encoded because it sits inside the query string, and it must
            // equal the redirect_uri posted in obtainToken. The two trailing flags are fixed for
            // every link.
            s = String.format("%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s&force_reapprove=false&disable_signup=true", AUTH_ENDPOINT,
                    CLIENT_ID, URLEncoder.encode(getRedirectUrl(), "UTF-8"), state);
        } catch (Exception ex) {
            // should not happen
        }
        return s;
    }

    @Override
    public void obtainToken(String code, final Consumer<CloudProviderToken> success, final Consumer<Throwable> failure) {
        try {
            final Date d = new Date();
            // A single form POST exchanges the code, and only access_token is read from a
            // successful reply.
            Ion.with(getContext()).load("POST", TOKEN_ENDPOINT)
                    .setBodyParameter("code", code)
                    .setBodyParameter("client_id", CLIENT_ID)
                    .setBodyParameter("client_secret", CLIENT_SECRET)
                    .setBodyParameter("redirect_uri", getRedirectUrl())
                    .setBodyParameter("grant_type", "authorization_code")
                    .asJsonObject().withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> response) {
                            // A non-200 status becomes a ServiceException carrying that status;
                            // transport and parse errors pass through unchanged.
                            if (e != null) {
                                failure.accept(e);
                            } else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                                failure.accept(new ServiceException(response.getHeaders().code(), "failed to obtain token"));
                            } else {
                                try {
                                    CloudProviderToken token = new CloudProviderToken();
                                    token.accessToken = JsonGet.asString(response.getResult(), "access_token");
                                    // Empty rather than null, matching the empty refresh token
                                    // that createProvider stores.
                                    token.refreshToken = "";
                                    token.expiresAt = null; // no expiry and no refresh token
                                    success.accept(token);
                                } catch (Exception ex) {
                                    failure.accept(ex);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            // Only errors thrown while setting up the request land here; later ones come through
            // the callback.
            failure.accept(ex);
        }
    }

    @Override
    public void refreshToken(String refreshToken, final Consumer<CloudProviderToken> success, final Consumer<Throwable> error) {
        // nothing to refresh: tokens carry no expiry or refresh token
    }

    @Override
    public void createProvider(String code, final Consumer<CloudProvider> success, final Consumer<Throwable> failure) {
        try {
            // Each stage starts inside the previous stage's success callback, so a failure
            // anywhere ends the chain and reaches the caller's failure consumer.
            obtainToken(code, new Consumer<CloudProviderToken>() {
                @Override
                public void accept(final CloudProviderToken tokenInfo) {
                    getUserInfo(tokenInfo.accessToken, new Consumer<JsonObject>() {
                        @Override
                        public void accept(JsonObject userObj) {
                            CloudProvider p = new CloudProvider();
                            // Only the access token is carried over from stage one; the refresh
                            // token and expiry are set here directly rather than copied from
                            // tokenInfo.
                            p.accessToken = tokenInfo.accessToken;
                            p.refreshToken =  "";
                            // The account's display_name becomes the provider label.
                            p.label = JsonGet.asString(userObj, "display_name");
                            p.type = CloudProviderType.DROPBOX;
                            p.expiresAt = null; // no expiry
                            // Saving, and the final success or failure report, are left to the
                            // manager.
                            getManager().createProvider(p, success, failure);
                        }
                    }, failure);
                }
            }, failure);
        } catch (Exception ex) {
            failure.accept(ex);
        }
    }

    /**
     * GETs the account record with a bearer token and passes the raw JSON object on. Status
     * handling matches obtainToken.
     */
    private void getUserInfo(String token, final Consumer<JsonObject> success, final Consumer<Throwable> failure) {
        try {
            String url = "https://api.dropbox.com/1/account/info";
            Ion.with(getContext()).load(url)
                    .setHeader("Authorization", String.format("Bearer %s", token))
                    .asJsonObject().withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> response) {
                            if (e != null) {
                                failure.accept(e);
                            } else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                                failure.accept(new ServiceException(response.getHeaders().code(), "failed to get user info"));
                            } else {
                                success.accept(response.getResult());
                            }
                        }
                    });
        } catch (Exception ex) {
            failure.accept(ex);
        }
    }

    @Override
    public void connectToProvider(CloudProvider p, Consumer<CloudProviderSession> success, Consumer<Throwable> failure) {
        // The session is built without a request, so success runs before this method returns and
        // failure is never called.
        success.accept(new DropboxSession(p, this));
    }
}
