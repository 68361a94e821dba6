/*
 * Local log of the in-app purchase library; debug lines are written only in debug mode
 * (IapSettings).
 */
package com.cynovio.android.iap;

import android.util.Log;

import com.cynovio.android.IapSettings;

public final class IapLogger {
    private IapLogger() {
    }

    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        if (IapSettings.isDebugMode()) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
