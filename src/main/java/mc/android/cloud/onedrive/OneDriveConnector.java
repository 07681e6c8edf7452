/*
 * Runs the OneDrive sign-in and token lifecycle for the cloud layer. getAuthUrl builds the browser
 * authorization URL, obtainToken trades the returned code for tokens, and refreshToken renews
 * them, each as an asynchronous Ion POST whose outcome reaches a success or failure consumer.
 * createProvider chains obtainToken, then getUserInfo, then the manager's createProvider, handing
 * the same failure consumer down so an error at any step ends the chain. Transport errors and
 * non-200 statuses (wrapped in ServiceException) reach failure. connectToProvider wraps a stored
 * provider in a OneDriveSession without any network call.
 */
package mc.android.cloud.onedrive;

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
import mc.android.util.Util;

public class OneDriveConnector extends CloudConnector
{
	private static final String AUTH_ENDPOINT = "https://login.live.com/oauth20_authorize.srf";
	private static final String TOKEN_ENDPOINT = "https://login.live.com/oauth20_token.srf";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	
	public OneDriveConnector(CloudProviderManager manager)
	{
		super(manager);
		
		this.type = CloudProviderType.ONEDRIVE;
		this.name = "OneDrive";
	}

	@Override
	public String getAuthUrl(String state)
	{
		// The scopes are space-separated and encoded together as one query value.
		String scope = "wl.skydrive wl.offline_access wl.emails wl.basic";
		String s = null;
		
		try {
			// The state is inserted without encoding, so callers must pass a value that is already
			// URL-safe.
			s = String.format("%s?client_id=%s&scope=%s&response_type=code&redirect_uri=%s&state=%s&display=ios_phone",
                    AUTH_ENDPOINT,
                    CLIENT_ID,
                    URLEncoder.encode(scope, "UTF-8"),
                    URLEncoder.encode(getRedirectUrl(), "UTF-8"),
                    state);
		}
		catch (Exception ex) {
		}
		
		// Stays null if the encoding step throws, because the catch block leaves s untouched.
		return s;
	}

	@Override
	public void obtainToken(String code, final Consumer<CloudProviderToken> success, final Consumer<Throwable> failure)
	{
		try {
			// Taken before the request is sent, so expiresAt is measured from the send time and
			// runs early by the round trip rather than late.
			final Date d = new Date();
			
			Ion.with(getContext())
				.load("POST", TOKEN_ENDPOINT)
				.setBodyParameter("code", code)
				.setBodyParameter("client_id", CLIENT_ID)
				.setBodyParameter("client_secret", CLIENT_SECRET)
				.setBodyParameter("redirect_uri", getRedirectUrl())
				.setBodyParameter("grant_type", "authorization_code")
				.asJsonObject().withResponse()
		    	.setCallback(new FutureCallback<Response<JsonObject>>() {
		    		@Override
					public void onCompleted(Exception e, Response<JsonObject> response) {
		    			if (e != null) {
		    				failure.accept(e);
		    			}
		    			else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
		    				failure.accept(new ServiceException(response.getHeaders().code(), "failed to obtain token"));
		    			}
		    			else {
		    				// A missing field or a non-numeric expires_in throws here and is
		    				// reported through failure instead of escaping the network callback.
		    				try {
		    					CloudProviderToken token = new CloudProviderToken();
		    					token.refreshToken = JsonGet.asString(response.getResult(), "refresh_token");
		    					token.accessToken = JsonGet.asString(response.getResult(), "access_token");
		    					// expires_in is in seconds: a value of "3600" puts expiresAt
		    					// 3,600,000 ms after d, one hour past the send time.
		    					token.expiresAt = new Date(d.getTime() + Integer.parseInt(JsonGet.asString(response.getResult(), "expires_in")) * 1000);
		    					success.accept(token);
		    				}
		    				catch (Exception ex2) {
		    					failure.accept(ex2);
		    				}
		    			}
		    		}
		    });
		}
		catch (Exception ex) {
			// Catches only errors thrown while building and starting the request; everything after
			// that arrives through the callback.
			failure.accept(ex);
		}
	}

	@Override
	public void refreshToken(String refreshToken, final Consumer<CloudProviderToken> success, final Consumer<Throwable> failure) {
		try {
			// Same exchange as obtainToken, but with the refresh grant and no redirect_uri; the
			// new token is built from whatever the response returns.
			final Date d = new Date();
			
			Ion.with(getContext())
				.load("POST", TOKEN_ENDPOINT)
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
		    			}
		    			else if (response.getHeaders().code() != HttpURLConnection.HTTP_OK) {
		    				failure.accept(new ServiceException(response.getHeaders().code(), "failed to refresh token"));
		    			}
		    			else {
		    				try {
		    					CloudProviderToken token = new CloudProviderToken();
		    					token.refreshToken = JsonGet.asString(response.getResult(), "refresh_token");
		    					token.accessToken = JsonGet.asString(response.getResult(), "access_token");
		    					token.expiresAt = new Date(d.getTime() + Integer.parseInt(JsonGet.asString(response.getResult(), "expires_in")) * 1000);
		    					success.accept(token);
		    				}
		    				catch (Exception ex2) {
		    					failure.accept(ex2);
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
	public void createProvider(String code, final Consumer<CloudProvider> success, final Consumer<Throwable> failure)
	{
		try {
			obtainToken(code, new Consumer<CloudProviderToken>() {
				@Override
				public void accept(final CloudProviderToken tokenInfo) {
					// Uses the freshly issued access token straight away to read the account
					// profile that supplies the provider label.
					getUserInfo(tokenInfo.accessToken, new Consumer<JsonObject>() {
						@Override
						public void accept(JsonObject userObj) {
							CloudProvider p = new CloudProvider();
							
							// The label prefers the preferred email and falls back to the display
							// name, also when the emails object has no preferred address.
							if (userObj.has("emails")) {
								p.label = JsonGet.asString(userObj.get("emails").getAsJsonObject(), "preferred");
							}
							if (Util.isEmpty(p.label)) {
								p.label = userObj.get("name").getAsString();
							}
							
							// The provider takes its tokens and expiry from the exchange, so it
							// can be used without an immediate refresh.
							p.accessToken = tokenInfo.accessToken;
							p.refreshToken = tokenInfo.refreshToken;
							p.expiresAt = tokenInfo.expiresAt;
							p.type = CloudProviderType.ONEDRIVE;
							
							// The manager completes creation and calls success or failure itself.
							getManager().createProvider(p, success, failure);
						}
					}, failure);
				}
			}, failure);
		}
		catch (Exception ex) {
			// Only synchronous errors from starting the chain land here; errors in later steps
			// come through the failure consumer passed down.
			failure.accept(ex);
		}
	}
	
	/**
	 * Fetches the token owner's profile and hands the raw JSON to success without reading any
	 * fields.
	 */
	private void getUserInfo(String token, final Consumer<JsonObject> success, final Consumer<Throwable> failure)
	{
		try {
			Ion.with(getContext())
				.load("https://apis.live.net/v5.0/me")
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
		    				failure.accept(new ServiceException(response.getHeaders().code(), "failed to refresh token"));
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

	@Override
	public void connectToProvider(CloudProvider p, Consumer<CloudProviderSession> success, Consumer<Throwable> failure) {
		// Synchronous and offline: success is called before this method returns.
		success.accept(new OneDriveSession(p, this));
	}
}
