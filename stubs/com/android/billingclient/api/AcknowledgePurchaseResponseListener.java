/*
 * Stand-in for the store billing library's AcknowledgePurchaseResponseListener (com.android.billingclient.api), the acknowledge listener.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
