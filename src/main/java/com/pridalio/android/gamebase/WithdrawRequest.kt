/*
 * Builds the withdraw request, adding userId as its only parameter.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest

/**
 * The request class for the withdraw API.
 * 
 */
internal class WithdrawRequest(
    userId: String, accessToken: String?, serverApiVersion: String, appId: String
) : AuthRequest("withdraw", accessToken, serverApiVersion, appId) {
    /**
     * Instantiates a request object with the given account to unregister.
     * 
     *
     * @param userId the account to unregister
     */
    init {
        // The access token may be null and is passed unchecked to AuthRequest.
        addParameter("userId", userId)
    }
}
