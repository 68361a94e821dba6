/*
 * Request for the user's consumable purchases at /purchases/consumable, with forceRefresh and
 * userId. Like ActivatedPurchasesRequest it has no newBuilder, so callers construct its Builder.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

public final class ConsumablePurchasesRequest extends MobillRequest {
    private ConsumablePurchasesRequest(JSONObject body) {
        super("/purchases/consumable", body);
    }

    public static final class Builder extends MobillRequest.Builder<Builder> {
        public Builder setForceRefresh(boolean value) {
            return put("forceRefresh", value);
        }

        public Builder setUserId(String value) {
            return put("userId", value);
        }

        public ConsumablePurchasesRequest build() {
            return new ConsumablePurchasesRequest(body);
        }
    }
}
