/*
 * Adds single-product reprocessing: query the store's purchases of one type, process the first
 * purchase whose product id matches, and return its IapPurchase. Returns null when no store
 * purchase matches; processing errors propagate to the caller.
 */
package com.cynovio.android.iap.google.task;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;

import java.util.List;

abstract class ReprocessPurchaseTask<T> extends PurchaseTask<T> {
    ReprocessPurchaseTask(GoogleIapClient client, String taskName, UserPayload params) {
        super(client, taskName, params);
    }

    IapPurchase reprocessPurchase(String productType, String productId) throws IapException {
        List<Purchase> purchaseList = queryPurchases(productType);
        // Only the first match is processed. The 'end' step is logged only when processPurchase
        // returns, since an exception leaves the method before it.
        for (Purchase purchase : purchaseList) {
            if (productId.equals(getProductIdOrNull(purchase))) {
                logEvent("REPROCESS_PURCHASE", "Reprocess purchases(productType: " + productType + ").");
                logPurchaseEvent(purchase, "SDK", "REPROCESS", "start");
                IapPurchase iapPurchase = processPurchase(purchase, null);
                logPurchaseEvent(purchase, "SDK", "REPROCESS", "end");
                return iapPurchase;
            }
        }

        return null;
    }
}
