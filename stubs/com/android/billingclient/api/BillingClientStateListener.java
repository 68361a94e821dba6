/*
 * Stand-in for the store billing library's BillingClientStateListener (com.android.billingclient.api), the connection listener.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
