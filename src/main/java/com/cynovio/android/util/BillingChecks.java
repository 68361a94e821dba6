/*
 * Thread checks for the billing calls: setup, dispose and client creation run on the main thread,
 * the blocking queries off it.
 */
package com.cynovio.android.util;

import android.os.Looper;

public final class BillingChecks {
    private BillingChecks() {
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void ensureOnMainThread(String message) {
        if (!isMainThread()) {
            throw new IllegalStateException(message);
        }
    }

    public static void ensureOnMainThread() {
        ensureOnMainThread("This method must be called from the main thread.");
    }

    public static void ensureNotOnMainThread() {
        if (isMainThread()) {
            throw new IllegalStateException("This method must not be called from the main thread.");
        }
    }

    /**
     * Setup creates the billing client, so it runs on the main thread.
     */
    public static void check() {
        ensureOnMainThread();
    }
}
