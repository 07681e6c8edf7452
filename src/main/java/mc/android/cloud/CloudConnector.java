/*
 * Base class for the per-service connectors that the manager registers: each subclass supplies the
 * authorization URL, the token exchange and refresh calls, provider creation and the opening of a
 * session, all reporting through a success and a failure callback rather than a return value. The
 * only shared state is the owning manager, through which a connector reaches the session service
 * as its Android context.
 */
package mc.android.cloud;

import android.content.Context;

import mc.android.Consumer;

abstract public class CloudConnector {
    private CloudProviderManager manager;
    private static final String REDIRECT_URL = "https://dev.example";

    public CloudProviderType type;
    public String name;

    public CloudConnector(CloudProviderManager manager){
        this.manager = manager;
    }
    public CloudProviderManager getManager(){
        return manager;
    }
    /**
     * The session service returned by the manager also serves as the Android context.
     */
    public Context getContext(){
        return this.manager.getSessionService();
    }
    public String getRedirectUrl(){
        return REDIRECT_URL;
    }
    abstract public String getAuthUrl(String state);
    abstract public void obtainToken(String authCode,
                                     Consumer<CloudProviderToken> onSuccess,
                                     Consumer<Throwable> onFailure);
    abstract public void refreshToken(String refreshToken,
                                      Consumer<CloudProviderToken> onSuccess,
                                      Consumer<Throwable> onFailure);
    abstract public void createProvider(String authCode,
                                        Consumer<CloudProvider> onSuccess,
                                        Consumer<Throwable> onFailure);

    abstract public void connectToProvider(final CloudProvider provider,
                                           final Consumer<CloudProviderSession> onSuccess,
                                           final Consumer<Throwable> onFailure);

}
