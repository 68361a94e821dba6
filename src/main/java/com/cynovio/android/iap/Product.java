/*
 * The purchased product of one order, as the payment server records it.
 */
package com.cynovio.android.iap;

import org.json.JSONObject;

/**
 * Keeps the given JSON object itself; a missing string field reads as an empty string.
 */
public class Product {
    private final JSONObject json;

    public Product(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public long getPurchaseTime() {
        // A missing purchase time reads as 0.
        return json.optLong("purchaseTime");
    }

    public int getQuantity() {
        // Falls back to 1 when quantity is missing or not a number, so an order without a count
        // counts as one unit.
        return json.optInt("quantity", 1);
    }

    @Override
    public String toString() {
        return "Product" + json;
    }
}
