/*
 * A message from the game server's WebSocket API, read from its JSON text. A reply to a request
 * carries the request's id back as header.transactionId, with header.isSuccessful,
 * header.resultCode, header.resultMessage, an optional header.traceError chain, and its data
 * under "body". A server push carries no transaction id; its header names the push: type,
 * command, and the flags popup, stopHeartbeat, logout and disconnect, with an optional "popup"
 * object and its data under "body".
 */
package com.pridalio.android.gamebase.protocol;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ApiResponse {
    private final String rawMessage;
    private final JSONObject json;
    private final JSONObject header;

    public ApiResponse(String rawMessage) throws JSONException {
        this.rawMessage = rawMessage;
        this.json = new JSONObject(rawMessage);
        JSONObject header = json.optJSONObject("header");
        this.header = header != null ? header : new JSONObject();
    }

    public String rawMessage() {
        return rawMessage;
    }

    /** The id of the request this replies to, or null for a server push. */
    public String transactionId() {
        return header.has("transactionId") ? header.optString("transactionId") : null;
    }

    public String type() {
        return header.optString("type", "");
    }

    public String command() {
        return header.has("command") ? header.optString("command") : null;
    }

    public String code() {
        return header.has("resultCode") ? String.valueOf(header.opt("resultCode")) : null;
    }

    public String message() {
        return header.has("resultMessage") ? header.optString("resultMessage") : null;
    }

    public int getResultCode() {
        return header.optInt("resultCode", 0);
    }

    public boolean isSuccess() {
        return header.optBoolean("isSuccessful", false);
    }

    public boolean isPopup() {
        return header.optBoolean("popup", false);
    }

    public boolean isStopHeartbeat() {
        return header.optBoolean("stopHeartbeat", false);
    }

    public boolean isLogout() {
        return header.optBoolean("logout", false);
    }

    public boolean isDisconnect() {
        return header.optBoolean("disconnect", false);
    }

    public Map<String, Object> popupMap() {
        JSONObject popup = json.optJSONObject("popup");
        return popup != null ? JsonUtil.toMap(popup) : null;
    }

    /** The body as plain values: a map for an object, null when absent. */
    public Object body() {
        Object body = json.opt("body");
        if (body instanceof JSONObject) {
            return JsonUtil.toMap((JSONObject) body);
        }
        return body == JSONObject.NULL ? null : body;
    }

    /** The body as text: JSON for an object or list, the string itself for a string. */
    public String dataString() {
        Object body = json.opt("body");
        return body == null || body == JSONObject.NULL ? null : body.toString();
    }

    /**
     * The error chain of a failed reply: this level's throwPoint, resultCode and resultMessage,
     * with the server's traceError nested under "traceError". Parsed with Gson.
     */
    public Map<String, Object> getNestedErrors() {
        if (isSuccess()) {
            return null;
        }
        return new Gson().fromJson(header.toString(), new TypeToken<Map<String, Object>>() {}.getType());
    }

    /** The client-side error for this reply: the mapped client code, with the server chain as cause. */
    public GamebaseException newClientError(String clientDomain, String apiId, GamebaseException cause) {
        return GamebaseError.newErrorWithAppendMessage(clientDomain,
                GamebaseError.newClientErrorCode(getResultCode(), apiId), apiId + " failed: " + message(), cause);
    }
}
