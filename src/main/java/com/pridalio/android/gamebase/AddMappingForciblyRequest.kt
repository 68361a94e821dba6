/*
 * Builds the addMappingForcibly request from the current user's ID and token plus a
 * ForcingMappingTicket.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.request.AuthRequest

/**
 * The request class for the addMappingForcibly API.
 * 
 */
internal class AddMappingForciblyRequest(
    userId: String, currentUserAccessToken: String, forcingMappingTicket: ForcingMappingTicket, serverApiVersion: String, appId: String
) : AuthRequest("addMappingForcibly", currentUserAccessToken, serverApiVersion, appId) {
    /**
     * Instantiates a request object with the given userID and the mapped user information.
     * 
     *
     * @param userId the userID to add a mapping to
     * @param currentUserAccessToken the access token of the current user
     * @param forcingMappingTicket token info being mapped
     */
    init {
        this.addParameter("userId", userId)
        // forcingMappingKey and mappedUserId are added only when non-null, so a ticket lacking
        // either sends no such key.
        forcingMappingTicket.forcingMappingKey?.let { addParameter("forcingMappingKey", it) }
        forcingMappingTicket.mappedUserId?.let { addParameter("mappedUserId", it) }
        // tokenInfo is a nested object of idPCode and accessToken; unlike the keys above, null
        // values are put into the map as they are rather than dropped.
        addObjectParameter(
            "tokenInfo", HashMap<String, String?>().apply {
                put("idPCode", forcingMappingTicket.idPCode)
                put("accessToken", forcingMappingTicket.accessToken)
            })
    }
}
