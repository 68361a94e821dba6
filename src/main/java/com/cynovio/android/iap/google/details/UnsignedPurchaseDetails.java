/*
 * Holds purchase details supplied field by field rather than decoded from a payload. The product
 * type goes to the base class, while product id, order id, purchase time and quantity are kept as
 * given, with no checks, and appear only in toString.
 */
package com.cynovio.android.iap.google.details;

/**
 * Details rebuilt from a stored source or from the server's record of the order.
 */
public class UnsignedPurchaseDetails extends PurchaseDetails {
    private final String productId;
    private final String orderId;
    private final long purchaseTime;
    private final int quantity;

    UnsignedPurchaseDetails(String productType, String productId, String orderId, long purchaseTime, int quantity) {
        super(productType);
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "UnsignedPurchaseDetails(" + getProductType() + ", " + productId + ", orderId: " + orderId
                + ", purchaseTime: " + purchaseTime + ", quantity: " + quantity + ")";
    }
}
