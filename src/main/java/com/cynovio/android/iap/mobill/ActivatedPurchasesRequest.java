/*
 * Request for the user's activated purchases, posted to /purchases/activated with userId and
 * forceRefresh. It has no newBuilder factory, so callers construct its Builder directly.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

public final class ActivatedPurchasesRequest extends MobillRequest {
    private ActivatedPurchasesRequest(JSONObject body) {
        super("/purchases/activated", body);
    }

    public static final class Builder extends MobillRequest.Builder<Builder> {
        public Builder setUserId(String value) {
            return put("userId", value);
        }

        public Builder setForceRefresh(boolean value) {
            return put("forceRefresh", value);
        }

        public ActivatedPurchasesRequest build() {
            return new ActivatedPurchasesRequest(body);
        }
    }
}
