/*
 * Reprocesses every store purchase of a product type and collects one PurchaseResult per purchase,
 * so a failure on one does not stop the rest. For 'inapp' it also runs the legacy-purchases
 * reprocessing task and appends what it returns. reprocessAllPurchases covers 'inapp' and then 'subs'.
 */
package com.cynovio.android.iap.google.task;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.PurchaseResult;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;

import java.util.ArrayList;
import java.util.List;

abstract class ReprocessPurchasesTask<T> extends PurchaseTask<T> {
    ReprocessPurchasesTask(GoogleIapClient client, String taskName, UserPayload params) {
        super(client, taskName, params);
    }

    List<PurchaseResult> reprocessPurchases(String productType) throws IapException {
        // An IapException from the store query is not caught here, so the caller loses this type's
        // results entirely.
        List<Purchase> purchaseList = queryPurchases(productType);

        if (!purchaseList.isEmpty()) {
            logEvent("REPROCESS_PURCHASES", "Reprocess purchases(productType: " + productType + ", " + purchaseList.size() + " purchases).");
        }

        List<PurchaseResult> purchaseResultList = new ArrayList<>();

        for (Purchase purchase : purchaseList) {
            IapLogger.info("GoogleIapTask", "Purchase: " + purchase);

            PurchaseResult purchaseResult;
            try {
                // The 'end' step is logged only after processPurchase succeeds; on failure the
                // exception becomes this purchase's result instead.
                logPurchaseEvent(purchase, "SDK", "REPROCESS", "start");
                IapPurchase iapPurchase = processPurchase(purchase, null);
                purchaseResult = new PurchaseResult(IapResults.SUCCESS, iapPurchase);
                logPurchaseEvent(purchase, "SDK", "REPROCESS", "end");
            } catch (IapException e) {
                IapLogger.error("GoogleIapTask", "Failed to reprocess purchase: " + e);
                purchaseResult = new PurchaseResult(e);
            }
            purchaseResultList.add(purchaseResult);
        }

        // Only the 'inapp' pass runs the legacy-purchases reprocessing task. If it throws, one
        // failed result is appended in place of its list, so the caller still sees the error.
        if ("inapp".equals(productType)) {
            try {
                List<PurchaseResult> purchases = getReprocessTasks().createTask().call();
                purchaseResultList.addAll(purchases);
            } catch (IapException e) {
                IapLogger.error("GoogleIapTask", "Failed to reprocess purchase: " + e);
                purchaseResultList.add(new PurchaseResult(e));
            }
        }

        return purchaseResultList;
    }

    List<PurchaseResult> reprocessAllPurchases() {
        List<PurchaseResult> reprocessedPurchases = new ArrayList<>();
        // The order is fixed, with inapp results first. An IapException for one type is swallowed,
        // so the list may cover only one type or be empty.
        for (String productType : new String[]{"inapp", "subs"}) {
            try {
                reprocessedPurchases.addAll(reprocessPurchases(productType));
            } catch (IapException ignored) {
            }
        }
        return reprocessedPurchases;
    }
}
