/*
 * Request to /purchases/status that sets a payment's status, carrying paymentId and status. Each
 * setter writes one body key, and a null value leaves that key out.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

public final class ChangePurchaseStatusRequest extends MobillRequest {
    private ChangePurchaseStatusRequest(JSONObject body) {
        super("/purchases/status", body);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends MobillRequest.Builder<Builder> {
        public Builder setPaymentId(String value) {
            return put("paymentId", value);
        }

        public Builder setStatus(String value) {
            return put("status", value);
        }

        public ChangePurchaseStatusRequest build() {
            return new ChangePurchaseStatusRequest(body);
        }
    }
}
