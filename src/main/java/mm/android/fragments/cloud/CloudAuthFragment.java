/*
 * Shows a cloud provider's OAuth sign-in page in a WebView and reports the result to the parent
 * fragment. When the session connects, onSessionConnected finds the connector for the "type"
 * argument, makes a random state string and loads the provider's authorization URL. WVClient
 * watches every navigation, and once a URL starts with the connector's redirect URL it parses the
 * query and calls the parent's Listener with the error, the authorization code, or a
 * state-mismatch message. The connector and authState fields are set in onSessionConnected and
 * read by WVClient, so redirect handling depends on that call having run first.
 */
package mm.android.fragments.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.android.cloud.CloudConnector;
import mc.android.cloud.CloudProviderType;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

public class CloudAuthFragment extends BaseFragment {
    private View fragView;
    private WebView webView;
    private CloudConnector connector;
    private String authState;

    /**
     * Callbacks the parent fragment implements to learn the sign-in outcome; they are called only
     * when the parent is an instance of this interface.
     */
    public interface Listener {
        void onOAuthSuccess(CloudProviderType type, String code);

        void onOAuthError(CloudProviderType type, String error);
    }

    public static CloudAuthFragment newInstance(Bundle args) {
        CloudAuthFragment f = new CloudAuthFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_cloud_auth, container, false);

        TextView title = (TextView) fragView.findViewById(R.id.panel_title);
        title.setText(getArguments().getString("title"));

        // Removing all WebView cookies means no earlier provider session cookie is sent with the
        // authorization page.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        ImageButton button = (ImageButton) fragView.findViewById(R.id.panel_back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = CloudAuthFragment.this.getActivity();
                // The back button goes through MainActivity's own back handling and does nothing
                // under any other host activity.
                if (act != null && act instanceof MainActivity) {
                    ((MainActivity) act).onBackPressed();
                }
            }
        });

        webView = (WebView) fragView.findViewById(R.id.webview);
        webView.setWebViewClient(new WVClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is on so the provider's login page can run, and form data typed there is not
        // saved by the WebView.
        webSettings.setSaveFormData(false);

        return fragView;
    }

    public class WVClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // Returning true stops the WebView from loading the URL, so only redirect URLs are
            // intercepted while every other page loads normally. The whole URL is lowercased
            // before the prefix test.
            if (url.toLowerCase().startsWith(connector.getRedirectUrl())) {
                Map<String, List<String>> params = getQueryParams(url);
                Fragment pf = getParentFragment();

                // An "error" parameter wins over everything else: its first value is passed on and
                // the state is not checked.
                if (params.get("error") != null) {
                    if (pf instanceof Listener) {
                        ((Listener) pf).onOAuthError(connector.type, params.get("error").get(0));
                    }

                } else {
                    // The returned state string must match the expected one
                    String state = params.get("state").get(0);
                    // The comparison ignores case, and if "state" repeats only its first value
                    // counts.
                    if (state.equalsIgnoreCase(authState)) {
                        String code = params.get("code").get(0);
                        if (pf instanceof Listener) {
                            ((Listener) pf).onOAuthSuccess(connector.type, code);
                        }
                    } else {
                        if (pf instanceof Listener) {
                            ((Listener) pf).onOAuthError(connector.type, getString(R.string.oauth_state_mismatch));
                        }
                    }
                }
                // The redirect counts as handled even when the parent is not a Listener, so the
                // redirect page itself never loads.
                handled = true;
            }
            return handled;
        }

        /**
         * Splits at '?', then on '&', then on '=', URL-decoding keys and values as UTF-8. A key
         * with no '=' maps to an empty string and repeated keys collect their values in order, so
         * "cb?code=a%20b&x&code=c" gives code=["a b","c"] and x=[""]. A URL with no '?' gives an
         * empty map, and only the text between the first and second '?' is read.
         */
        public Map<String, List<String>> getQueryParams(String url) {
            try {
                Map<String, List<String>> params = new HashMap<String, List<String>>();
                String[] urlParts = url.split("\\?");
                if (urlParts.length > 1) {
                    String query = urlParts[1];
                    for (String param : query.split("&")) {
                        String[] pair = param.split("=");
                        String key = URLDecoder.decode(pair[0], "UTF-8");
                        String value = "";
                        if (pair.length > 1) {
                            value = URLDecoder.decode(pair[1], "UTF-8");
                        }

                        List<String> values = params.get(key);
                        if (values == null) {
                            values = new ArrayList<String>();
                            params.put(key, values);
                        }
                        values.add(value);
                    }
                }

                return params;
            } catch (UnsupportedEncodingException ex) {
                throw new AssertionError(ex); // Can't happen
            }
        }
    }

    @Override
    public void onSessionConnected(SessionService session) {
        CloudProviderType type = CloudProviderType.fromInt(getArguments().getInt("type"));
        connector = session.getCloudProviderManager().getConnectorByType(type);
        if (connector != null) {
            // A fresh state string is made for each load and kept in authState so the redirect can
            // be checked against it. With no connector for the type, nothing is loaded.
            authState = Util.randomString(6, 8);
            String authUrl = connector.getAuthUrl(authState);
            webView.loadUrl(authUrl);
        }
    }
}
