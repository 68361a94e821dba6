/*
 * Stores a purchase transaction as an immutable value in one of two shapes. The public constructor
 * records a product with its time and quantity and leaves the transaction and user ids null. The
 * protected one, for subclasses, records transaction and user ids with no product and a quantity
 * fixed at 1.
 */
package com.cynovio.android.iap.google.source;

/**
 * A stored purchase transaction: product type, product, purchase time and quantity.
 */
public class PurchaseTransaction implements PurchaseSource {
    private final String type;
    private final String productId;
    private final long purchaseTime;
    private final int quantity;
    private final String transactionId;
    private final String userId;

    public PurchaseTransaction(String type, String productId, long purchaseTime, int quantity) {
        this.type = type;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.quantity = quantity;
        this.transactionId = null;
        this.userId = null;
    }

    protected PurchaseTransaction(String type, long purchaseTime, String transactionId, String userId) {
        this.type = type;
        this.productId = null;
        this.purchaseTime = purchaseTime;
        this.quantity = 1;
        this.transactionId = transactionId;
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        // The transaction and user ids have no getters and are seen only here.
        return "PurchaseTransaction(" + type + ", " + productId + ", " + purchaseTime + ", " + quantity
                + ", transactionId: " + transactionId + ", userId: " + userId + ")";
    }
}
