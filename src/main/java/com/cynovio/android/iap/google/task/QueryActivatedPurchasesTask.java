/*
 * Returns the SDK's active subscription purchases after pushing through any store subscriptions
 * the SDK does not yet list. call queries the store's 'subs' purchases and the SDK's active
 * purchases, and counts a store purchase as unprocessed when no active purchase shares its product
 * id. Each unprocessed purchase is processed with resolved details, and the active list is queried
 * again only when at least one was attempted. Individual failures are swallowed, so the result is
 * whatever the second query returns.
 */
package com.cynovio.android.iap.google.task;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;
import com.cynovio.android.iap.google.logging.LogData;

import java.util.ArrayList;
import java.util.List;

class QueryActivatedPurchasesTask extends ReprocessPurchaseTask<List<IapPurchase>> {
    /**
     * Passed unchanged to both active-purchase queries; what it changes is up to
     * queryActivatedPurchases.
     */
    private final boolean forceRefresh;

    QueryActivatedPurchasesTask(GoogleIapClient client, UserPayload params, boolean forceRefresh) {
        super(client, "QUERY_ACTIVATED_PURCHASES", params);

        this.forceRefresh = forceRefresh;
    }

    /**
     * Returns a list that contains only the purchases that are not yet processed on the SDK among the activated purchases of the Google Play store.
     *
     * @param activatedPurchases Activated purchases of the Google Play store.
     * @param successPurchases   Successful purchases in the SDK.
     * @return List of unprocessed purchases
     */
    List<Purchase> filterUnprocessedPurchases(List<Purchase> activatedPurchases, List<IapPurchase> successPurchases) {
        List<Purchase> unprocessedPurchases = new ArrayList<>();

        // Matching is by product id only. One SDK purchase for a product marks every store
        // purchase of that product as processed, and an empty successPurchases list returns every
        // store purchase.
        for (Purchase activatedPurchase : activatedPurchases) {
            boolean unprocessed = true;
            for (IapPurchase suc : successPurchases) {
                String activatedPurchaseProductId = getProductIdOrNull(activatedPurchase);
                if (suc.getProductId().equals(activatedPurchaseProductId)) {
                    unprocessed = false;
                    break;
                }
            }

            if (unprocessed) {
                unprocessedPurchases.add(activatedPurchase);
            }
        }

        return unprocessedPurchases;
    }

    @Override
    public List<IapPurchase> call() throws IapException {
        IapLogger.info("GoogleIapTask", "Execute the activated purchase query task.");

        ensureInitialized();

        List<Purchase> purchases = queryPurchases("subs");
        List<IapPurchase> activePurchases = queryActivatedPurchases(forceRefresh);

        List<Purchase> unprocessedPurchases = filterUnprocessedPurchases(purchases, activePurchases);
        for (Purchase purchase : unprocessedPurchases) {
            try {
                processPurchase(purchase, null);
            } catch (IapException ignored) {
            }
        }

        // The second query runs whenever something was attempted, even if every attempt failed;
        // with nothing to process the first result is returned as is.
        if (!unprocessedPurchases.isEmpty()) {
            activePurchases = queryActivatedPurchases(forceRefresh);
        }

        IapLogger.info("GoogleIapTask", "Activated purchases query was successful: " + activePurchases);

        // Success is reported only for a non-empty list; an empty list is returned without a
        // report.
        if (!activePurchases.isEmpty()) {
            LogData extra = LogData.newBuilder().setPurchases(activePurchases).build();
            logSuccess("QUERY_ACTIVATED_PURCHASES", "Activated purchases query was successful(" + activePurchases.size() + " purchases).", extra);
        }

        return activePurchases;
    }
}
