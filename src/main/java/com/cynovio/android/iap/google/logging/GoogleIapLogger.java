/*
 * Task log of the Google tasks: one line per task stage, with the user and the attached values,
 * written to the local log.
 */
package com.cynovio.android.iap.google.logging;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLogger;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.UserPayload;

public class GoogleIapLogger {
    private static GoogleIapLogger instance;

    private GoogleIapLogger() {
    }

    /**
     * Lazily creates one shared logger; synchronized so that concurrent first calls cannot create
     * two instances.
     */
    public static synchronized GoogleIapLogger getInstance(GoogleIapClient client) {
        if (instance == null) {
            instance = new GoogleIapLogger();
        }
        return instance;
    }

    /**
     * For example, task ACKNOWLEDGE_PURCHASES, stage START, message "begin" and a null user
     * payload give "[ACKNOWLEDGE_PURCHASES/START] begin (userId: null)". A null payload is
     * accepted.
     */
    private static String format(String task, String stage, String message, UserPayload userPayload) {
        return "[" + task + "/" + stage + "] " + message + " (userId: " + (userPayload != null ? userPayload.getUserId() : null) + ")";
    }

    /**
     * Errors and failures are written at the error level with the exception's string appended, and
     * failures also append the LogData map.
     */
    public void logError(String task, String stage, String message, UserPayload userPayload, IapException exception) {
        IapLogger.error("GoogleIapLogger", format(task, stage, message, userPayload) + ": " + exception);
    }

    public void logFailure(String task, String stage, String message, UserPayload userPayload, IapException exception, LogData data) {
        IapLogger.error("GoogleIapLogger", format(task, stage, message, userPayload) + ": " + exception + " " + data);
    }

    /**
     * Events and successes are written at the info level, and successes append the LogData map,
     * for example "{productId=x}".
     */
    public void logEvent(String task, String stage, String message, UserPayload userPayload) {
        IapLogger.info("GoogleIapLogger", format(task, stage, message, userPayload));
    }

    public void logSuccess(String task, String stage, String message, UserPayload userPayload, LogData data) {
        IapLogger.info("GoogleIapLogger", format(task, stage, message, userPayload) + " " + data);
    }
}
