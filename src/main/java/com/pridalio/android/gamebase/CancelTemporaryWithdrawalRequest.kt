/*
 * Builds the cancelTemporaryWithdrawal request, sending only userId as a parameter while the token
 * goes to AuthRequest.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest

/**
 * The request class for the cancelTemporaryWithdrawal API.
 * 
 */
internal class CancelTemporaryWithdrawalRequest(
    userId: String, accessToken: String, serverApiVersion: String, appId: String
) : AuthRequest("cancelTemporaryWithdrawal", accessToken, serverApiVersion, appId) {
    /**
     * Instantiates a request object with the given account to cancel temporary delete.
     * 
     *
     * @param userId the account to cancel temporary delete
     */
    init {
        // No validation runs here, so userId is added exactly as given.
        addParameter("userId", userId)
    }
}
