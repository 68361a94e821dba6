/*
 * Shared BillingResult constants that this package reports for conditions it detects itself.
 * ResponseHelper judges them only by their response code.
 */
package com.cynovio.android.iap.google.billing;

import com.android.billingclient.api.BillingResult;

public final class BillingResponses {
    public static final BillingResult SUCCESS = ResponseHelper.createResult(0, "Success.");
    public static final BillingResult USER_CANCELED = ResponseHelper.createResult(1, "User canceled.");
    public static final BillingResult BILLING_CLIENT_NULL = ResponseHelper.createResult(5, "Billing client can't be null.");
    /**
     * NO_RESPONSE, NO_DATA and ERROR share code 6, so they differ only in their debug message.
     */
    public static final BillingResult NO_RESPONSE = ResponseHelper.createResult(6, "No response.");
    public static final BillingResult NO_DATA = ResponseHelper.createResult(6, "No data.");
    public static final BillingResult ERROR = ResponseHelper.createResult(6, "Error.");
}
