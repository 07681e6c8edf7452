/*
 * Finishes an OAuth sign-in. It exchanges the authorization code in its arguments for a token,
 * signs the session in with that token, and then makes sure a matching cloud provider record
 * exists before reporting success. Each step runs from the previous step's callback, so the order
 * is fixed: token exchange, sign-in, provider lookup, then provider creation if needed. One
 * failure handler is shared by every step, so an error at any stage removes the fragment and shows
 * the same sign-in error. Its arguments are the "type" int and "code" string set by
 * SigninPanelFragment.onOAuthSuccess.
 */
package mm.android.fragments.signin;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collection;

import mc.android.Consumer;
import mc.android.Session;
import mc.android.cloud.CloudConnector;
import mc.android.cloud.CloudProvider;
import mc.android.cloud.CloudProviderToken;
import mc.android.cloud.CloudProviderType;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class CloudSigninProgressFragment extends ProgressFragment {
    /**
     * Connector for the chosen provider type, looked up once the session service is available.
     */
    private CloudConnector connector;

    public static CloudSigninProgressFragment newInstance(Bundle args) {
        CloudSigninProgressFragment f = new CloudSigninProgressFragment();
        f.setArguments(args);
        return f;
    }
    
    /**
     * Maps a provider type to the provider name passed to signinWithOAuthToken: GDRIVE gives
     * "Google", ONEDRIVE gives "LiveID", and any other type gives an empty string.
     */
    private String getProviderName(CloudProviderType type) {
        String s;
        
        switch(type) {
        case GDRIVE:
            s = "Google";
            break;
        case ONEDRIVE:
            s = "LiveID";
            break;
        default:
            s = "";
        }

        return s;
    }

    @Override
    public void onSessionConnected(final SessionService session) {
        super.onSessionConnected(session);
        
        // Shared by all four asynchronous steps below, so whichever step fails, the user sees only
        // the generic sign-in error.
        final Consumer<Throwable> failure = new Consumer<Throwable>() {
            public void accept(Throwable ex) {
                remove();
                showSimpleAlertDialog(R.string.signin_error_title, R.string.signin_error_message);
            }
        };
        
        // Runs last on either branch of the provider check, with the signed-in session, and tells
        // a MainActivity host that the session changed.
        final Consumer<Session> success = new Consumer<Session>() {
            public void accept(Session obj) {
                remove();

                Activity act = getActivity();
                if (act != null && act instanceof MainActivity)
                    ((MainActivity)act).sessionChanged();
            }
        };

        // The type is stored as an int in the arguments; fromInt turns it back into the enum used
        // both to pick the connector and to match existing providers.
        final CloudProviderType type = CloudProviderType.fromInt(getArguments().getInt("type"));
        connector = session.getCloudProviderManager().getConnectorByType(type);
        connector.obtainToken(getArguments().getString("code"), new Consumer<CloudProviderToken>() {
            @Override
            public void accept(final CloudProviderToken token) {
                session.signinWithOAuthToken(token.accessToken, getProviderName(type), new Consumer<Session>() {
                    @Override
                    public void accept(final Session signedIn) {
                        session.getCloudProviderManager().getProviders(new Consumer<Collection<CloudProvider>>() {
                            @Override
                            public void accept(Collection<CloudProvider> providers) {
                                boolean found = false;
                                for(CloudProvider p : providers)
                                    if (p.type == type && p.label.equalsIgnoreCase(signedIn.getUser().email)) {
                                        found = true;
                                        break;
                                    }
                                
                                // The new provider keeps both tokens and the expiry from the code
                                // exchange. It is labelled with the signed-in email so the check
                                // above finds it on later sign-ins.
                                if (!found) {
                                    CloudProvider p = new CloudProvider();
                                    p.accessToken = token.accessToken;
                                    p.refreshToken = token.refreshToken;
                                    p.label = signedIn.getUser().email;
                                    p.type = type;
                                    p.expiresAt = token.expiresAt;
                                    session.getCloudProviderManager().createProvider(p, new Consumer<CloudProvider>() {
                                        @Override
                                        public void accept(CloudProvider provider) {
                                            // Success is reported only after the provider is
                                            // stored; a create error goes to the shared failure
                                            // handler instead.
                                            success.accept(signedIn);
                                        }
                                    }, failure);
                                }
                                else
                                    success.accept(signedIn);
                            }
                        }, failure);
                        
                    }
                }, failure);                
            }
        }, failure);
    }
}
