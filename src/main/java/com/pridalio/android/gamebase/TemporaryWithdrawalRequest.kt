/*
 * Builds the temporaryWithdrawal request, adding userId as its only parameter.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest

/**
 * The request class for the temporaryWithdrawal API.
 * 
 */
internal class TemporaryWithdrawalRequest(
    userId: String, accessToken: String, serverApiVersion: String, appId: String
) : AuthRequest("temporaryWithdrawal", accessToken, serverApiVersion, appId) {
    /**
     * Instantiates a request object with the given account to temporarily delete.
     * 
     *
     * @param userId the account to temporarily delete
     */
    init {
        // userId is added without validation; the access token goes only to AuthRequest.
        addParameter("userId", userId)
    }
}
