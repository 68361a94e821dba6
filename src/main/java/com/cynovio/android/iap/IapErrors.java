/*
 * The errors the tasks raise themselves, each an IapException with its own code.
 */
package com.cynovio.android.iap;

import org.json.JSONException;

/**
 * Builds the IapException for each failure the tasks raise themselves, with codes 201 to 209.
 * Errors with no detail are five fixed instances. Factories put a product id or the cause's text
 * into the message. fromResult wraps a result that already carries its own code.
 */
public final class IapErrors {
    /**
     * These are shared instances, so every throw reuses one object whose stack trace was captured
     * when this class loaded.
     */
    public static final IapException USER_ID_NOT_SET = error(201, "User ID is not set.");
    public static final IapException INVALID_PRICE = error(202, "Invalid product price.");
    public static final IapException INVALID_PURCHASE = error(203, "Invalid purchase.");
    public static final IapException NULL_PURCHASES = error(204, "Updated purchases are null.");
    public static final IapException NOT_INITIALIZED = error(205, "The service is not set up.");

    private IapErrors() {
    }

    private static IapException error(int code, String message) {
        return new IapException(new IapResult(code, message));
    }

    public static IapException inactiveProduct(String productId) {
        return error(206, "Inactive product(" + productId + ").");
    }

    public static IapException invalidProduct(String productId) {
        return error(207, "Invalid product(" + productId + ").");
    }

    public static IapException jsonError(JSONException exception) {
        return error(208, "JSON error: " + exception.getMessage());
    }

    public static IapException fromException(Exception exception) {
        // toString gives the class name and message, so an IOException with message "timeout"
        // becomes "java.io.IOException: timeout".
        return error(209, exception.toString());
    }

    public static IapException fromResult(IapResult result) {
        return new IapException(result);
    }
}
