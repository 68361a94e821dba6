/*
 * Builds the removeMapping request, which names an IdP code, a userId and an accessToken.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.base.ArgumentValidator

/**
 * The request class for the removeMapping API.
 * 
 */
internal class RemoveMappingRequest(
    providerName: String?, userId: String?, accessToken: String?, serverApiVersion: String, appId: String
) : AuthRequest("removeMapping", accessToken, serverApiVersion, appId) {
    /**
     * Instantiates a request object with the given userID and access token used to remove the mapping.
     * 
     *
     * @param providerName     the IdP code of the mapping to remove
     * @param userId           the userID to remove the mapping
     * @param accessToken      the access token of the current user
     */
    init {
        // All three nullable arguments are validated before the !! conversions below, which depend
        // on these checks having rejected null.
        ArgumentValidator.validateNotEmpty(providerName, "providerName")
        ArgumentValidator.validateNotEmpty(userId, "userId")
        ArgumentValidator.validateNotEmpty(accessToken, "accessToken")
        // providerName is sent under the key idPCode.
        addParameter("idPCode", providerName!!)
        addParameter("userId", userId!!)
        addParameter("accessToken", accessToken!!)
    }
}
