/*
 * Replays the purchases kept in the legacy local database through processPurchase and removes the
 * ones that are settled. Each stored entry is processed with resolved details. A success, or a
 * failure with code 8, deletes the entry by its payment sequence; any other failure keeps it for a
 * later run. Every entry yields one PurchaseResult in input order, and a failure on one entry
 * never stops the loop.
 */
package com.cynovio.android.iap.google.task;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.PurchaseResult;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;
import com.cynovio.android.iap.google.legacy.LegacyGoogleDatabase;

import java.util.ArrayList;
import java.util.List;

class ReprocessLegacyPurchasesTask extends PurchaseTask<List<PurchaseResult>> {
    /**
     * Taken from the client at construction and used only to open the legacy database.
     */
    private final Context context;

    ReprocessLegacyPurchasesTask(GoogleIapClient client, String taskName, UserPayload params) {
        super(client, taskName, params);

        this.context = client.getContext();
    }

    @Override
    public List<PurchaseResult> call() throws IapException {
        IapLogger.info("GoogleIapTask", "Execute the legacy purchases reprocessing task.");

        LegacyGoogleDatabase db = new LegacyGoogleDatabase(context);
        List<LegacyGoogleDatabase.PurchaseLogEntry> legacyPurchaseList = db.loadPurchases();

        // A null list from loadPurchases is logged as zero and leads to an empty return with no
        // report.
        IapLogger.info("GoogleIapTask", (legacyPurchaseList != null ? legacyPurchaseList.size() : 0) + " legacy purchases exist.");

        List<PurchaseResult> legacyPurchaseResultList = new ArrayList<>();
        if (legacyPurchaseList != null) {
            if (!legacyPurchaseList.isEmpty()) {
                logEvent("REPROCESS_LEGACY_PURCHASES", "Reprocess legacy purchases(" + legacyPurchaseList.size() + " purchases).");
            }

            for (LegacyGoogleDatabase.PurchaseLogEntry legacyPurchase : legacyPurchaseList) {
                Purchase purchase = legacyPurchase.getPurchase();
                IapLogger.info("GoogleIapTask", "Legacy purchase: " + purchase);

                PurchaseResult purchaseResult;
                try {
                    // Null details make processPurchase resolve the stored purchase itself,
                    // through its payload, a source, or the product.
                    IapPurchase iapPurchase = processPurchase(purchase, null);
                    purchaseResult = new PurchaseResult(IapResults.SUCCESS, iapPurchase);
                } catch (IapException e) {
                    IapLogger.error("GoogleIapTask", "Failed to reprocess legacy purchase: " + e);
                    purchaseResult = new PurchaseResult(e);
                }

                // An entry is deleted on success or on error code 8. Either way its result is
                // added to the returned list.
                if (purchaseResult.isSuccess() || purchaseResult.getCode() == 8) {
                    String paymentSeq = legacyPurchase.getPaymentSeq();
                    IapLogger.info("GoogleIapTask", "Delete the legacy purchase(" + paymentSeq + ") in the database.");
                    logEvent("REPROCESS_LEGACY_PURCHASES", "Delete the legacy purchase(" + paymentSeq + ") in the database.");
                    db.deletePurchase(paymentSeq);
                }

                legacyPurchaseResultList.add(purchaseResult);
            }
        }

        IapLogger.info("GoogleIapTask", "Legacy purchases reprocessing task finished: " + legacyPurchaseResultList);

        return legacyPurchaseResultList;
    }
}
