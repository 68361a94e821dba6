/*
 * Stand-in for the store billing library's BillingClient (com.android.billingclient.api): the
 * client a builder makes connects at once and answers from LocalStore (its listed products and
 * owned purchases). A purchase flow reports its outcome to the listener given to the builder.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {
    /**
     * The context is ignored here, but the library's client uses it to reach the store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract int getConnectionState();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub checks nothing here, but the library's build throws when no listener was set
         * or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new LocalClient(listener);
        }
    }

    private static final class LocalClient extends BillingClient {
        private final PurchasesUpdatedListener listener;
        // 0 DISCONNECTED, 2 CONNECTED, 3 CLOSED.
        private volatile int state = 0;

        LocalClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        private BillingResult check() {
            return state == 2 ? LocalStore.result(0, "") : LocalStore.result(-1, "Service disconnected.");
        }

        @Override
        public int getConnectionState() {
            return state;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            state = 2;
            stateListener.onBillingSetupFinished(LocalStore.result(0, "Connected."));
        }

        @Override
        public void endConnection() {
            state = 3;
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            BillingResult result = check();
            List<Purchase> purchases = new ArrayList<>();
            if (result.getResponseCode() == 0) {
                result = LocalStore.pay(params, purchases);
            }
            listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases);
            return result;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
            BillingResult result = check();
            responseListener.onAcknowledgePurchaseResponse(result.getResponseCode() == 0 ? LocalStore.acknowledge(params.getPurchaseToken()) : result);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
            BillingResult result = check();
            responseListener.onConsumeResponse(result.getResponseCode() == 0 ? LocalStore.consume(params.getPurchaseToken()) : result, params.getPurchaseToken());
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
            BillingResult result = check();
            responseListener.onSkuDetailsResponse(result, result.getResponseCode() == 0 ? LocalStore.queryProducts(params.getSkuType(), params.getSkusList()) : null);
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
            BillingResult result = check();
            responseListener.onQueryPurchasesResponse(result, result.getResponseCode() == 0 ? LocalStore.queryPurchases(params.getProductType()) : new ArrayList<>());
        }
    }
}
