/*
 * Request posted to /purchases/reserve with product id and type, price and currency, user id,
 * developer payload, package name and extras, each written by its own setter into the JSON body.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

import java.util.Map;

public final class ReservePurchaseRequest extends MobillRequest {
    private ReservePurchaseRequest(JSONObject body) {
        super("/purchases/reserve", body);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends MobillRequest.Builder<Builder> {
        public Builder setProductId(String value) {
            return put("productId", value);
        }

        public Builder setProductType(String value) {
            return put("productType", value);
        }

        /**
         * The price is sent as a JSON number, and NaN or infinity makes put throw
         * IllegalArgumentException.
         */
        public Builder setPrice(double value) {
            return put("price", value);
        }

        public Builder setPriceCurrencyCode(String value) {
            return put("priceCurrencyCode", value);
        }

        public Builder setUserId(String value) {
            return put("userId", value);
        }

        public Builder setDeveloperPayload(String value) {
            return put("developerPayload", value);
        }

        public Builder setPackageName(String value) {
            return put("packageName", value);
        }

        /**
         * put turns the extras map into a nested JSON object, for example {"a":"b"} under extras,
         * rather than storing the Map itself.
         */
        public Builder setExtras(Map<String, String> value) {
            return put("extras", value);
        }

        public ReservePurchaseRequest build() {
            return new ReservePurchaseRequest(body);
        }
    }
}
