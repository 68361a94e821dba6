/*
 * A purchase reserved on the payment server before the store flow starts.
 */
package com.cynovio.android.iap;

import org.json.JSONObject;

public class PurchaseReservation {
    private final JSONObject json;

    public PurchaseReservation(JSONObject json) {
        this.json = json;
    }

    public String getTransactionId() {
        return json.optString("transactionId");
    }

    public String getAppKey() {
        return json.optString("appKey");
    }

    public String getProductType() {
        return json.optString("productType");
    }

    @Override
    public String toString() {
        return "PurchaseReservation" + json;
    }
}
