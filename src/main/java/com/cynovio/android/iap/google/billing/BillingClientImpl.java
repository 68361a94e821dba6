/*
 * Adapts the Google Play Billing library client to the BillingClient interface. Every operation
 * first passes through connect and ensureConnected, which read the library's connection state and
 * start a connection when disconnected. While a connection is in progress they poll every 10 ms on
 * the main thread, then hand the setup result to a callback that forwards the request to the
 * library. The blocking methods wrap those asynchronous calls in a ResultWaiter and must run off
 * the main thread, while startSetup, dispose and client creation must run on it. Purchase updates
 * reach onPurchasesUpdated and are relayed on the main thread to the current listener.
 */
package com.cynovio.android.iap.google.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.util.BillingChecks;
import com.cynovio.android.util.MainThread;

import java.util.ArrayList;
import java.util.List;

class BillingClientImpl implements BillingClient, PurchasesUpdatedListener {
    private final Context context;
    private PurchasesUpdatedListener purchaseListener;
    /**
     * Null until startSetup and again after dispose. It is package-visible so PurchaseFlowTask can
     * check and use it. Each forwarding callback checks it again because dispose may clear it
     * while a connection is pending.
     */
    com.android.billingclient.api.BillingClient client;

    BillingClientImpl(Context context, PurchasesUpdatedListener purchaseListener) {
        this.context = context.getApplicationContext();
        this.purchaseListener = purchaseListener;
    }

    // 연결 상태 값: 0 DISCONNECTED, 1 CONNECTING, 2 CONNECTED, 3 CLOSED.
    private String describeState(int state) {
        // Any value outside 0 to 3 throws here, which stops ensureConnected before it reaches its
        // own switch.
        switch (state) {
            case 3:
                return "CLOSED";
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            default:
                throw new IllegalStateException("Invalid connection state.");
        }
    }

    /**
     * Posts to the main thread and reads purchaseListener only when the post runs, so whichever
     * listener is set at that moment gets the result; with no listener the result is dropped.
     */
    final void notifyPurchases(BillingResult response, List<Purchase> purchases) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseListener != null) {
                    purchaseListener.onPurchasesUpdated(response, purchases);
                }
            }
        });
    }

    interface ConnectionCallback {
        void onConnected(BillingResult response);
    }

    /**
     * Disconnection notices after setup are ignored; the callback is told only the setup result.
     */
    private void connect(final ConnectionCallback callback) {
        // Billing Service 연결 진행.
        logMessage("Start service connection.");
        ensureConnected(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                callback.onConnected(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * A connection failure, including a null client, is reported to the listener with that failing
     * result, and no acknowledge request is sent.
     */
    public void acknowledgeInternal(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        connect(new ConnectionCallback() {
            @Override
            public void onConnected(BillingResult response) {
                if (ResponseHelper.isError(response)) {
                    listener.onAcknowledgePurchaseResponse(response);
                    return;
                }

                if (client == null) {
                    listener.onAcknowledgePurchaseResponse(BillingResponses.BILLING_CLIENT_NULL);
                    return;
                }

                client.acknowledgePurchase(params, listener);
            }
        });
    }

    /**
     * Calls onBillingSetupFinished with one of three results: SUCCESS when already connected, the
     * library's own setup result after a new connection, or BILLING_CLIENT_NULL when there is no
     * client.
     */
    void ensureConnected(final BillingClientStateListener listener) {
        // Read once, so a dispose on the main thread cannot clear it between the check and its use.
        final com.android.billingclient.api.BillingClient client = this.client;
        if (client == null) {
            listener.onBillingSetupFinished(BillingResponses.BILLING_CLIENT_NULL);
            return;
        }
        final int state = client.getConnectionState();
        logMessage("Current connection state: " + describeState(state));

        switch (state) {
            case 3:
                // A client in state 3 (closed) is never reconnected. This throws
                // IllegalStateException to the caller, on the main thread when reached through the
                // 10 ms re-check.
                throw new IllegalStateException("Invalid connection state.");

            case 0:
                // 조회한 상태가 연결 종료일 경우 연결을 시도한다.
                logMessage("Try connecting to a billing service.");
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        logMessage("Billing setup is finished. Response code: " + billingResult.getResponseCode());
                        if (ResponseHelper.isSuccess(billingResult)) {
                            logMessage("Billing service connection succeeded.");
                        } else {
                            logMessage("Billing service connection failed.");
                        }
                        listener.onBillingSetupFinished(billingResult);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        logMessage("Billing service has been disconnected.");
                        listener.onBillingServiceDisconnected();
                    }
                });
                break;

            case 1:
                // 연결중인 상태일 경우 일정 시간 이후 다시 연결 상태를 확인한다.
                logMessage("Billing service is connecting.");
                // Checks again every 10 ms until the state leaves 1; the listener is called only
                // after that.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ensureConnected(listener);
                    }
                }, 10);
                break;

            case 2:
                // 이미 연결되어 있으므로 완료 처리.
                logMessage("Billing service is already connected.");
                // Already connected, so the listener gets the local SUCCESS constant instead of a
                // setup result from the library.
                listener.onBillingSetupFinished(BillingResponses.SUCCESS);
                break;
        }

    }

    @Override
    public void dispose() {
        // Ends the library connection and drops the client, so later calls get BILLING_CLIENT_NULL
        // until startSetup creates a new one.
        logMessage("Disposing the billing client.");
        BillingChecks.ensureOnMainThread();
        if (client != null) {
            client.endConnection();
        }
        client = null;
    }

    @Override
    public List<Purchase> queryPurchases(String skuType) throws BillingException, InterruptedException {
        // Blocks this thread until the library answers, since the waiter has no timeout. An error
        // response throws BillingException, and a null list throws one carrying NO_DATA.
        BillingChecks.ensureNotOnMainThread();

        final ResultWaiter<List<Purchase>> waiter = new ResultWaiter<>();
        queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult response, List<Purchase> purchases) {
                waiter.complete(response, purchases);
            }
        });

        List<Purchase> purchases = waiter.await();
        if (purchases == null) {
            throw new BillingException(BillingResponses.NO_DATA);
        }
        return purchases;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        connect(new ConnectionCallback() {
            @Override
            public void onConnected(BillingResult response) {
                if (ResponseHelper.isError(response)) {
                    // The purchase token is passed back even on failure, so the listener can tell
                    // which consume failed.
                    listener.onConsumeResponse(response, params.getPurchaseToken());
                    return;
                }

                if (client == null) {
                    listener.onConsumeResponse(BillingResponses.BILLING_CLIENT_NULL, params.getPurchaseToken());
                    return;
                }

                client.consumeAsync(params, listener);
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        connect(new ConnectionCallback() {
            @Override
            public void onConnected(BillingResult response) {
                if (ResponseHelper.isError(response)) {
                    // Failures pass a null list; querySkuDetails throws on the error code before
                    // it looks at the list.
                    listener.onSkuDetailsResponse(response, null);
                    return;
                }

                if (client == null) {
                    listener.onSkuDetailsResponse(BillingResponses.BILLING_CLIENT_NULL, null);
                    return;
                }

                client.querySkuDetailsAsync(params, listener);
            }
        });
    }

    @Override
    public List<SkuDetails> querySkuDetails(SkuDetailsParams params) throws BillingException, InterruptedException {
        BillingChecks.ensureNotOnMainThread();
        final ResultWaiter<List<SkuDetails>> waiter = new ResultWaiter<>();

        querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult response, List<SkuDetails> skuDetailsList) {
                waiter.complete(response, skuDetailsList);
            }
        });

        List<SkuDetails> skuDetails = waiter.await();
        // A successful response with a null list is treated as a failure carrying NO_DATA.
        if (skuDetails == null) {
            throw new BillingException(BillingResponses.NO_DATA);
        }

        return skuDetails;
    }

    @Override
    public void consumePurchase(ConsumeParams consumeParams) throws BillingException, InterruptedException {
        BillingChecks.ensureNotOnMainThread();
        final ResultWaiter<Void> waiter = new ResultWaiter<>();

        consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult response, String purchaseToken) {
                // Send the response to the caller.
                waiter.complete(response, null);
            }
        });
        // The waiter's value is always null here; only the response decides whether this throws.
        waiter.await();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams) throws BillingException, InterruptedException {
        BillingChecks.ensureNotOnMainThread();
        final ResultWaiter<Void> waiter = new ResultWaiter<>();

        acknowledgeInternal(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult response) {
                waiter.complete(response, null);
            }
        });
        waiter.await();
    }

    @Override
    public void launchPurchaseFlow(Activity activity, BillingFlowParams purchaseFlowInfo) {
        // Returns at once. The purchase result arrives later through the listener set with
        // setPurchaseListener, and so does a connection failure.
        connect(new PurchaseFlowTask(this, activity, purchaseFlowInfo));
    }

    @Override
    public void setPurchaseListener(PurchasesUpdatedListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    @Override
    public void startSetup(final SetupListener listener) {
        logMessage("Starting setup.");

        // Each call builds a new library client before connecting, which is why startSetup must
        // run before any other operation.
        BillingChecks.ensureOnMainThread();
        // A client from an earlier setup is disconnected before it is replaced.
        if (client != null) {
            client.endConnection();
        }
        client = createClient();
        connect(new ConnectionCallback() {
            @Override
            public void onConnected(final BillingResult response) {
                // The setup result is posted to the main thread, whichever thread delivered the
                // connection callback.
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSetupFinished(response);
                    }
                });
            }
        });
    }

    /**
     * All delayed connection re-checks go through this method.
     */
    void postDelayed(Runnable runnable, long delayMillis) {
        MainThread.postDelayed(runnable, delayMillis);
    }

    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        connect(new ConnectionCallback() {
            @Override
            public void onConnected(BillingResult response) {
                if (ResponseHelper.isError(response)) {
                    // On failure an empty list is passed, not null; queryPurchases still throws
                    // because of the error code.
                    listener.onQueryPurchasesResponse(response, new ArrayList<Purchase>());
                    return;
                }

                if (client == null) {
                    listener.onQueryPurchasesResponse(BillingResponses.BILLING_CLIENT_NULL, new ArrayList<Purchase>());
                    return;
                }

                // The skuType string is used as is for the product type of the query.
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(skuType)
                        .build();
                client.queryPurchasesAsync(queryPurchasesParams, listener);
            }
        });
    }


    /**
     * Google Play 과 연결하기 위한 {@link com.cynovio.android.iap.google.billing.BillingClient} 객체를 생성한다.
     *
     * @return 생성된 BillingClient 객체.
     */
    com.android.billingclient.api.BillingClient createClient() {
        BillingChecks.ensureOnMainThread();
        // Pending purchases are enabled and this object is the update listener, so every purchase
        // result from the library arrives at onPurchasesUpdated.
        return com.android.billingclient.api.BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        IapLogger.log("GoogleBillingClientImpl","Purchase updated.");
        // A successful update with no purchases is dropped. Failures such as a user cancel are
        // forwarded even when the list is null or empty.
        if (ResponseHelper.isSuccess(billingResult) && (purchases == null || purchases.isEmpty())) {
            return;
        }

        notifyPurchases(billingResult, purchases);
    }

    @Override
    public String getVersion() {
        // Returns a fixed string, not a value read from the library.
        return "5.2.1";
    }

    private static void logMessage(String message) {
    }
}
