/*
 * Adds the price in micros and its currency code to the base payload. An instance comes either
 * from the protected field constructor or from a Base64-encoded JSON string. The package-private
 * string constructor decodes that string and passes it to the private JSON constructor.
 */
package com.cynovio.android.iap.google.payload;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase payload that also carries the price amount in micros and the price currency code.
 */
public class PurchaseTransaction extends PurchasePayload {
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    protected PurchaseTransaction(String productType, long priceAmountMicros, String priceCurrencyCode, String userId) {
        super(productType, userId);
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return super.toJsonObject()
                .putOpt("priceAmountMicros", priceAmountMicros)
                .putOpt("priceCurrencyCode", priceCurrencyCode);
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "UnreservedPurchasePayload" +
                ": " + toJsonString();
    }

    private PurchaseTransaction(JSONObject payload) throws JSONException {
        super(payload);
        // The JSON constructor needs all four keys. getLong throws JSONException when
        // "priceAmountMicros" is missing or cannot be read as a number.
        priceAmountMicros = payload.getLong("priceAmountMicros");
        priceCurrencyCode = payload.getString("priceCurrencyCode");
    }

    PurchaseTransaction(String encodedJson) throws JSONException {
        this(new JSONObject(new String(Base64.decode(encodedJson, Base64.NO_WRAP))));
    }
}
