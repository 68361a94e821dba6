/*
 * Handles a purchases-updated event. The billing result and the updated entries given at
 * construction become a list of PurchaseResults. An error result short-circuits with one failed
 * result and fail logs for signed entries, and a null entry list gives one NULL_PURCHASES failure.
 * Otherwise each entry's purchase goes through processPurchase with the entry's own details.
 * Results for other accounts are dropped, and failures are kept only for entries that carried
 * details.
 */
package com.cynovio.android.iap.google.task;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapErrors;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.PurchaseResult;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;
import com.cynovio.android.iap.google.details.PurchaseDetails;
import com.cynovio.android.iap.google.details.SignedPurchaseDetails;

import java.util.ArrayList;
import java.util.List;

class UpdatePurchasesTask extends PurchaseTask<List<PurchaseResult>> {
    /**
     * The store's outcome for the update; when it is an error, no entry is processed.
     */
    private final IapResult result;
    private final List<GoogleIapClient.PurchaseEntry> updatedPurchases;

    UpdatePurchasesTask(GoogleIapClient client, UserPayload params, IapResult result, List<GoogleIapClient.PurchaseEntry> updatedPurchases) {
        super(client, "UPDATE_PURCHASES", params);

        this.result = result;
        this.updatedPurchases = updatedPurchases;
    }

    /**
     * Logs a store 'PURCHASED' fail step for each entry, but only for signed details, since only
     * they expose a transaction id. A null list is tolerated by the loop condition.
     */
    private void notifyFailedPurchases(List<GoogleIapClient.PurchaseEntry> purchases) {
        for (int i = 0; purchases != null && i < purchases.size(); i++) {
            PurchaseDetails purchaseDetails = purchases.get(i).getDetails();

            if (purchaseDetails instanceof SignedPurchaseDetails) {
                logPurchaseState(((SignedPurchaseDetails) purchaseDetails).getTransactionId(), "STORE", "PURCHASED", "fail", null);
            }
        }
    }

    @Override
    public List<PurchaseResult> call() throws IapException {
        IapLogger.info("GoogleIapTask", "Execute the purchases updating task."
                + "\nresultCode: " + result.getCode()
                + "\nresultMessage: " + result.getMessage()
                + "\nupdatedPurchases: " + updatedPurchases);

        // Built once and shared by the failure and info reports below; a null list counts as 0
        // purchases.
        String message = "Update purchase(code: " + result.getCode() + ", message: " + result.getMessage() + ", " + (updatedPurchases != null ? updatedPurchases.size() : 0) + " purchases).";

        List<PurchaseResult> purchaseResults = new ArrayList<>();

        // The error result is checked before the null list, so the store's own error wins: an
        // error result with null entries returns one result built from the billing result, and
        // notifyFailedPurchases skips the null list.
        if (result.isError()) {
            IapException e = IapErrors.fromResult(result);
            logWarning("UPDATE_PURCHASES", message, e);
            notifyFailedPurchases(updatedPurchases);

            purchaseResults.add(new PurchaseResult(result));
            return purchaseResults;
        }

        if (updatedPurchases == null) {
            IapException e = IapErrors.NULL_PURCHASES;
            logWarning("UPDATE_PURCHASES", message, e);
            purchaseResults.add(new PurchaseResult(e));
            return purchaseResults;
        }

        logEvent("UPDATE_PURCHASES", message);

        for (GoogleIapClient.PurchaseEntry entry : updatedPurchases) {
            IapLogger.info("GoogleIapTask", "Updated purchase: " + entry);

            Purchase purchase = entry.getPurchase();
            // Entries without a purchase are skipped silently and add no result.
            if (purchase == null) {
                continue;
            }

            // The STORE step is logged before processing and marked success or fail by the
            // signature check alone; processPurchase repeats that check itself.
            logPurchaseEvent(purchase, "STORE", "PURCHASED", PurchaseDetails.isValidSignature(purchase) ? "success" : "fail");

            PurchaseDetails details = entry.getDetails();

            PurchaseResult purchaseResult;
            try {
                IapPurchase iapPurchase = processPurchase(purchase, details);
                // Purchases whose account id differs from this task's getAccountId are still fully
                // processed (acknowledged, saved, consumed) but are left out of the results.
                if (!iapPurchase.getAccountId().equals(getAccountId())) {
                    continue;
                }
                purchaseResult = new PurchaseResult(IapResults.SUCCESS, iapPurchase);
            } catch (IapException e) {
                IapLogger.error("GoogleIapTask", "Failed to purchase: " + e);
                // Failures are kept only when the entry carried details. For example, an entry
                // with null details whose resolution throws produces no result at all.
                if (details == null) {
                    continue;
                }
                purchaseResult = new PurchaseResult(e);
            }
            purchaseResults.add(purchaseResult);
        }

        IapLogger.info("GoogleIapTask", "Purchases updating task finished: " + purchaseResults);

        return purchaseResults;
    }
}
