/*
 * Returns the SDK's consumable purchases after first reprocessing the store's pending 'inapp'
 * purchases, so purchases left unfinished earlier are completed before the list is read. The
 * reprocessing results are discarded; only the query result is logged, reported when non-empty,
 * and returned.
 */
package com.cynovio.android.iap.google.task;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;
import com.cynovio.android.iap.google.logging.LogData;

import java.util.List;

class QueryConsumablePurchasesTask extends ReprocessPurchasesTask<List<IapPurchase>> {
    private final boolean forceRefresh;

    QueryConsumablePurchasesTask(GoogleIapClient client, UserPayload params, boolean forceRefresh) {
        super(client, "QUERY_CONSUMABLE_PURCHASES", params);

        this.forceRefresh = forceRefresh;
    }

    @Override
    public List<IapPurchase> call() throws IapException {
        IapLogger.info("GoogleIapTask", "Execute the consumable purchases query task.");

        ensureInitialized();

        // Runs before the query so consumables saved during processPurchase are included in it. An
        // IapException from the store query inside reprocessPurchases aborts the whole task.
        reprocessPurchases("inapp");

        List<IapPurchase> purchases = queryConsumablePurchases(forceRefresh);

        IapLogger.info("GoogleIapTask", "Consumable purchases query was successful: " + purchases);

        if (!purchases.isEmpty()) {
            LogData extra = LogData.newBuilder().setPurchases(purchases).build();
            logSuccess("QUERY_CONSUMABLE_PURCHASES", "Consumable purchases query was successful(" + purchases.size() + " purchases).", extra);
        }

        return purchases;
    }
}
