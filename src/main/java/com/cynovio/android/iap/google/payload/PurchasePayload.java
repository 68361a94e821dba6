/*
 * Holds the product type and user ID that every purchase payload shares, and turns them into JSON.
 * The JSON comes out either as an object that subclasses extend with their own keys or as an
 * indented string. The JSON constructor reads the same two keys back, so a subclass that rebuilds
 * a payload from JSON must chain to it before reading its own fields.
 */
package com.cynovio.android.iap.google.payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for payload class used in the purchase process.
 */
public abstract class PurchasePayload {
    /**
     * Written under the key "productType" and read back from it.
     */
    private final String productType;
    private final String userId;

    /**
     * Initializes the specified product type and user ID.
     *
     * @param productType The product type.
     * @param userId The user ID.
     */
    PurchasePayload(String productType, String userId) {
        this.productType = productType;
        this.userId = userId;
    }

    /**
     * Gets the product type.
     *
     * @return The product type.
     */
    public String getProductType() {
        return productType;
    }

    /**
     * Gets the user ID.
     *
     * @return The user ID.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Returns an object representation of payload. For inheritance purposes.
     *
     * @return The object representation of payload.
     * @throws JSONException Thrown when a problem occurs during the generation of JSON content.
     */
    protected JSONObject toJsonObject() throws JSONException {
        // putOpt skips null values, so a payload with a null user ID yields JSON with no "userId"
        // key, and the JSON constructor cannot read that JSON back.
        return new JSONObject()
                .putOpt("productType", productType)
                .putOpt("userId", userId);
    }

    /**
     * Returns a string representation of JSON format for payload.
     *
     * @return The JSON string that represents payload, or null if it could not be generated.
     */
    public String toJsonString() {
        try {
            // Each nesting level is indented by two spaces. A JSONException from an overriding
            // toJsonObject is printed and turned into a null return instead of being thrown.
            return toJsonObject().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A constructor that creates an object using the specified object representation of JSON.
     * For inheritance purposes only.
     *
     * @param payload The object representation of JSON that represents the payload.
     * @throws JSONException Occurs when there is a problem with the JSON object format.
     */
    PurchasePayload(JSONObject payload) throws JSONException {
        // Both keys are required. getString throws JSONException when either key is missing, and
        // that exception reaches the caller.
        this(payload.getString("productType"), payload.getString("userId"));
    }

    /**
     * Reads a payload from its Base64 JSON: reserved when it carries a payment sequence,
     * otherwise unreserved.
     */
    public static PurchasePayload decode(String encodedJson) throws JSONException {
        JSONObject payload = new JSONObject(new String(android.util.Base64.decode(encodedJson, android.util.Base64.NO_WRAP)));
        return payload.has("paymentSeq") ? new ReservedPurchasePayload(encodedJson) : new PurchaseTransaction(encodedJson);
    }
}
