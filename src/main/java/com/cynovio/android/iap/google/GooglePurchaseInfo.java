/*
 * The transaction payload a store purchase carries (in its obfuscated profile id, Base64 JSON),
 * or one rebuilt from a stored JSON and signature.
 */
package com.cynovio.android.iap.google;

import android.util.Base64;

import com.cynovio.android.iap.google.payload.PurchasePayload;

import org.json.JSONException;

/**
 * Holds a decoded purchase payload together with the store signature, which is kept only for
 * toString. Both factories pass their input through PurchasePayload.decode, so a malformed payload
 * fails here at construction with a JSONException rather than later.
 */
public class GooglePurchaseInfo {
    private final PurchasePayload transaction;
    private final String signature;

    private GooglePurchaseInfo(PurchasePayload transaction, String signature) {
        this.transaction = transaction;
        this.signature = signature;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Takes the JSON already Base64-encoded, in the form a purchase carries it, and leaves the
     * signature null.
     */
    public static GooglePurchaseInfo parse(String encodedJson) throws JSONException {
        return new GooglePurchaseInfo(PurchasePayload.decode(encodedJson), null);
    }

    public PurchasePayload getTransaction() {
        return transaction;
    }

    @Override
    public String toString() {
        return "GooglePurchaseInfo(" + transaction + ", signature: " + signature + ")";
    }

    public static final class Builder {
        private String json;
        private String signature;

        public Builder withJson(String json) {
            this.json = json;
            return this;
        }

        public Builder withSignature(String signature) {
            this.signature = signature;
            return this;
        }

        /**
         * A missing JSON is rejected before anything else. Otherwise the raw JSON is
         * Base64-encoded without line breaks so it goes through the same decode as parse, and the
         * signature is kept as given, possibly null.
         */
        public GooglePurchaseInfo build() throws JSONException {
            if (json == null) {
                throw new JSONException("No purchase info JSON.");
            }
            String encodedJson = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            return new GooglePurchaseInfo(PurchasePayload.decode(encodedJson), signature);
        }
    }
}
