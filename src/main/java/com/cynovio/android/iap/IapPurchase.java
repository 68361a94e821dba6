/*
 * A purchase verified by the payment server, as it returns it.
 */
package com.cynovio.android.iap;

import org.json.JSONObject;

/**
 * Keeps the given JSON object itself rather than a copy, and each getter reads from it on every
 * call.
 */
public class IapPurchase {
    private final JSONObject json;

    public IapPurchase(JSONObject json) {
        this.json = json;
    }

    public String getTransactionId() {
        // optString gives an empty string for a missing key, so these getters return "" instead of
        // throwing when the server leaves a field out.
        return json.optString("transactionId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("productType");
    }

    public String getAccountId() {
        return json.optString("accountId");
    }

    @Override
    public String toString() {
        // Appends the JSON text directly, for example IapPurchase{"productId":"gem_100"}.
        return "IapPurchase" + json;
    }
}
