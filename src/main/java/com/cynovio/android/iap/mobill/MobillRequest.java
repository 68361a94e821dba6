/*
 * A request to the payment server: the path it is posted to and its JSON body.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Pairs a server path with the JSON body its builder filled. toJson returns that body itself, not
 * a copy.
 */
public abstract class MobillRequest {
    private final String path;
    private final JSONObject body;

    MobillRequest(String path, JSONObject body) {
        this.path = path;
        this.body = body;
    }

    public String getPath() {
        return path;
    }

    public JSONObject toJson() {
        return body;
    }

    /**
     * Self-typed so that put, and every setter built on it, returns the concrete builder and calls
     * can chain. The cast holds as long as each subclass extends Builder of itself.
     */
    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        final JSONObject body = new JSONObject();

        /**
         * Maps become nested JSON objects and a null value removes the key. A JSONException, for
         * example from a NaN or infinite number, is rethrown as IllegalArgumentException, so
         * setters need no throws clause.
         */
        B put(String key, Object value) {
            try {
                body.put(key, value instanceof Map ? new JSONObject((Map<?, ?>) value) : value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return (B) this;
        }
    }
}
