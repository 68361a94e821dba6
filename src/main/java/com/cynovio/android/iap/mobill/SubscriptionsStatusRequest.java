/*
 * Request for the user's subscription statuses at /subscriptions/status with userId and
 * forceRefresh, created through newBuilder. A builder built with nothing set gives an empty body.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

public final class SubscriptionsStatusRequest extends MobillRequest {
    private SubscriptionsStatusRequest(JSONObject body) {
        super("/subscriptions/status", body);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends MobillRequest.Builder<Builder> {
        public Builder setUserId(String value) {
            return put("userId", value);
        }

        public Builder setForceRefresh(boolean value) {
            return put("forceRefresh", value);
        }

        public SubscriptionsStatusRequest build() {
            return new SubscriptionsStatusRequest(body);
        }
    }
}
