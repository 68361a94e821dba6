/*
 * Builds the logout request, sending both userId and accessToken as parameters.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.base.ArgumentValidator

/**
 * The request class for the logout API.
 * 
 */
internal class LogoutRequest(
    userId: String, accessToken: String, serverApiVersion: String, appId: String
) : AuthRequest("logout", accessToken, serverApiVersion, appId) {
    /**
     * Instantiates a request object with the given userID to logout the user.
     * 
     *
     * @param userId the userID to logout
     */
    init {
        // Both values are checked by validateNotBlank before anything is added; the access token
        // goes both to AuthRequest and into the parameters.
        ArgumentValidator.validateNotBlank(userId, "userId")
        ArgumentValidator.validateNotBlank(accessToken, "accessToken")
        addParameter("userId", userId)
        addParameter("accessToken", accessToken)
    }
}
