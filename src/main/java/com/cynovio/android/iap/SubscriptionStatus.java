/*
 * Status of one subscription of the user, as the payment server reports it.
 */
package com.cynovio.android.iap;

import org.json.JSONObject;

public class SubscriptionStatus {
    private final JSONObject json;

    public SubscriptionStatus(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getStatus() {
        return json.optString("status");
    }

    @Override
    public String toString() {
        return "SubscriptionStatus" + json;
    }
}
