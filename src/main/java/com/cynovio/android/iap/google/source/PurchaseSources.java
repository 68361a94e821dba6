package com.cynovio.android.iap.google.source;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseSources {
    private PurchaseSources() {
    }

    /**
     * The purchase action stored in the purchase's developer payload as {"json", "signature",
     * "type"}, or null when it holds none.
     */
    public static PurchaseSource find(Purchase purchase) {
        try {
            JSONObject action = new JSONObject(purchase.getDeveloperPayload());
            if (!action.has("json")) {
                return null;
            }
            return new PurchaseAction(action.getString("json"), action.optString("signature"), action.optString("type"));
        } catch (JSONException e) {
            return null;
        }
    }
}
