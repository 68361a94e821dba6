/*
 * Runs client setup as a task: BillingChecks.check() must pass first, then the caller's listener
 * is handed to setupBillingClient. call itself always returns null.
 */
package com.cynovio.android.iap.google.task;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;
import com.cynovio.android.util.BillingChecks;

class SetupTask extends GoogleIapTask<Void> {
    private final IapService.SetupListener listener;

    SetupTask(GoogleIapClient client, UserPayload params, IapService.SetupListener listener) {
        super(client, "SETUP", params);

        this.listener = listener;
    }

    @Override
    public Void call() throws IapException {
        // Runs before setup, so if it throws, setupBillingClient is never reached.
        BillingChecks.check();

        setupBillingClient(listener);

        return null;
    }
}
