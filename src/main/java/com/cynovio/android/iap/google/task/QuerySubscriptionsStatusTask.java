/*
 * Makes sure the client is initialized, then fetches the subscription status list. It logs the
 * list and reports success only when the list is non-empty, then returns it unchanged, including
 * an empty list.
 */
package com.cynovio.android.iap.google.task;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.iap.SubscriptionStatus;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;
import com.cynovio.android.iap.google.logging.LogData;

import java.util.List;

class QuerySubscriptionsStatusTask extends GoogleIapTask<List<SubscriptionStatus>> {
    private final boolean forceRefresh;

    QuerySubscriptionsStatusTask(GoogleIapClient client, UserPayload params, boolean forceRefresh) {
        super(client, "QUERY_SUBSCRIPTIONS_STATUS", params);

        this.forceRefresh = forceRefresh;
    }

    @Override
    public List<SubscriptionStatus> call() throws IapException {
        IapLogger.info("GoogleIapTask", "Execute the subscriptions status query task.");

        // Initialization is checked before any query; an IapException from either step propagates
        // to the caller without a report.
        ensureInitialized();

        // forceRefresh is passed straight through; whatever it bypasses is handled by
        // querySubscriptionsStatus.
        List<SubscriptionStatus> subscriptions = querySubscriptionsStatus(forceRefresh);

        IapLogger.info("GoogleIapTask", "Subscriptions status query was successful: " + subscriptions);

        if (!subscriptions.isEmpty()) {
            LogData extra = LogData.newBuilder().setSubscriptions(subscriptions).build();
            logSuccess("QUERY_SUBSCRIPTIONS_STATUS", "Subscriptions status query was successful(" + subscriptions.size() + " purchases).", extra);
        }

        return subscriptions;
    }
}
