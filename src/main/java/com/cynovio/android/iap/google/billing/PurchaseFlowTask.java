/*
 * Runs once the connection attempt of launchPurchaseFlow finishes. A failed connection or a
 * missing client is reported through notifyPurchases with a null purchase list. Otherwise the
 * library's billing flow is started on the main thread with the stored activity and parameters,
 * and the purchase outcome later reaches BillingClientImpl.onPurchasesUpdated.
 */
package com.cynovio.android.iap.google.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.cynovio.android.util.MainThread;

class PurchaseFlowTask implements BillingClientImpl.ConnectionCallback {
    final BillingClientImpl billingClient;
    final Activity activity;
    final BillingFlowParams params;

    PurchaseFlowTask(BillingClientImpl billingClient, Activity activity, BillingFlowParams params) {
        this.billingClient = billingClient;
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void onConnected(BillingResult response) {
        if (ResponseHelper.isError(response)) {
            billingClient.notifyPurchases(response, null);
            return;
        }

        if (billingClient.client == null) {
            billingClient.notifyPurchases(BillingResponses.BILLING_CLIENT_NULL, null);
            return;
        }

        MainThread.post(new LaunchFlowRunnable());
    }

    final class LaunchFlowRunnable implements Runnable {
        @Override
        public void run() {
            // The client is read when this runnable runs, not when it was posted.
            billingClient.client.launchBillingFlow(activity, params);
        }
    }
}
