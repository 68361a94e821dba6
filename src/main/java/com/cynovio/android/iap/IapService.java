/*
 * The in-app purchase service an app holds: setup, purchase, queries and dispose. Listeners are
 * called on the main thread.
 */
package com.cynovio.android.iap;

import android.app.Activity;

import java.util.List;

public interface IapService {
    /**
     * Connects the store client; call on the main thread.
     */
    void startSetup(SetupListener listener);

    /**
     * The user whose purchases the queries read.
     */
    void setUserId(String userId);

    /**
     * Starts a purchase; its outcome goes to the configuration's PurchasesUpdatedListener.
     */
    void purchase(Activity activity, PurchaseFlowParams params);

    /**
     * Unconsumed consumable purchases, after reprocessing the pending ones.
     */
    void queryPurchases(PurchasesQueryParams params, PurchasesResponseListener listener);

    /**
     * Active subscription purchases.
     */
    void queryActivatedPurchases(PurchasesQueryParams params, PurchasesResponseListener listener);

    void queryProducts(ProductsResponseListener listener);

    void querySubscriptionsStatus(boolean forceRefresh, SubscriptionsStatusResponseListener listener);

    /**
     * Ends the store connection; call on the main thread.
     */
    void dispose();

    interface SetupListener {
        void onSetupFinished(IapResult result);
    }

    interface PurchasesUpdatedListener {
        void onPurchasesUpdated(List<PurchaseResult> results);
    }

    interface PurchasesResponseListener {
        void onPurchasesResponse(IapResult result, List<IapPurchase> purchases);
    }

    interface ProductsResponseListener {
        void onProductsResponse(IapResult result, List<IapProductDetails> products,
                                List<IapProductDetails> subscriptions, List<IapProduct> invalidProducts);
    }

    interface SubscriptionsStatusResponseListener {
        void onSubscriptionsStatusResponse(IapResult result, List<SubscriptionStatus> statuses);
    }
}
