/*
 * Turns a server reservation plus a product type and user id into the reserved purchase payload a
 * purchase flow carries. The four values are written as a JSON object, Base64-encoded, and handed
 * to ReservedPurchasePayload.
 */
package com.cynovio.android.iap.google.payload;

import android.util.Base64;

import com.cynovio.android.iap.google.ReservationInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the reserved payload a store purchase flow carries, from its server reservation.
 */
public final class ReservedTransactionBuilder {
    private final ReservationInfo reservation;
    private String productType;
    private String userId;

    private ReservedTransactionBuilder(ReservationInfo reservation) {
        this.reservation = reservation;
    }

    public static ReservedTransactionBuilder from(ReservationInfo reservation) {
        return new ReservedTransactionBuilder(reservation);
    }

    public ReservedTransactionBuilder setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    public ReservedTransactionBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public ReservedPurchasePayload build() throws JSONException {
        // The reservation's transaction id goes under paymentSeq. A null product type or user id
        // leaves that key out, since org.json's put removes a key given null. The reservation must
        // be non-null.
        String json = new JSONObject()
                .put("productType", productType)
                .put("userId", userId)
                .put("appKey", reservation.getAppKey())
                .put("paymentSeq", reservation.getTransactionId())
                .toString();
        // NO_WRAP keeps the Base64 on a single line with no trailing newline.
        return new ReservedPurchasePayload(Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
    }
}
