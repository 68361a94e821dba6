/*
 * Turns a billing result delivered by callback into a blocking return. A caller thread blocks in
 * await until another thread calls complete with the response and value, or until the timeout
 * passes. A missing response becomes a BillingException with NO_RESPONSE, and an error response
 * becomes a BillingException carrying that response.
 */
package com.cynovio.android.iap.google.billing;

import com.android.billingclient.api.BillingResult;

class ResultWaiter<T> {
    private final Object lock = new Object();
    private final long timeoutMillis;

    private T value;
    private BillingResult response;

    ResultWaiter(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    T await() throws BillingException, InterruptedException {
        synchronized (lock) {
            // The wait is skipped when complete has already run, so an early callback is not
            // lost, and a wake-up before complete or the timeout waits again; a timeout of 0 waits
            // with no limit.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (response == null) {
                long remaining = deadline - System.currentTimeMillis();
                if (timeoutMillis > 0 && remaining <= 0) {
                    break;
                }
                lock.wait(timeoutMillis > 0 ? remaining : 0);
            }
        }

        if (response == null) {
            throw new BillingException(BillingResponses.NO_RESPONSE);
        }

        if (ResponseHelper.isError(response)) {
            throw new BillingException(response);
        }

        return value;
    }

    void complete(BillingResult response, T value) {
        synchronized (lock) {
            this.response = response;
            this.value = value;
            lock.notifyAll();
        }
    }

    ResultWaiter() {
        this(0L);
    }
}
