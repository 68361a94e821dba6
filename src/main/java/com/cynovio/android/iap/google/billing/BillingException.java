package com.cynovio.android.iap.google.billing;

import com.android.billingclient.api.BillingResult;

/**
 * A billing call that ended with an error response.
 */
public class BillingException extends Exception {
    private final BillingResult result;

    public BillingException(BillingResult result) {
        super(result.getDebugMessage());
        this.result = result;
    }

    public BillingResult getResult() {
        return result;
    }
}
