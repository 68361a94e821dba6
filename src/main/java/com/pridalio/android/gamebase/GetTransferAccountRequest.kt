/*
 * Builds the getTransferAccount request for one user; the access token may be null and is passed
 * straight to AuthRequest.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.base.ArgumentValidator

/**
 * The request class for the getTransferAccount API.
 * 
 */
internal class GetTransferAccountRequest(
    userId: String, accessToken: String?, serverApiVersion: String, appId: String
) : AuthRequest("getTransferAccount", accessToken, serverApiVersion, appId) {
    /**
     * Instantiates a request object to get the transfer account of the given user.
     * 
     *
     * @param userId the userID whose transfer account is requested
     */
    init {
        // userId is checked for emptiness before it is added as a parameter.
        ArgumentValidator.validateNotEmpty(userId, "userId")
        addParameter("userId", userId)
    }
}
