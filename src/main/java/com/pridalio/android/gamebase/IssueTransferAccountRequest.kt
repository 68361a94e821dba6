/*
 * Builds the issueTransferAccount request for one user; the nullable access token goes to
 * AuthRequest unchecked.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.base.ArgumentValidator

/**
 * The request class for the issueTransferAccount API.
 * 
 */
internal class IssueTransferAccountRequest(
    userId: String, accessToken: String?, serverApiVersion: String, appId: String
) : AuthRequest("issueTransferAccount", accessToken, serverApiVersion, appId) {
    /**
     * Instantiates a request object with the given userID to issue a transfer account.
     * 
     *
     * @param userId the userID to issue a transfer account for
     */
    init {
        // Only userId is validated, for emptiness, before being sent.
        ArgumentValidator.validateNotEmpty(userId, "userId")
        addParameter("userId", userId)
    }
}
