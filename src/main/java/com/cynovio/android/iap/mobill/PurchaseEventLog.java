/*
 * Event record posted to /events that describes one purchase step: store code, source, transaction
 * id and state, result, message, detail and timestamp. Each setter writes one key, values left
 * unset or null are absent from the body, and setting a key twice keeps the last value.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

public final class PurchaseEventLog extends MobillRequest {
    private PurchaseEventLog(JSONObject body) {
        super("/events", body);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends MobillRequest.Builder<Builder> {
        public Builder setStoreCode(String value) {
            return put("storeCode", value);
        }

        public Builder setSource(String value) {
            return put("source", value);
        }

        public Builder setTransactionId(String value) {
            return put("transactionId", value);
        }

        public Builder setTransactionState(String value) {
            return put("transactionState", value);
        }

        public Builder setResult(String value) {
            return put("result", value);
        }

        public Builder setMessage(String value) {
            return put("message", value);
        }

        public Builder setDetail(String value) {
            return put("detail", value);
        }

        /**
         * The timestamp is stored as a JSON long exactly as given; no unit is imposed here.
         */
        public Builder setTimestamp(long value) {
            return put("timestamp", value);
        }

        public PurchaseEventLog build() {
            return new PurchaseEventLog(body);
        }
    }
}
