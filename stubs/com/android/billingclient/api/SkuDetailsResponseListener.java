/*
 * Stand-in for the store billing library's SkuDetailsResponseListener (com.android.billingclient.api), the product details query listener.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
