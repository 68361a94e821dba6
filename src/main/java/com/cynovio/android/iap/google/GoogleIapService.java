/*
 * The in-app purchase service for Google Play. Setup runs on the main thread; every other task
 * runs in order on one worker thread (the store queries block), and each outcome is handed to
 * its listener on the main thread. The payment server's address for the service zone is read
 * from the setting "cynovio.iap.server.<zone>" (alpha, beta or real).
 */
package com.cynovio.android.iap.google;

import android.app.Activity;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.IapServiceConfiguration;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.PurchaseFlowParams;
import com.cynovio.android.iap.PurchaseResult;
import com.cynovio.android.iap.PurchasesQueryParams;
import com.cynovio.android.iap.google.billing.BillingClient;
import com.cynovio.android.iap.google.details.PurchaseDetails;
import com.cynovio.android.iap.google.task.PurchaseTasks;
import com.cynovio.android.util.BillingChecks;
import com.cynovio.android.util.MainThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The constructor builds the client, with the server address taken from a system property, and the
 * task factory. Queries and purchases become IapTasks run by run(). Store updates come back
 * through onPurchasesUpdated into another task whose results go to the configured listener. The
 * current user is kept in userPayload and read when each task is created.
 */
public class GoogleIapService implements IapService {
    private final IapServiceConfiguration configuration;
    private final GoogleIapClient client;
    private final PurchaseTasks tasks;
    // One worker at a time, ended when idle, so a disposed service leaves no thread behind.
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Null until setUserId or purchase is called. Each task gets the value current when it is
     * created, not when it runs.
     */
    private volatile UserPayload userPayload;

    public GoogleIapService(IapServiceConfiguration configuration) {
        this.configuration = configuration;
        // Locale.US keeps the lowercase form fixed whatever the device language, for example REAL
        // becomes "real".
        String zone = configuration.getServiceZone().name().toLowerCase(Locale.US);
        // System.getProperty returns null when the property is absent, and the client then fails
        // every server call.
        this.client = new GoogleIapClient(configuration.getContext(),
                configuration.getAppKey(),
                System.getProperty("cynovio.iap.server." + zone),
                new BillingClient.BillingClientBuilder(configuration.getContext()).build(),
                this::onPurchasesUpdated);
        // Created after the client because every task works through it.
        this.tasks = PurchaseTasks.create(client);
    }

    /**
     * Receives a task's result and value on the main thread.
     */
    private interface Outcome<T> {
        void deliver(IapResult result, T value);
    }

    /**
     * Runs the task on the worker thread and hands its value, or its failure with a null value,
     * to the outcome on the main thread.
     */
    private <T> void run(IapTask<T> task, Outcome<T> outcome) {
        // A single worker runs tasks in submission order, so outcomes arrive in the order the
        // calls were made.
        executor.execute(() -> {
            IapResult result = IapResults.SUCCESS;
            T value = null;
            try {
                // An IapException becomes the delivered result with a null value; otherwise the
                // result is SUCCESS.
                value = task.call();
            } catch (IapException e) {
                result = e.getResult();
            }
            IapResult finalResult = result;
            T finalValue = value;
            // Copied into final locals so the lambda can capture them; delivery always happens on
            // the main thread.
            MainThread.post(() -> outcome.deliver(finalResult, finalValue));
        });
    }

    /**
     * With no listener configured, purchase outcomes are dropped.
     */
    private void notifyPurchases(List<PurchaseResult> results) {
        PurchasesUpdatedListener listener = configuration.getPurchasesUpdatedListener();
        if (listener != null) {
            listener.onPurchasesUpdated(results);
        }
    }

    /**
     * Runs on the billing client's callback. Processing happens on the worker, and if the task
     * itself fails, the listener still gets one failure result.
     */
    private void onPurchasesUpdated(IapResult result, List<GoogleIapClient.PurchaseEntry> entries) {
        run(tasks.createUpdatePurchasesTask(userPayload, result, entries), (taskResult, results) ->
                notifyPurchases(results != null ? results : Collections.singletonList(new PurchaseResult(taskResult))));
    }

    @Override
    public void startSetup(SetupListener listener) {
        BillingChecks.ensureOnMainThread();
        try {
            // Runs on the calling thread, not on the worker; a failure goes straight to the
            // listener.
            tasks.createSetupTask(userPayload, listener).call();
        } catch (IapException e) {
            listener.onSetupFinished(e.getResult());
        }
    }

    @Override
    public void setUserId(String userId) {
        // The same id is passed for both of the payload's first two values, and the third is null.
        userPayload = new UserPayload(userId, userId, null);
    }

    @Override
    public void purchase(Activity activity, PurchaseFlowParams params) {
        // Replaces the current user with the buyer, which also changes whose purchases later
        // queries read.
        setUserId(params.getUserId());
        // A successful launch reports nothing here, because the outcome arrives later through
        // onPurchasesUpdated. Only a failure before the store flow opens is sent to the purchases
        // listener, as one result.
        run(tasks.createLaunchPurchaseTask(activity, userPayload, params), (result, ignored) -> {
            if (!result.isSuccess()) {
                notifyPurchases(Collections.singletonList(new PurchaseResult(result)));
            }
        });
    }

    @Override
    public void queryPurchases(PurchasesQueryParams params, PurchasesResponseListener listener) {
        // Delivers the result and purchase list directly; the list is null when the task fails.
        run(tasks.createConsumablePurchasesTask(userPayload, false), listener::onPurchasesResponse);
    }

    @Override
    public void queryActivatedPurchases(PurchasesQueryParams params, PurchasesResponseListener listener) {
        run(tasks.createActivatedPurchasesTask(userPayload, false), listener::onPurchasesResponse);
    }

    @Override
    public void queryProducts(ProductsResponseListener listener) {
        // On failure pair is null, and all three lists are passed as null.
        run(tasks.createProductsTask(userPayload), (result, pair) -> {
            if (pair == null) {
                listener.onProductsResponse(result, null, null, null);
                return;
            }
            List<IapProductDetails> products = new ArrayList<>();
            List<IapProductDetails> subscriptions = new ArrayList<>();
            // Products whose type maps to the store type "subs" go to subscriptions, and all
            // others to products; pair.second holds the invalid products.
            for (IapProductDetails details : pair.first) {
                ("subs".equals(PurchaseDetails.toStoreType(details.getProductType())) ? subscriptions : products).add(details);
            }
            listener.onProductsResponse(result, products, subscriptions, pair.second);
        });
    }

    @Override
    public void querySubscriptionsStatus(boolean forceRefresh, SubscriptionsStatusResponseListener listener) {
        // forceRefresh is passed through to the task unchanged.
        run(tasks.createSubscriptionsTask(userPayload, forceRefresh), listener::onSubscriptionsStatusResponse);
    }

    @Override
    public void dispose() {
        BillingChecks.ensureOnMainThread();
        // Clears the client's setup result, so tasks still queued fail as not initialized.
        client.dispose();
    }
}
