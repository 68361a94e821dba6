/*
 * Request for the product list at /products. Its one setter is forceRefresh, and a builder with
 * nothing set posts an empty JSON object.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

public final class ProductsRequest extends MobillRequest {
    private ProductsRequest(JSONObject body) {
        super("/products", body);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends MobillRequest.Builder<Builder> {
        public Builder setForceRefresh(boolean value) {
            return put("forceRefresh", value);
        }

        public ProductsRequest build() {
            return new ProductsRequest(body);
        }
    }
}
