/*
 * Runs a Bayeux publish/subscribe client over a single websocket. connect() opens the socket, the
 * open callback sends a handshake, and handleCometMessages reacts to each reply by updating shared
 * state and notifying the Listener or per-channel consumers. Channel registrations in
 * subscribedChannels survive reconnects. The pending and open sets track what the current session
 * has sent and had confirmed, and they are cleared whenever the session ends. A successful
 * handshake stores the clientId, starts the repeating connect exchange and resends every
 * registration that is not yet pending or open. When the socket ends unexpectedly, reconnect()
 * schedules retries on a Handler until a handshake succeeds or the attempt limit is reached.
 */
package mc.android.comet;

import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import mc.android.Consumer;
import mc.android.ServiceException;

@SuppressWarnings("unused")
public class CometClient {
    private static final String TAG = "CometClient";
    /**
     * Sentinel stored for channels subscribed without a handler; the published-data branch
     * compares against it by identity and routes that data to Listener.onMessage instead.
     */
    private static final Consumer<JsonObject> nullHandler = new Consumer<JsonObject>() {
        public void accept(JsonObject obj) {
        }
    };

    private String serverUrl;
    private String clientId;
    /**
     * Backs generateUniqueMessageId and is never reset, so ids keep growing across reconnects for
     * the life of the instance.
     */
    private int sentMessageCount;

    /**
     * Channels the server has confirmed in this session; published messages are delivered only for
     * these channels.
     */
    private Set<String> openChannelSubscriptions;
    /**
     * Channels whose subscribe request was written but not yet answered; this keeps
     * subscribePendingSubscriptions from sending a duplicate request.
     */
    private Set<String> pendingChannelSubscriptions;
    /**
     * Caller registrations by channel name, kept across reconnects so the next handshake can
     * resubscribe them; they are removed only by a confirmed unsubscribe or by an unsubscribe
     * while disconnected.
     */
    private HashMap<String, Consumer<JsonObject>> subscribedChannels;
    /**
     * Optional ext objects keyed by channel name, attached to both subscribe requests and
     * publishes on that channel.
     */
    private HashMap<String, JsonObject> channelExtensions;

    /**
     * Set true by a successful handshake or connect reply and false after a socket end or a
     * confirmed disconnect; publishing and immediate subscribing depend on it.
     */
    private boolean connected;
    private WebSocket websocket;
    /**
     * Runs delayed reconnect attempts; it is created in the constructor, so it posts to the Looper
     * of the thread that built the client.
     */
    private Handler retryHandler;
    /**
     * Counts retries since the last successful handshake, which resets it to zero.
     */
    private int retryAttempt;
    /**
     * Delay before each retry, in milliseconds as postDelayed takes it.
     */
    private int retryInterval;
    private int maximumRetryAttempts;
    private boolean shouldRetryConnection;
    private Listener listener;

    public interface Listener {
        public void onConnected(String url);

        public void onDisconnected(Throwable ex);

        public void onMessage(String subscriptionName, JsonObject data);

        public void onSubscribed(String subscriptionName);

        public void onUnsubscribed(String subscriptionName);

        public void onError(Throwable ex);
    }

    public CometClient(final String url) {
        // Allows up to 500 retries one second apart between successful handshakes; see
        // reconnect().
        maximumRetryAttempts = 500;
        retryInterval = 1000;
        sentMessageCount = 0;
        shouldRetryConnection = true;
        retryAttempt = 0;
        retryHandler = new Handler();
        connected = false;
        serverUrl = url;
        openChannelSubscriptions = new HashSet<String>();
        pendingChannelSubscriptions = new HashSet<String>();
        subscribedChannels = new HashMap<String, Consumer<JsonObject>>();
        channelExtensions = new HashMap<String, JsonObject>();
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setExtension(String key, JsonObject ext) {
        channelExtensions.put(key, ext);
    }

    public void removeExtension(String key) {
        channelExtensions.remove(key);
    }

    public void sendMessage(String channel, JsonObject data) {
        sendBayeuxPublishMessage(channel, data, null);
    }

    public void sendMessage(String channel, JsonObject data, JsonObject ext) {
        sendBayeuxPublishMessage(channel, data, ext);
    }

    /**
     * Changes the server URL only when no session or socket exists; otherwise it returns false and
     * keeps the current URL.
     */
    public boolean connectToUrl(String url) {
        if (connected || websocket != null) return false;

        serverUrl = url;
        return connect();
    }

    /**
     * Returns true once an open has been started, not when it succeeds; success is reported later
     * through Listener.onConnected after the handshake reply.
     */
    public boolean connect() {
        if (connected || websocket != null) return false;

        connectToWebSocket();
        return true;
    }

    /**
     * Only asks the server to end the session; the socket is closed and state is cleared when the
     * successful disconnect reply arrives in handleCometMessages, and because that path removes
     * the end callback, no retry follows.
     */
    public void disconnect() {
        sendBayeuxDisconnectMessage();
    }

    public void subscribe(final String channel) {
        subscribe(channel, null);
    }

    /**
     * A new channel is registered, with nullHandler when handler is null, and subscribed at once
     * if connected, otherwise at the next handshake. An existing channel with a non-null handler
     * only has its handler replaced, with no new request. An existing channel with a null handler
     * is left unchanged.
     */
    public void subscribe(final String channel, Consumer<JsonObject> handler) {
        if (handler != null && subscribedChannels.containsKey(channel)) {
            subscribedChannels.put(channel, handler);
        } else if (!subscribedChannels.containsKey(channel)) {
            if (handler != null) subscribedChannels.put(channel, handler);
            else subscribedChannels.put(channel, nullHandler);
            if (connected) sendBayeuxSubscribeMessageWithChannel(channel);
        }
    }

    /**
     * While connected, the registration stays until the server confirms the unsubscribe, so data
     * may still arrive in the meantime; while disconnected, it is dropped locally and will not be
     * resubscribed.
     */
    public void unsubscribe(String channel) {
        if (!subscribedChannels.containsKey(channel)) return;

        if (connected) {
            sendBayeuxUnsubscribeMessageWithChannel(channel);
        } else {
            subscribedChannels.remove(channel);
            pendingChannelSubscriptions.remove(channel);
        }
    }

    /**
     * Closes any existing socket and cancels queued retries first. A failed open schedules another
     * retry; a successful one stores the socket, installs the message, end and close callbacks,
     * and then starts the handshake.
     */
    private void connectToWebSocket() {
        disconnectFromWebSocket();

        AsyncHttpClient.getDefaultInstance().websocket(serverUrl, "comet", new AsyncHttpClient.WebSocketConnectCallback() {
            public void onCompleted(final Exception ex, final WebSocket webSocket) {
                if (ex != null) {
                    reconnect();
                } else {
                    CometClient.this.websocket = webSocket;

                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        public void onStringAvailable(String s) {
                            try {
                                // Bayeux replies arrive as a JSON array of messages, and any other
                                // top-level JSON is ignored; an exception while handling one
                                // message is logged and skips the rest of that frame.
                                JsonElement elem = new JsonParser().parse(s);
                                if (elem.isJsonArray()) {
                                    handleCometMessages(elem.getAsJsonArray());
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Failed to handle message", ex);
                            }
                        }
                    });

                    webSocket.setEndCallback(new CompletedCallback() {
                        public void onCompleted(final Exception ex) {
                            try {
                                // The server closed the socket or it failed: subscriptions must be
                                // re-sent after the next handshake, so both sets are cleared while
                                // subscribedChannels keeps the caller's registrations. The dead socket
                                // is dropped so the retry's connect() can open a new one.
                                connected = false;
                                websocket = null;
                                clearSubscriptions();
                                if (listener != null) listener.onDisconnected(ex);
                                reconnect();
                            } catch (Exception ee) {
                                Log.e(TAG, "Failed to process reconnect", ee);
                            }
                        }
                    });

                    // The websocket library reports a close by the server or the network only
                    // here, so it is handled as the end of the socket; a deliberate close has
                    // removed the end callback first, and an end already handled has dropped it.
                    webSocket.setClosedCallback(new CompletedCallback() {
                        public void onCompleted(final Exception ex) {
                            CompletedCallback end = webSocket.getEndCallback();
                            if (end != null && CometClient.this.websocket == webSocket) end.onCompleted(ex);
                        }
                    });

                    // Sent only after the callbacks are installed, so the reply is handled by the
                    // string callback above.
                    sendBayeuxHandshakeMessage();
                }
            }
        });
    }

    /**
     * Removing the end callback before close keeps a deliberate close from being treated as a
     * failure that would clear state and schedule a retry; clearing websocket lets connect() run
     * again.
     */
    private void disconnectFromWebSocket() {
        invalidateRetryHandler();

        if (websocket != null) {
            websocket.setEndCallback(null);
            websocket.close();
            websocket = null;
        }
    }

    /**
     * Forgets per-session subscription state only; subscribedChannels is kept so registrations are
     * resent after the next handshake.
     */
    private void clearSubscriptions() {
        pendingChannelSubscriptions.clear();
        openChannelSubscriptions.clear();
    }

    /**
     * Dispatches each object by its channel: meta channels are matched case-insensitively and
     * update session state, and anything else is treated as published data. Non-object elements
     * are skipped.
     */
    public void handleCometMessages(JsonArray messages) {
        for (JsonElement elem : messages) {
            if (!elem.isJsonObject()) continue;

            CometMessage message = new CometMessage(elem.getAsJsonObject());

            //Handshake
            if (message.channel.equalsIgnoreCase(MCometClientBayeuxChannelHandshake)) {
                if (message.successful) {
                    // Resets the retry budget, and stores the returned clientId before the connect
                    // and subscribe messages that carry it are sent.
                    retryAttempt = 0;
                    clientId = message.clientId;
                    connected = true;
                    if (listener != null) listener.onConnected(serverUrl);
                    sendBayeuxConnectMessage();
                    subscribePendingSubscriptions();
                } else {
                    if (listener != null)
                        listener.onError(new ServiceException(String.format("Comet client couldn't handshake with server. %s", message.error)));
                }
            }

            //Connect
            else if (message.channel.equalsIgnoreCase(MCometClientBayeuxChannelConnect)) {
                if (message.successful) {
                    connected = true;
                    // Each successful connect reply is answered with another connect, which keeps
                    // the exchange going for the life of the session.
                    sendBayeuxConnectMessage();
                } else {
                    if (listener != null)
                        listener.onError(new ServiceException(String.format("Comet client couldn't connect to server. %s", message.error)));
                }
            }

            //Disconnect
            else if (message.channel.equalsIgnoreCase(MCometClientBayeuxChannelDisconnect)) {
                if (message.successful) {
                    // Closes the socket with its end callback removed, so this intended disconnect
                    // does not trigger reconnect().
                    disconnectFromWebSocket();
                    connected = false;
                    clearSubscriptions();
                    if (listener != null) listener.onDisconnected(null);
                } else {
                    if (listener != null)
                        listener.onError(new ServiceException(String.format("Comet client couldn't disconnect from server. %s", message.error)));
                }
            }

            //Subscribe
            else if (message.channel.equalsIgnoreCase(MCometClientBayeuxChannelSubscribe)) {
                // The request has been answered either way, so it leaves the pending set; after a
                // failure the channel is neither pending nor open, and the next handshake sends it
                // again.
                pendingChannelSubscriptions.remove(message.subscription);

                if (message.successful) {
                    openChannelSubscriptions.add(message.subscription);
                    if (listener != null) listener.onSubscribed(message.subscription);
                } else {
                    if (listener != null)
                        listener.onError(new ServiceException(String.format("Comet client couldn't subscribe channel %s with server. %s", message.subscription, message.error)));
                }
            }

            //Unsubscribe
            else if (message.channel.equalsIgnoreCase(MCometClientBayeuxChannelUnsubscribe)) {
                if (message.successful) {
                    openChannelSubscriptions.remove(message.subscription);
                    // Only a confirmed unsubscribe drops the caller's registration, so after a
                    // failed one the channel stays subscribed.
                    subscribedChannels.remove(message.subscription);
                    if (listener != null) listener.onUnsubscribed(message.subscription);
                } else {
                    if (listener != null)
                        listener.onError(new ServiceException(String.format("Comet client couldn't unsubscribe channel %s with server. %s", message.subscription, message.error)));
                }
            }

            //Published Data
            else {
                // Exact, case-sensitive match against confirmed channels; data for channels still
                // pending or already unsubscribed is only logged.
                if (openChannelSubscriptions.contains(message.channel)) {
                    Consumer<JsonObject> consumer = subscribedChannels.get(message.channel);
                    // A registered consumer receives the data even when it is null, while the
                    // Listener fallback gets only non-null data. For example, subscribe("/chat",
                    // null) stores nullHandler, so data on /chat goes to onMessage.
                    if (consumer != null && consumer != nullHandler) {
                        consumer.accept(message.data);
                    } else if (listener != null && message.data != null) {
                        listener.onMessage(message.channel, message.data);
                    }
                } else {
                    Log.d(TAG, "No match for channel " + message.channel);
                }
            }
        }
    }

    /**
     * Advertises four transport types, although the connect message always names websocket; no
     * clientId is sent because the reply supplies it.
     */
    public void sendBayeuxHandshakeMessage() {
        JsonArray supportedTypes = new JsonArray();
        supportedTypes.add(new JsonPrimitive(MCometClientBayeuxConnectionTypeWebSocket));
        supportedTypes.add(new JsonPrimitive(MCometClientBayeuxConnectionTypeLongPolling));
        supportedTypes.add(new JsonPrimitive(MCometClientBayeuxConnectionTypeCallbackPolling));
        supportedTypes.add(new JsonPrimitive(MCometClientBayeuxConnectionTypeIFrame));

        JsonObject message = new JsonObject();
        message.addProperty(MCometClientBayeuxMessageChannelKey, MCometClientBayeuxChannelHandshake);
        message.addProperty(MCometClientBayeuxMessageVersionKey, MCometClientBayeuxVersion);
        message.addProperty(MCometClientBayeuxMessageMinimumVersionKey, MCometClientBayeuxMinimumVersion);
        message.add(MCometClientBayeuxMessageSupportedConnectionTypesKey, supportedTypes);
        writeMessageToWebSocket(message);
    }

    /**
     * Carries the clientId from the last successful handshake.
     */
    public void sendBayeuxConnectMessage() {
        JsonObject message = new JsonObject();
        message.addProperty(MCometClientBayeuxMessageChannelKey, MCometClientBayeuxChannelConnect);
        message.addProperty(MCometClientBayeuxMessageClientIdKey, clientId);
        message.addProperty(MCometClientBayeuxMessageConnectionTypeKey, MCometClientBayeuxConnectionTypeWebSocket);
        writeMessageToWebSocket(message);
    }

    /**
     * Called after each successful handshake, when the sets have been cleared by the previous
     * session's end, so every registration is resent. For example, with /a and /b registered and
     * /a already pending, only /b is sent.
     */
    public void subscribePendingSubscriptions() {
        for (String channel : subscribedChannels.keySet()) {
            if (!pendingChannelSubscriptions.contains(channel) && !openChannelSubscriptions.contains(channel)) {
                sendBayeuxSubscribeMessageWithChannel(channel);
            }
        }
    }

    /**
     * The channel's stored ext, when set, travels with the request. The channel is marked pending
     * after the write even if the send failed, since the write reports no errors.
     */
    private void sendBayeuxSubscribeMessageWithChannel(String channel) {
        JsonObject message = new JsonObject();
        message.addProperty(MCometClientBayeuxMessageChannelKey, MCometClientBayeuxChannelSubscribe);
        message.addProperty(MCometClientBayeuxMessageClientIdKey, clientId);
        message.addProperty(MCometClientBayeuxMessageSubscriptionKey, channel);

        JsonObject extensions = channelExtensions.get(channel);
        if (extensions != null) message.add(MCometClientBayeuxMessageExtensionKey, extensions);
        writeMessageToWebSocket(message);
        pendingChannelSubscriptions.add(channel);
    }

    /**
     * Leaves local state untouched; the registration is removed when the successful reply is
     * handled.
     */
    public void sendBayeuxUnsubscribeMessageWithChannel(String channel) {
        JsonObject message = new JsonObject();
        message.addProperty(MCometClientBayeuxMessageChannelKey, MCometClientBayeuxChannelUnsubscribe);
        message.addProperty(MCometClientBayeuxMessageClientIdKey, clientId);
        message.addProperty(MCometClientBayeuxMessageSubscriptionKey, channel);
        writeMessageToWebSocket(message);
    }

    /**
     * Needs a live session; otherwise nothing is sent and the Listener gets an error with HTTP
     * status 400. An explicit ext wins over the channel's stored extension, and each message takes
     * the next counter value as its id.
     */
    private void sendBayeuxPublishMessage(String channel, JsonObject data, JsonObject ext) {
        if (connected && websocket != null) {
            String messageid = generateUniqueMessageId();

            JsonObject message = new JsonObject();
            message.addProperty(MCometClientBayeuxMessageChannelKey, channel);
            message.addProperty(MCometClientBayeuxMessageClientIdKey, clientId);
            message.add(MCometClientBayeuxMessageDataKey, data);
            message.addProperty(MCometClientBayeuxMessageIdKey, messageid);
            if (ext != null)
                message.add(MCometClientBayeuxMessageExtensionKey, ext);
            else if (channelExtensions.containsKey(channel))
                message.add(MCometClientBayeuxMessageExtensionKey, channelExtensions.get(channel));
            writeMessageToWebSocket(message);
        } else {
            if (listener != null)
                listener.onError(new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "CometClient not connected to server"));
        }
    }

    private void sendBayeuxDisconnectMessage() {
        JsonObject message = new JsonObject();
        message.addProperty(MCometClientBayeuxMessageChannelKey, MCometClientBayeuxChannelDisconnect);
        message.addProperty(MCometClientBayeuxMessageClientIdKey, clientId);
        writeMessageToWebSocket(message);
    }

    /**
     * Send failures are logged and swallowed, so no caller learns that a message was not written.
     */
    private void writeMessageToWebSocket(JsonObject message) {
        try {
            websocket.send(message.toString());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to send message", ex);
        }
    }

    /**
     * Increments before formatting, so the first id is "1", then "2", and so on.
     */
    private String generateUniqueMessageId() {
        sentMessageCount++;
        return Integer.toString(sentMessageCount);
    }

    private void invalidateRetryHandler() {
        // A null token removes every pending callback and message on this handler, which cancels
        // all queued retries.
        retryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Schedules a single retry after retryInterval while under the limit. The attempt is counted
     * when it runs and is skipped if a session was set up in the meantime. With the defaults,
     * attempts 1 through 500 run about a second apart, and if the 500th fails, nothing more is
     * scheduled.
     */
    private void reconnect() {
        if (shouldRetryConnection && retryAttempt < maximumRetryAttempts) {
            retryHandler.postDelayed(
                    new Runnable() {
                        public void run() {
                            if (!connected) {
                                retryAttempt++;
                                connect();
                            }
                        }
                    },

                    retryInterval
            );
        }
    }


    //
    //Static Constants
    //

    private static final String MCometClientBayeuxChannelHandshake = "/meta/handshake";
    private static final String MCometClientBayeuxChannelConnect = "/meta/connect";
    private static final String MCometClientBayeuxChannelDisconnect = "/meta/disconnect";
    private static final String MCometClientBayeuxChannelSubscribe = "/meta/subscribe";
    private static final String MCometClientBayeuxChannelUnsubscribe = "/meta/unsubscribe";

    /**
     * JSON field names of Bayeux messages; CometMessage reads the same names as literals when
     * parsing replies.
     */
    private static final String MCometClientBayeuxMessageChannelKey = "channel";
    private static final String MCometClientBayeuxMessageVersionKey = "version";
    private static final String MCometClientBayeuxMessageMinimumVersionKey = "minimumVersion";
    private static final String MCometClientBayeuxMessageSupportedConnectionTypesKey = "supportedConnectionTypes";
    private static final String MCometClientBayeuxMessageClientIdKey = "clientId";
    private static final String MCometClientBayeuxMessageConnectionTypeKey = "connectionType";
    private static final String MCometClientBayeuxMessageSubscriptionKey = "subscription";
    private static final String MCometClientBayeuxMessageExtensionKey = "ext";
    private static final String MCometClientBayeuxMessageDataKey = "data";
    private static final String MCometClientBayeuxMessageIdKey = "id";

    private static final String MCometClientBayeuxConnectionTypeWebSocket = "websocket";
    private static final String MCometClientBayeuxConnectionTypeLongPolling = "long-polling";
    private static final String MCometClientBayeuxConnectionTypeCallbackPolling = "callback-polling";
    private static final String MCometClientBayeuxConnectionTypeIFrame = "iframe";

    /**
     * Sent in every handshake as the version and minimumVersion fields.
     */
    private static final String MCometClientBayeuxVersion = "1.0";
    private static final String MCometClientBayeuxMinimumVersion = "1.0beta";
}
