/*
 * Starts one purchase from end to end. It checks the user, fetches and checks the product,
 * reprocesses earlier purchases of that product, fetches the store details, reserves the purchase
 * on the server and opens the store purchase screen. Each step throws IapException on failure,
 * which stops all later steps. So an invalid product is never reserved, and the flow never opens
 * without a reservation.
 */
package com.cynovio.android.iap.google.task;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;

import java.util.Map;

/**
 * Holds the inputs until call runs. None of the fields change after construction.
 */
class LaunchPurchaseFlowTask extends ReprocessPurchaseTask<Void> {
    private final Activity activity;
    private final String productId;
    private final String developerPayload;
    private final Map<String, String> extraParams;

    LaunchPurchaseFlowTask(com.cynovio.android.iap.google.GoogleIapClient client, Activity activity,
                            com.cynovio.android.iap.google.UserPayload userPayload, String productId,
                            String developerPayload, Map<String, String> extraParams) {
        super(client, "LAUNCH_PURCHASE", userPayload);
        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.extraParams = extraParams;
    }

    /**
     * Consumable products reprocess "inapp" purchases and ignore any failure. Auto-renewable and
     * consumable subscriptions reprocess "subs" purchases and let a failure stop the task. Any
     * other product type skips reprocessing.
     */
    void reprocessPurchasesOfProduct(com.cynovio.android.iap.IapProduct product) throws com.cynovio.android.iap.IapException {
        // Existing purchases of the same product are reprocessed before the purchase flow starts.
        if (com.cynovio.android.iap.util.IapUtils.isConsumable(product)) {
            try {
                reprocessPurchase("inapp", product.getProductId());
            } catch (com.cynovio.android.iap.IapException exception) {
                // A failed reprocessing of an in-app product does not stop the purchase flow.
            }
        } else if (com.cynovio.android.iap.util.IapUtils.isAutoRenewableSubscription(product) || com.cynovio.android.iap.util.IapUtils.isConsumableSubscription(product)) {
            reprocessPurchase("subs", product.getProductId());
        }
    }

    @Override
    public Void call() throws com.cynovio.android.iap.IapException {
        com.cynovio.android.iap.IapLogger.debug("LaunchPurchaseFlowTask",
                "Execute the purchase flow launching task." + "\nproductId: " + productId + "\ndeveloperPayload: " + developerPayload);
        // Fails with USER_ID_NOT_SET before any server lookup is made.
        checkUserId();

        com.cynovio.android.iap.IapProduct product = queryProduct(productId);
        verifyProduct(product);
        reprocessPurchasesOfProduct(product);

        SkuDetails skuDetails = queryProductDetails(product);
        // The package name comes from the activity's application context. reserveProduct fails
        // here, before the server call, when the details' price is not positive.
        com.cynovio.android.iap.PurchaseReservation reservation = reserveProduct(
                product,
                skuDetails,
                com.cynovio.android.iap.util.IapUtils.getPackageName(activity.getApplicationContext()),
                developerPayload,
                extraParams);

        launchPurchaseFlow(activity, skuDetails, reservation);
        com.cynovio.android.iap.IapLogger.info("LaunchPurchaseFlowTask", "Purchase flow launching was successful.");
        // This is a Void task, so success is signalled by returning without an exception.
        return null;
    }
}
