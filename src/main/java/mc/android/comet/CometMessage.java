/*
 * Copies one Bayeux message object into public fields, so CometClient can branch on channel,
 * successful, subscription, error and data without reading the JSON again.
 */
package mc.android.comet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;

import mc.android.util.JsonGet;

@SuppressWarnings("unused")
public class CometMessage {
    public String id;
    public String channel;
    public String clientId;

    public JsonArray supportedConnectionTypes;
    public JsonObject advice;

    public boolean successful;
    public boolean authSuccessful;

    public String version;
    public String minimumVersion;

    public Date timestamp;
    public String error;

    public String subscription;

    public JsonObject data;
    public JsonObject ext;

    /**
     * Scalars are read by key through JsonGet. supportedConnectionTypes and advice are taken
     * whenever present and must then have the matching JSON type, or Gson throws and
     * handleCometMessages stops at that message. data and ext are kept only when they are objects,
     * so a non-object payload leaves them null.
     */
    public CometMessage(JsonObject obj) {
        id = JsonGet.asString(obj, "id");
        channel = JsonGet.asString(obj, "channel");
        clientId = JsonGet.asString(obj, "clientId");

        successful = JsonGet.asBoolean(obj, "successful");
        authSuccessful = JsonGet.asBoolean(obj, "authSuccessful");

        version = JsonGet.asString(obj, "version");
        minimumVersion = JsonGet.asString(obj, "minimumVersion");

        error = JsonGet.asString(obj, "error");
        subscription = JsonGet.asString(obj, "subscription");
        timestamp = new Date(JsonGet.asLong(obj, "timestamp").longValue());

        if (obj.has("supportedConnectionTypes"))
            supportedConnectionTypes = obj.get("supportedConnectionTypes").getAsJsonArray();
        if (obj.has("advice")) advice = obj.get("advice").getAsJsonObject();
        if (obj.has("data") && obj.get("data").isJsonObject())
            data = obj.get("data").getAsJsonObject();
        if (obj.has("ext") && obj.get("ext").isJsonObject()) ext = obj.get("ext").getAsJsonObject();
    }
}
