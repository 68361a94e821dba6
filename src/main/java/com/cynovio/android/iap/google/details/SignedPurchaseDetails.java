/*
 * Wraps a decoded purchase info with the order and account ids. The product type handed to the
 * base class comes from the payload itself, and a transaction id is available only when the
 * payload is a reserved one.
 */
package com.cynovio.android.iap.google.details;

import com.cynovio.android.iap.google.GooglePurchaseInfo;
import com.cynovio.android.iap.google.payload.PurchasePayload;
import com.cynovio.android.iap.google.payload.ReservedPurchasePayload;

/**
 * Details read from the transaction payload the purchase carries.
 */
public class SignedPurchaseDetails extends PurchaseDetails {
    private final GooglePurchaseInfo purchaseInfo;
    private final String orderId;
    private final String accountId;

    /**
     * purchaseInfo must be non-null, because its payload is read before any field is set.
     */
    SignedPurchaseDetails(GooglePurchaseInfo purchaseInfo, String orderId, String accountId) {
        super(purchaseInfo.getTransaction().getProductType());
        this.purchaseInfo = purchaseInfo;
        this.orderId = orderId;
        this.accountId = accountId;
    }

    public PurchasePayload getTransaction() {
        return purchaseInfo.getTransaction();
    }

    /**
     * The reservation's transaction id, or null for an unreserved payload.
     */
    public String getTransactionId() {
        PurchasePayload transaction = purchaseInfo.getTransaction();
        // For a payload that is not reserved this returns null rather than throwing, unlike
        // BillingUtils.PurchaseUtils.getTransactionId.
        return transaction instanceof ReservedPurchasePayload ? ((ReservedPurchasePayload) transaction).getPaymentSeq() : null;
    }

    @Override
    public String toString() {
        return "SignedPurchaseDetails(" + purchaseInfo + ", orderId: " + orderId + ", accountId: " + accountId + ")";
    }
}
