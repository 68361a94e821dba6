/*
 * Acknowledges every store purchase, in-app and subscription, that is not acknowledged yet.
 */
package com.cynovio.android.iap.google.task;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;

/**
 * Runs under the task name ACKNOWLEDGE_PURCHASES for the given user.
 */
class AcknowledgeTask extends GoogleIapTask<Void> {
    AcknowledgeTask(GoogleIapClient client, UserPayload userPayload) {
        super(client, "ACKNOWLEDGE_PURCHASES", userPayload);
    }

    @Override
    public Void call() throws IapException {
        // In-app purchases are handled before subscriptions. An IapException from a query or an
        // acknowledgement leaves the loop, so later purchases and the subscription pass are
        // skipped.
        for (String skuType : new String[]{"inapp", "subs"}) {
            for (Purchase purchase : queryPurchases(skuType)) {
                // Purchases already acknowledged are skipped, so running the task again acts only
                // on the ones still open.
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        }
        return null;
    }
}
