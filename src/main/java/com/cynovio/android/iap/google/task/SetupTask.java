/*
 * Runs client setup as a task: BillingChecks.check() must pass first, then the caller's listener
 * is handed to runSetup. call itself always returns null.
 */
package com.cynovio.android.iap.google.task;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapSetup;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.GoogleTaskParams;
import com.cynovio.android.util.BillingChecks;

class SetupTask extends GoogleIapTask<Void> {
    private final IapSetup.Listener listener;

    SetupTask(GoogleIapClient client, GoogleTaskParams params, IapSetup.Listener listener) {
        super(client, "SETUP", params);

        this.listener = listener;
    }

    @Override
    public Void call() throws IapException {
        // Runs before setup, so if it throws, runSetup is never reached.
        BillingChecks.check();

        runSetup(listener);

        return null;
    }
}
