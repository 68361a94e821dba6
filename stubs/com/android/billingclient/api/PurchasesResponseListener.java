/*
 * Stand-in for the store billing library's PurchasesResponseListener (com.android.billingclient.api), the purchases query listener.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
