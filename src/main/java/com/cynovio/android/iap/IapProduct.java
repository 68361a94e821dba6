/*
 * A product as the payment server lists it: id, type and whether it is active.
 */
package com.cynovio.android.iap;

import org.json.JSONObject;

public class IapProduct {
    private final JSONObject json;

    public IapProduct(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("productType");
    }

    public boolean isActive() {
        return json.optBoolean("active");
    }

    @Override
    public String toString() {
        return "IapProduct" + json;
    }
}
