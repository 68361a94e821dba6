/*
 * Factory that gives every task it creates the same client. Each method takes the caller's user
 * payload, and sometimes a refresh flag, listener or purchase data, and returns a new task object.
 */
package com.cynovio.android.iap.google.task;

import android.app.Activity;
import android.util.Pair;

import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.SubscriptionStatus;
import com.cynovio.android.iap.IapTask;

import java.util.List;

/**
 * Creates the Google Play billing tasks that share one client.
 */
public class PurchaseTasks {
    /**
     * The only state of the factory. It is shared, not copied, by every task the factory creates.
     */
    private final com.cynovio.android.iap.google.GoogleIapClient client;

    private PurchaseTasks(com.cynovio.android.iap.google.GoogleIapClient client) {
        this.client = client;
    }

    public static PurchaseTasks create(com.cynovio.android.iap.google.GoogleIapClient client) {
        // Instances come only from here, because the constructor is private.
        return new PurchaseTasks(client);
    }

    public IapTask<Void> createLaunchPurchaseTask(Activity activity,
                                            com.cynovio.android.iap.google.UserPayload userPayload,
                                            com.cynovio.android.iap.PurchaseFlowParams parameters) {
        // The product ID, developer payload and extras are unpacked from the parameters here, so
        // parameters must not be null.
        return new LaunchPurchaseFlowTask(client,
                activity,
                userPayload,
                parameters.getProductId(),
                parameters.getDeveloperPayload(),
                parameters.getExtras());
    }

    public IapTask<Void> createAcknowledgeTask(com.cynovio.android.iap.google.UserPayload userPayload) {
        return new AcknowledgeTask(client, userPayload);
    }

    public IapTask<List<com.cynovio.android.iap.PurchaseResult>> createUpdatePurchasesTask(com.cynovio.android.iap.google.UserPayload userPayload,
                                                         IapResult result,
                                                         List<com.cynovio.android.iap.google.GoogleIapClient.PurchaseEntry> purchaseEntries) {
        // The store result and the purchase entries are passed to UpdatePurchasesTask as they are
        // given.
        return new UpdatePurchasesTask(client,
                userPayload,
                result,
                purchaseEntries
        );
    }

    public IapTask<Void> createSetupTask(com.cynovio.android.iap.google.UserPayload userPayload, IapService.SetupListener listener) {
        // Returns a SetupTask that reports to the given listener.
        return new SetupTask(client, userPayload, listener);
    }

    public IapTask<List<com.cynovio.android.iap.IapPurchase>> createActivatedPurchasesTask(com.cynovio.android.iap.google.UserPayload userPayload,
                                                                     boolean forceRefresh) {
        // Builds a QueryActivatedPurchasesTask. forceRefresh is passed on unchanged.
        return new QueryActivatedPurchasesTask(client,
                userPayload,
                forceRefresh);
    }

    public IapTask<Pair<List<com.cynovio.android.iap.IapProductDetails>, List<com.cynovio.android.iap.IapProduct>>> createProductsTask(com.cynovio.android.iap.google.UserPayload userPayload) {
        // The task's result pairs a list of product details with a list of products.
        return new QueryProductsTask(client, userPayload);
    }

    public IapTask<List<com.cynovio.android.iap.IapPurchase>> createConsumablePurchasesTask(com.cynovio.android.iap.google.UserPayload userPayload,
                                                                              boolean forceRefresh) {
        // Builds a QueryConsumablePurchasesTask. forceRefresh is passed on unchanged.
        return new QueryConsumablePurchasesTask(client,
                userPayload,
                forceRefresh);
    }

    public IapTask<List<SubscriptionStatus>> createSubscriptionsTask(com.cynovio.android.iap.google.UserPayload userPayload,
                                                     boolean forceRefresh) {
        // forceRefresh is passed on to the subscription status query unchanged.
        return new QuerySubscriptionsStatusTask(client,
                userPayload,
                forceRefresh);
    }
}
