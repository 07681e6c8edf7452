/*
 * Hosts one widget, a web page named by an asset's "widgetUrl" metadata, in a WebView and bridges
 * it to the session over a JavaScript channel called AndroidContainer. Once the session connects,
 * the asset is fetched and the page loaded. The page drives the exchange: its "widgetLoaded"
 * message unlocks callJavaScript, which pushes settings, user and meeting state. After that, JSON
 * requests posted by the page are dispatched on the UI thread to the meeting or asset manager, and
 * each reply goes back to the page tagged with the request's refid. Objects a widget stores are
 * assets typed "<widget asset id>:<collection>", which confines each widget to its own objects.
 */
package mm.android.fragments.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;

import mc.android.Consumer;
import mc.android.ItemCollection;
import mc.android.ServiceException;
import mc.android.assets.Asset;
import mc.android.assets.AssetRequest;
import mc.android.cache.MeetingModel;
import mc.android.meetings.Attendee;
import mc.android.meetings.MeetingSession;
import mc.android.services.SessionService;
import mc.android.users.User;
import mc.android.util.Util;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetViewFragment extends BaseFragment {
    private static final String TAG = WidgetViewFragment.class.getSimpleName();
    /**
     * Created in onCreateView; later calls guard against null only in callJavaScript.
     */
    private WebView webView;
    private View fragView;

    /**
     * The widget descriptor, null until the lookup in onSessionConnected succeeds; serializers and
     * object handlers dereference it.
     */
    private Asset asset;
    /**
     * Compared case-insensitively with finished and failing URLs in WVClient to tell the widget's
     * own page apart from other loads.
     */
    private String widgetUrl;
    private WidgetInterface widgetInterface;
    /**
     * Set only when the page posts "widgetLoaded"; until then callJavaScript drops every call, so
     * events raised earlier never reach the page.
     */
    private boolean widgetLoaded = false;

    /**
     * Factory method to create a new instance of the fragment using the provided
     * parameters.
     */
    public static WidgetViewFragment newInstance(Bundle args) {
        WidgetViewFragment f = new WidgetViewFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragView = inflater.inflate(R.layout.fragment_widget_view, container, false);
        // The layout must contain a WebView with id webview, or the calls below throw.
        webView = (WebView)fragView.findViewById(R.id.webview);
        // WVClient blocks in-page navigation and reports when the widget page finishes or fails.
        webView.setWebViewClient(new WVClient());
        // render the web view in software
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required; both the bridge and callJavaScript depend on it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);

        return fragView;
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        // Expects an "assetid" argument. If the lookup fails the page is never loaded, and the
        // error is logged.
        Consumer<Asset> show = new Consumer<Asset>() {
            @Override
            public void accept(Asset asset) {
                WidgetViewFragment.this.asset =  asset;

                // optString returns an empty string when the key is absent, which the check below
                // treats as a missing URL.
                widgetUrl = WidgetViewFragment.this.asset.metaData.optString("widgetUrl");
                if (!Util.isEmpty(widgetUrl)) {
                    // Registered before loadUrl because a WebView exposes an added interface only
                    // to pages loaded after the call.
                    webView.addJavascriptInterface(new WidgetInterface(), "AndroidContainer");
                    webView.loadUrl(widgetUrl);
                } else {
                    Log.e(TAG, "Empty widget URL in the widget descriptor");
                }
            }
        };
        Consumer<Throwable> failed = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Log.e(TAG, "Failed to get the widget", throwable);
            }
        };
        // The presenter's widget is not among an attendee's assets: in a meeting the meeting
        // model finds it, in the local cache or else through the meeting.
        String assetid = this.getArguments().getString("assetid");
        // The choice is re-made each time the session connects, so a session that joins a meeting
        // later uses the meeting model.
        if (session.isMeetingActive()) {
            session.getMeetingModel().getAsset(assetid, show, failed);
        } else {
            session.getAssetCache().getAsset(assetid, show, failed);
        }
    }

    /**
     * The page gets the request's refid, a status code and a message. Non-service errors are
     * reported as "400".
     */
    private void operationFailed(String refid, Throwable ex) {
        // For example, a ServiceException with status 404 sends "404" as a string, and a
        // JSONException sends "400".
        if (ex instanceof ServiceException) {
            ServiceException sex = (ServiceException)ex;
            callJavaScript("mm.widget.operationFailed", refid, Integer.toString(sex.getStatusCode()), ex.getMessage());
        } else {
            callJavaScript("mm.widget.operationFailed", refid, "400", ex.getMessage());
        }
    }

    private void operationSucceeded(String refid, JSONObject data) {
        // data is inserted as raw JSON text, so the page receives an object, not a string.
        callJavaScript("mm.widget.operationSucceeded", refid, data);
    }

    private void configureWidget() {
        // The page receives the descriptor's "settings" object, or {} when it has none.
        callJavaScript("mm.widget.configure", serializeSettings());
    }

    public void meetingConnected() {
        callJavaScript("mm.widget.meetingConnected", serializeMeetingState());
    }

    public void meetingDisconnected() {
        callJavaScript("mm.widget.meetingDisconnected");
    }

    public void meetingSuspended() {
        callJavaScript("mm.widget.meetingSuspended");
    }

    public void meetingResumed() {
        callJavaScript("mm.widget.meetingResumed", serializeMeetingState());
    }

    public void userInfoUpdated() {
        callJavaScript("mm.widget.userInfoUpdated", serializeUserInfo());
    }

    public void attendeeJoined(Attendee att) {
        callJavaScript("mm.widget.attendeeJoined", serializeAttendee(att));
    }
    public void attendeeLeft(Attendee att) {
        callJavaScript("mm.widget.attendeeLeft", serializeAttendee(att));
    }
    public void attendeeChanged(Attendee att) {
        callJavaScript("mm.widget.attendeeChanged", serializeAttendee(att));
    }
    /**
     * The boolean is written as a bare true or false literal; the page-side name is
     * canPresentUpdated, not canShareChanged.
     */
    public void canShareChanged(boolean value) {
        this.callJavaScript("mm.widget.canPresentUpdated", value);
    }

    public void messageReceived(String widgetid, JSONObject message) {
        // Messages addressed to another widget, or arriving before the asset is known, are
        // ignored; the id comparison ignores case.
        if (asset != null && !Util.isEmpty(widgetid) && widgetid.equalsIgnoreCase(this.asset.id))
            callJavaScript("mm.widget.messageReceived", message);
    }

    private JSONObject serializeSettings() {
        // The returned object is the asset's own settings instance, not a copy.
        JSONObject object = asset.metaData.optJSONObject("settings");
        if (object == null)
            object = new JSONObject();

        return object;
    }

    private JSONObject serializeMeetingState() {
        JSONObject state = new JSONObject();
        // Outside a meeting this returns {}, which is what meetingConnected and meetingResumed
        // then send.
        if (this.getSession().isMeetingActive()) {
            JSONObject attendees;
            try {
                MeetingSession ms = this.getSession().getMeetingSession();
                state.put("meetingid", ms.getMeeting().id);
                state.put("roomid", ms.getMeeting().roomid);
                state.put("attid", ms.getMeeting().attid);
                state.put("organizerid", ms.getMeeting().organizerid);
                state.put("canPresent", ms.canPresent());

                // A presenter reports its own device id as presenter instead of the one recorded
                // on the meeting.
                if (this.getArguments().getBoolean("presenter"))
                    state.put("presenterid", this.getSession().getDevice().id);
                else
                    state.put("presenterid", ms.getMeeting().presenterid);

                // Attendees are keyed by attendee id, so the page can look one up directly.
                attendees = new JSONObject();
                for (Attendee att : ms.getAttendees()) {
                    attendees.put(att.id, serializeAttendee(att));
                }

                state.put("attendees", attendees);
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to serialize meeting state for widget", ex);
            }
        }

        return state;
    }

    private JSONObject serializeAttendee(Attendee att) {
        JSONObject json = new JSONObject();
        try {
            json.put("attid", att.id);
            json.put("deviceid", att.deviceid);
            json.put("displayName", att.displayName);
            json.put("state", att.state.toString());
            json.put("avState", "OFFLINE"); // A/V is always reported as offline
            // A userid that Util.isEmpty reports as empty is sent as "" so the key is always
            // present.
            json.put("userid", Util.isEmpty(att.userid)?"":att.userid);
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to serialize attendee for widget", ex);
        }

        return json;
    }

    private JSONObject serializeUserInfo() {
        JSONObject json = new JSONObject();
        try {
            User user = this.getSession().getUserInfo();

            json.put("userid", user.id);
            // The user's username is sent under the "roomid" key.
            json.put("roomid", user.username);
            json.put("deviceid", this.getSession().getDevice().id);
            json.put("firstName", user.firstName);
            json.put("lastName", user.lastName);
            json.put("accountType", user.accountType.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to serialize user info for widget", ex);
        }

        return json;
    }

    private JSONObject serializeObject(Asset obj) {
        JSONObject json = new JSONObject();
        try {
            // Re-parsing the metadata's text builds a separate object, so the "_id" and
            // "_collection" keys added below stay out of the stored asset.
            json = new JSONObject(obj.metaData.toString());
            json.put("_id", obj.id);
            // The collection name is read back from the title that createObject stored.
            json.put("_collection", obj.title);

        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize an object for widget", e);
        }
        return json;
    }

    private boolean isWidgetObject(Asset obj) {
        // For example, with widget id "w1", an object typed "w1:notes" passes, while "w2:notes" or
        // a null object fails; getObjectById, updateObject and deleteObject use this check.
        return obj != null && asset != null && obj.type != null
                && obj.type.startsWith(String.format("%s:", asset.id));
    }

    private void raiseWidgetLoaded() {
        // Reached from page finish or page error, so a page that fails to load still counts as
        // loaded here.
        if (this.getArguments().getBoolean("presenter")) { // for presenter, raise widget change event
            Activity act = getActivity();
            if (act != null && act instanceof MainActivity) {
                Bundle args = this.getArguments();
                // This writes the title into the fragment's own arguments bundle before passing it
                // on, so the change persists in the fragment.
                args.putString("title", asset.title);
                ((MainActivity) act).widgetLoaded(args);
            }
        } else if (this.getSession().isMeetingActive()) { // for other participants, report the resource as displayed (only in a meeting)
            getSession().getMeetingSession().resourceDisplayed();
        }
    }

    public class WidgetInterface {
        @JavascriptInterface
        public void postMessage(final String msg) {
            final Activity act = getActivity();
            // When the fragment is detached there is no activity, and the message is dropped
            // without a reply.
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processMessage(msg);
                    }
                });
            }
        }

        @JavascriptInterface
        public void onError(final String msg) {
            final Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processError(msg);
                    }
                });
            }
        }
    }

    public class WVClient extends WebViewClient  {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the app handled the link, so the page can never
            // navigate away from the widget.
            return true;
        }

        @Override
        public void onPageFinished (WebView view, String urlArg) {
            String url = null;
            // Only one trailing slash is removed, so ".../w/" matches a widgetUrl of ".../w".
            if (urlArg.endsWith("/"))
                url = urlArg.substring(0, urlArg.length()-1);
            else
                url = urlArg;

            if (url != null && url.equalsIgnoreCase(widgetUrl)) {
                raiseWidgetLoaded();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The failing URL is compared without trimming a trailing slash.
            if (failingUrl != null && failingUrl.equalsIgnoreCase(widgetUrl)) {
                raiseWidgetLoaded();
            }
        }
    }

    private void callJavaScript(String methodName, Object ...params) {
        // Calls made before the page's "widgetLoaded" message, or before the view exists, are
        // dropped rather than queued.
        if (this.widgetLoaded && webView != null) {
            final StringBuilder stringBuilder = new StringBuilder();
            // For example, ("mm.widget.operationFailed", "r1", "400", "bad") becomes
            // javascript:try{mm.widget.operationFailed("r1","400","bad")}catch(error){AndroidContainer.onError(error.message);}.
            stringBuilder.append("javascript:try{");
            stringBuilder.append(methodName);
            stringBuilder.append("(");
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                if (param instanceof String) {
                    // escaped as a JavaScript string literal
                    stringBuilder.append(JSONObject.quote((String) param));
                } else {
                    try {
                        // JSON objects and booleans go in as literal text; a null parameter makes
                        // toString throw, and the catch below writes '' in its place.
                        stringBuilder.append(param.toString());
                    } catch (Exception e) {
                        stringBuilder.append("''");
                    }
                }
                if (i + 1 < params.length) {
                    stringBuilder.append(",");
                }
            }
            // A script error is reported back through the bridge's onError and ends up logged by
            // processError.
            stringBuilder.append(")}catch(error){AndroidContainer.onError(error.message);}");
            // Loading a javascript: URL runs the script in the current page without replacing it.
            webView.loadUrl(stringBuilder.toString());
        }
    }

    private void processError(String message) {
        Log.e(TAG, "Encountered an error when calling JavaScript: " + message);
    }

    private void processMessage(String message) {
        try {
            JSONObject jsonMessage = new JSONObject(message);

            String method = jsonMessage.optString("method");
            final String refid = jsonMessage.optString("refid");
            // Every request except "widgetLoaded" needs a refid, since without one no reply could
            // be matched; such messages get no answer at all.
            if (Util.isEmpty(method) || (Util.isEmpty(refid) && !method.equalsIgnoreCase("widgetLoaded")))
                return;

            // Without an authenticated session only messaging and the load handshake are allowed;
            // storage requests get a 403 reply.
            if (!this.getSession().isAuthenticated() && !method.equalsIgnoreCase("sendMessage") && !method.equalsIgnoreCase("widgetLoaded")) {
                operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_FORBIDDEN, "access denied"));
            } else if (method.equalsIgnoreCase("widgetLoaded")) {
                // The flag is set before the pushes below, or callJavaScript would drop them.
                widgetLoaded = true;
                configureWidget();

                userInfoUpdated();

                if (this.getSession().isMeetingActive())
                    meetingConnected();
                else
                    meetingDisconnected();
            } else if (method.equalsIgnoreCase("sendMessage")) {
                // A missing "to" becomes an empty string and is passed on as it is.
                String attid = jsonMessage.optString("to");
                JSONObject data = jsonMessage.optJSONObject("data");
                if (data == null) {
                    operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid parameters"));
                } else if (this.getSession().isMeetingActive()) {
                    getSession().getMeetingSession().sendWidgetMessage(this.asset.id, attid, data, new Consumer<Integer>() {
                        @Override
                        public void accept(Integer obj) {
                            operationSucceeded(refid, new JSONObject());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) {
                            operationFailed(refid, ex);
                        }
                    });
                } else {
                    operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "cannot send messages outside of a meeting"));
                }
            } else if (method.equalsIgnoreCase("createObject")) {
                String collection = jsonMessage.optString("collection");
                if (Util.isEmpty(collection)) {
                    operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "collection name is reqiured"));
                } else {
                    JSONObject data = jsonMessage.optJSONObject("object");
                    if (data == null) {
                        operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "an object is required"));
                    } else {
                        Asset obj = new Asset();
                        // For example, widget "w1" and collection "notes" give type "w1:notes",
                        // which getObjects queries and isWidgetObject checks.
                        obj.type = String.format("%s:%s", this.asset.id, collection);
                        obj.title = collection;
                        obj.metaData = data;
                        obj.contentType = MeetingModel.WIDGET_CONTENT_TYPE + "-object";
                        getSession().getAssetManager().createAsset(obj, new Consumer<Asset>() {
                            @Override
                            public void accept(Asset obj) {
                                operationSucceeded(refid, serializeObject(obj));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable ex) {
                                operationFailed(refid, ex);
                            }
                        });
                    }
                }


            } else if (method.equalsIgnoreCase("getObjects")) {
                // Missing values read as 0, so start defaults to 0 and a missing limit is rejected
                // below.
                int start = jsonMessage.optInt("start");
                int limit = jsonMessage.optInt("limit");
                String collection = jsonMessage.optString("collection");
                if (Util.isEmpty(collection) || limit < 1) {
                    operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid parameters"));
                } else {
                    AssetRequest request = new AssetRequest();
                    request.start = start;
                    request.limit = limit;
                    request.types.add(String.format("%s:%s", this.asset.id, collection));
                    getSession().getAssetManager().getAssets(request, new Consumer<ItemCollection<Asset>>() {
                        @Override
                        public void accept(ItemCollection<Asset> assets) {
                            try {
                                JSONObject data = new JSONObject();
                                JSONArray items = new JSONArray();
                                for (Asset obj : assets.items) {
                                    items.put(serializeObject(obj));
                                }
                                data.put("items", items);
                                operationSucceeded(refid, data);
                            } catch (JSONException ex) {
                                operationFailed(refid, ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) {
                            operationFailed(refid, ex);
                        }
                    });
                }
            } else if (method.equalsIgnoreCase("getObjectById")) {
                String objid = jsonMessage.optString("objid");
                if (Util.isEmpty(objid)) {
                    operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid parameters"));
                } else {
                    getSession().getAssetManager().getAsset(objid, new Consumer<Asset>() {
                        @Override
                        public void accept(Asset obj) {
                            // An object belonging to another widget is reported as not found
                            // rather than as forbidden.
                            if (isWidgetObject(obj))
                                operationSucceeded(refid, serializeObject(obj));
                            else
                                operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_NOT_FOUND, "object not found"));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) {
                            operationFailed(refid, ex);
                        }
                    });
                }
            } else if (method.equalsIgnoreCase("updateObject")) {
                final JSONObject data = jsonMessage.optJSONObject("object");
                if (data == null) {
                    operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid parameters"));
                } else {
                    final String objid = data.optString("_id");
                    if (Util.isEmpty(objid))
                        operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid parameters"));
                    else {
                        // These keys are added by serializeObject on the way out and are stripped
                        // so they are not stored as metadata.
                        data.remove("_id");
                        data.remove("_collection");
                        // The object is fetched first so that an id belonging to another widget is
                        // refused before anything is written.
                        getSession().getAssetManager().getAsset(objid, new Consumer<Asset>() {
                            @Override
                            public void accept(Asset existing) {
                                if (!isWidgetObject(existing)) {
                                    operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_NOT_FOUND, "object not found"));
                                    return;
                                }
                                // Only the id and the new metadata are sent; the stored type and
                                // title are not set on this object.
                                Asset obj = new Asset();
                                obj.id = objid;
                                obj.metaData = data;
                                getSession().getAssetManager().updateAsset(obj, new Consumer<Asset>() {
                                    @Override
                                    public void accept(Asset obj) {
                                        operationSucceeded(refid, serializeObject(obj));
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable ex) {
                                        operationFailed(refid, ex);
                                    }
                                });
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable ex) {
                                operationFailed(refid, ex);
                            }
                        });
                    }
                }
            } else if (method.equalsIgnoreCase("deleteObject")) {
                final String objid = jsonMessage.optString("objid");
                if (Util.isEmpty(objid)) {
                    operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid parameters"));
                } else {
                    getSession().getAssetManager().getAsset(objid, new Consumer<Asset>() {
                        @Override
                        public void accept(Asset existing) {
                            // Ownership is checked before the delete, for the same reason as in
                            // updateObject.
                            if (!isWidgetObject(existing)) {
                                operationFailed(refid, new ServiceException(HttpURLConnection.HTTP_NOT_FOUND, "object not found"));
                                return;
                            }
                            getSession().getAssetManager().deleteAsset(objid, new Consumer<Integer>() {
                                @Override
                                public void accept(Integer obj) {
                                    operationSucceeded(refid, new JSONObject());
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable ex) {
                                    operationFailed(refid, ex);
                                }
                            });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) {
                            operationFailed(refid, ex);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Parse errors and runtime failures in a handler end here and are only logged, so the
            // page's request gets no answer.
            Log.e(TAG, "Failed to process widget message", ex);
        }
    }
}
