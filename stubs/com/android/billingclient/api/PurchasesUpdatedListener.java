/*
 * Stand-in for the store billing library's PurchasesUpdatedListener (com.android.billingclient.api), the purchases-updated listener.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
