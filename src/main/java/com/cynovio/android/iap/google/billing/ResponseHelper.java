/*
 * Builds BillingResult values and classifies them: response code 0 alone counts as success, and
 * every other code counts as an error, including a user cancel.
 */
package com.cynovio.android.iap.google.billing;

import com.android.billingclient.api.BillingResult;

public class ResponseHelper {
    static BillingResult createResult(int responseCode, String debugMessage) {
        return BillingResult
                .newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    public static boolean isError(BillingResult response) {
        return !isSuccess(response);
    }

    public static boolean isSuccess(BillingResult response) {
        return response.getResponseCode() == 0;
    }
}
