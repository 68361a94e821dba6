/*
 * Adds an app key and a payment sequence to the base payload. An instance is only built from a
 * Base64 string that holds the same JSON toJsonObject writes; the string is decoded and then
 * parsed through the private JSON constructor.
 */
package com.cynovio.android.iap.google.payload;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase payload that also carries the app key and the payment sequence.
 */
public class ReservedPurchasePayload extends PurchasePayload {
    private final String appKey;
    private final String paymentSeq;

    ReservedPurchasePayload(String encodedJson) throws JSONException {
        // The string is decoded without line wrapping. Invalid Base64 fails inside Base64.decode
        // with IllegalArgumentException, not JSONException.
        this(new JSONObject(new String(Base64.decode(encodedJson, Base64.NO_WRAP))));
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return super.toJsonObject()
                .putOpt("appKey", appKey)
                .putOpt("paymentSeq", paymentSeq);
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    @Override
    public String toString() {
        return "ReservedPurchasePayload" +
                ": " + toJsonString();
    }

    private ReservedPurchasePayload(JSONObject payload) throws JSONException {
        super(payload);
        // super has already read productType and userId, so all four keys must be present or
        // JSONException is thrown.
        appKey = payload.getString("appKey");
        paymentSeq = payload.getString("paymentSeq");
    }
}
