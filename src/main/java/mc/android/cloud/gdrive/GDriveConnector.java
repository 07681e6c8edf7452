/*
 * Connects the app to Google Drive through OAuth 2.0. It builds the browser authorization URL,
 * trades the returned code for tokens, refreshes access tokens and opens sessions. createProvider
 * chains obtainToken and then getUserInfo, and only when both succeed does it pass a filled
 * CloudProvider to the manager. Every failure along the chain goes to the same failure consumer.
 * All network calls run asynchronously through Ion, so results arrive in callbacks rather than as
 * return values. getAuthUrl and obtainToken both take the redirect URL from getRedirectUrl, which
 * keeps the value sent in the code exchange equal to the one used for authorization, as OAuth
 * requires.
 */
package mc.android.cloud.gdrive;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.cloud.CloudConnector;
import mc.android.cloud.CloudProvider;
import mc.android.cloud.CloudProviderManager;
import mc.android.cloud.CloudProviderSession;
import mc.android.cloud.CloudProviderToken;
import mc.android.cloud.CloudProviderType;
import mc.android.util.JsonGet;

public class GDriveConnector extends CloudConnector {
	private static final String TAG = GDriveConnector.class.getSimpleName();
	
	/**
	 * The token endpoint handles both the code exchange and the refresh; the grant_type parameter
	 * selects which.
	 */
	private static final String AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/auth";
    private static final String TOKEN_ENDPOINT = "https://accounts.google.com/o/oauth2/token";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    
    public GDriveConnector(CloudProviderManager manager) {
    	super(manager);
    	
    	// These inherited fields mark this connector as the Google Drive one.
    	this.type = CloudProviderType.GDRIVE;
    	this.name = "Google Drive";
    }
    
    @Override
    public String getAuthUrl(String state) {
    	// Stays null if URL encoding throws, because the exception is swallowed, so a caller gets
    	// null instead of an error.
    	String authUrl = null;
    	
    	try {
    		// The scopes are separated by spaces: openid, email and profile let getUserInfo read
    		// the account email, and the drive scope grants access to the user's files.
    		String scope = "openid email profile https://www.googleapis.com/auth/drive";

    		// access_type=offline asks for a refresh token, and approval_prompt=force shows
    		// consent again so one is issued even on a repeat sign-in; state is passed through
    		// unencoded and returned on the redirect.
    		authUrl = String.format("%s?client_id=%s&" 
    				+ "response_type=code&scope=%s&redirect_uri=%s&state=%s&access_type=offline&approval_prompt=force"
    				, AUTH_ENDPOINT
    				, CLIENT_ID
    				, URLEncoder.encode(scope, "UTF-8")
    				, URLEncoder.encode(getRedirectUrl(), "UTF-8")
    				, state);
    	}
    	catch (Exception ignore) {
    	}
    	
    	return authUrl;
    }
    
    /**
     * Runs three asynchronous steps in order: code to token, token to user info, then storing the
     * provider through the manager; the first step that fails calls failure and stops the chain.
     */
    @Override
    public void createProvider(String code, final Consumer<CloudProvider> success, final Consumer<Throwable> failure) {
    	try {
	    	obtainToken(code, 
	    			new Consumer<CloudProviderToken>() {
						@Override
						public void accept(final CloudProviderToken tokenInfo) {
							getUserInfo(tokenInfo.accessToken, 
			    					new Consumer<JsonObject>() {
										@Override
										public void accept(JsonObject userObj) {
											CloudProvider p = new CloudProvider();
											p.accessToken = tokenInfo.accessToken;
											p.refreshToken = tokenInfo.refreshToken;
											p.expiresAt = tokenInfo.expiresAt;
											p.type = CloudProviderType.GDRIVE;
											
											// The account's email address becomes the provider's
											// label.
											p.label = JsonGet.asString(userObj, "email");
											
								    		// The manager's own result goes straight to the
								    		// caller's success or failure consumer.
								    		getManager().createProvider(p, success, failure);
										}
			    					}
			    					, failure);
						}
	    			}
	    			, failure);
    	}
    	catch (Exception ex) {
    		// Catches only errors thrown while starting the request; errors that occur later
    		// arrive through the callbacks instead.
    		failure.accept(ex);
    	}
    }
    
    @Override
    public void obtainToken(String code, final Consumer<CloudProviderToken> success, final Consumer<Throwable> failure) {
    	try {
    		// The time is taken before sending, so expiry is counted from the request and errs
    		// early. For example, expires_in 3600 gives expiresAt = d + 3,600,000 ms.
    		final java.util.Date d = new java.util.Date();
			Ion.with(this.getContext())
				.load("POST", TOKEN_ENDPOINT)
				.setBodyParameter("code", code)
				.setBodyParameter("client_id", CLIENT_ID)
				.setBodyParameter("client_secret", CLIENT_SECRET)
				.setBodyParameter("redirect_uri", getRedirectUrl())
				.setBodyParameter("grant_type", "authorization_code")
				.asJsonObject()
				.withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonObject> response) {
						// e covers transport and parse errors, while any status other than 200
						// becomes a ServiceException that carries the code.
						if (e != null) {
							failure.accept(e);
						}
						else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
							failure.accept(new ServiceException(response.getHeaders().code(), "failed to get refresh token"));
						}
						else {
							try {
				    			JsonObject json = response.getResult();
				    			CloudProviderToken token = new CloudProviderToken();
				    			token.refreshToken = JsonGet.asString(json, "refresh_token");
				    			token.accessToken = JsonGet.asString(json, "access_token");
				    			// expires_in is read as a string and parsed, so a missing or
				    			// non-numeric value throws and reaches failure through the catch
				    			// below.
				    			token.expiresAt = new java.util.Date(d.getTime() + Integer.parseInt(JsonGet.asString(json, "expires_in")) * 1000);
				    			
				    			success.accept(token);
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

    /**
     * Uses grant_type refresh_token, which needs no code or redirect_uri.
     */
    @Override
    public void refreshToken(String refreshToken, final Consumer<CloudProviderToken> success, final Consumer<Throwable> failure) {
    	try {
    		// A refresh response carries no new refresh token, so the returned token keeps the
    		// one passed in, which callers store again.
    		final java.util.Date d = new java.util.Date();
			Ion.with(this.getContext())
				.load("POST", TOKEN_ENDPOINT)
				.setBodyParameter("refresh_token", refreshToken)
				.setBodyParameter("client_id", CLIENT_ID)
				.setBodyParameter("client_secret", CLIENT_SECRET)
				.setBodyParameter("grant_type", "refresh_token")
				.asJsonObject()
				.withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonObject> response) {
						if (e != null) {
							failure.accept(e);
						}
						else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
							failure.accept(new ServiceException(response.getHeaders().code(), "failed to get refresh token"));
						}
						else {
							try {
				    			CloudProviderToken token = new CloudProviderToken();
				    			token.accessToken = JsonGet.asString(response.getResult(), "access_token");
				    			token.refreshToken = refreshToken;
				    			token.expiresAt = new java.util.Date(d.getTime() + Integer.parseInt(JsonGet.asString(response.getResult(), "expires_in")) * 1000);
				    			
				    			success.accept(token);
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

    /**
     * Fetches the OpenID Connect profile for the account, sending the access token as a query
     * parameter, and hands the raw JSON to success.
     */
    private void getUserInfo(String token, final Consumer<JsonObject> success, final Consumer<Throwable> failure) {
    	try {
	    	String url = String.format("https://www.googleapis.com/plus/v1/people/me/openIdConnect?access_token=%s", token);
			Ion.with(this.getContext())
				.load(url)
				.asJsonObject()
				.withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonObject> response) {
						if (e != null) {
							failure.accept(e);
						}
						else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
							failure.accept(new ServiceException(response.getHeaders().code(), "failed to get user info"));
						}
						else {
							success.accept(response.getResult());
						}
					}
				});
	    }
    	catch (Exception ex) {
			failure.accept(ex);
    	}
    }
    
	/**
	 * Makes no network call: the session is built directly from the stored provider, so success is
	 * always called and failure never is.
	 */
	@Override
	public void connectToProvider(CloudProvider p, Consumer<CloudProviderSession> success, Consumer<Throwable> failure) {
		success.accept(new GDriveSession(p, this));
	}

}
