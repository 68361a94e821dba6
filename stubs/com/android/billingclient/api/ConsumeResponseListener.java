/*
 * Stand-in for the store billing library's ConsumeResponseListener (com.android.billingclient.api), the consume listener.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
