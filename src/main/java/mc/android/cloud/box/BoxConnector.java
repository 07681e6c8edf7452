/*
 * Connects the app to Box through OAuth2 and turns a user's consent into a stored provider.
 * getAuthUrl builds the browser link, and the code that comes back feeds createProvider.
 * createProvider runs obtainToken, then getUserInfo with the new access token, and finally hands
 * the filled CloudProvider to the manager. Each stage forwards its errors to the same failure
 * consumer. refreshToken swaps a refresh token for a new token pair at the same token endpoint,
 * and connectToProvider wraps a stored provider in a BoxSession, which does the file calls.
 */
package mc.android.cloud.box;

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

public class BoxConnector extends CloudConnector {

    /**
     * The client id goes into the consent link, and both the id and the secret go into every token
     * request body.
     */
    private final static String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    private final static String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    /**
     * The authorize endpoint is opened in the browser for consent; the token endpoint takes form
     * POSTs for both the code exchange and the refresh.
     */
    private final static String AUTH_ENDPOINT = "https://app.box.com/api/oauth2/authorize";
    private final static String TOKEN_ENDPOINT = "https://api.box.com/oauth2/token";

    public BoxConnector(CloudProviderManager manager) {
        super(manager);
        this.type = CloudProviderType.BOX;
        this.name = "Box";
    }

    @Override
    public String getAuthUrl(String state) {
        // Stays null if building the link throws, so callers get null rather than an exception.
        String s = null;
        try {
            // The redirect URL is URL-encoded because it is itself a URL inside a query string. It
            // has to match the redirect_uri that obtainToken later posts in plain form.
            s = String.format("%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s", AUTH_ENDPOINT,
                    CLIENT_ID, URLEncoder.encode(getRedirectUrl(), "UTF-8"), state);
        } catch (Exception ex) {
            // should not happen
        }
        return s;
    }

    @Override
    public void obtainToken(String code, final Consumer<CloudProviderToken> success, final Consumer<Throwable> failure) {
        try {
            // Taken before the request is sent, so the computed expiry counts from the request
            // time and lands slightly before the server's real expiry, never after it.
            final Date d = new Date();
            // Exchanges the one-time authorization code for tokens with a form-encoded POST; the
            // callback runs once the request completes.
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
                            // There are three outcomes: a transport or parse error from Ion is
                            // passed on as is, a non-200 status is wrapped in a ServiceException
                            // with that status, and a 200 body is read into a token.
                            if (e != null) {
                                failure.accept(e);
                            } else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                                failure.accept(new ServiceException(response.getHeaders().code(), "failed to obtain token"));
                            } else {
                                try {
                                    CloudProviderToken token = new CloudProviderToken();
                                    token.refreshToken = JsonGet.asString(response.getResult(), "refresh_token");
                                    token.accessToken = JsonGet.asString(response.getResult(), "access_token");
                                    // expires_in is parsed as seconds and turned into
                                    // milliseconds. With expires_in "3600" and d at time T,
                                    // expiresAt is T + 3,600,000 ms. A missing or non-numeric
                                    // value throws here and reaches failure through the catch
                                    // below.
                                    token.expiresAt = new Date(d.getTime() + Integer.parseInt(JsonGet.asString(response.getResult(), "expires_in")) * 1000);
                                    success.accept(token);
                                } catch (Exception ex) {
                                    failure.accept(ex);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            // Catches only errors raised while building or starting the request; anything after
            // that arrives through the callback.
            failure.accept(ex);
        }
    }

    @Override
    public void refreshToken(String refreshToken, final Consumer<CloudProviderToken> success, final Consumer<Throwable> failure) {
        try {
            final Date d = new Date();
            // Differs from the code exchange only in the grant type and in sending the refresh
            // token with no redirect URL. The expiry again counts from d, taken before sending.
            Ion.with(getContext()).load("POST", TOKEN_ENDPOINT)
                    .setBodyParameter("refresh_token", refreshToken)
                    .setBodyParameter("client_id", CLIENT_ID)
                    .setBodyParameter("client_secret", CLIENT_SECRET)
                    .setBodyParameter("grant_type", "refresh_token")
                    .asJsonObject().withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> response) {
                            if (e != null) {
                                failure.accept(e);
                            } else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                                failure.accept(new ServiceException(response.getHeaders().code(), "failed to refresh token"));
                            } else {
                                try {
                                    CloudProviderToken token = new CloudProviderToken();
                                    // The refresh token is read from this response too, so the
                                    // returned token carries whatever refresh token the server
                                    // sent back, not the one passed in.
                                    token.refreshToken = JsonGet.asString(response.getResult(), "refresh_token");
                                    token.accessToken = JsonGet.asString(response.getResult(), "access_token");
                                    token.expiresAt = new Date(d.getTime() + Integer.parseInt(JsonGet.asString(response.getResult(), "expires_in")) * 1000);
                                    success.accept(token);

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

    @Override
    public void createProvider(String code, final Consumer<CloudProvider> success, final Consumer<Throwable> failure) {
        try {
            // This is stage one of three. Each stage starts only inside the previous stage's
            // success callback, so the steps run strictly in order and a failure at any stage ends
            // the chain.
            obtainToken(code, new Consumer<CloudProviderToken>() {
                @Override
                public void accept(final CloudProviderToken tokenInfo) {
                    getUserInfo(tokenInfo.accessToken, new Consumer<JsonObject>() {
                        @Override
                        public void accept(JsonObject userObj) {
                            CloudProvider p = new CloudProvider();
                            p.accessToken = tokenInfo.accessToken;
                            p.refreshToken = tokenInfo.refreshToken;
                            p.expiresAt = tokenInfo.expiresAt;
                            p.type = CloudProviderType.BOX;
                            // The Box login becomes the provider's label; the tokens and expiry
                            // are copied unchanged from stage one.
                            p.label = JsonGet.asString(userObj, "login");
                            // Saving is left to the manager, which reports the final result
                            // through the caller's own success and failure consumers.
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
     * Fetches the current user's profile with a bearer-token GET and passes the raw JSON object
     * on. Status handling is the same as in the token calls.
     */
    private void getUserInfo(String token, final Consumer<JsonObject> success, final Consumer<Throwable> failure) {
        try {
            String url = "https://api.box.com/2.0/users/me";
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
        // Builds the session directly with no network call, so success runs before this method
        // returns and failure is never called.
        success.accept(new BoxSession(p, this));
    }
}
