/*
 * MappingHandler over the game server's WebSocket API. A successful reply is the user's session
 * with its new mapping list. When the account is already mapped to another user (3302), the
 * error carries a ForcingMappingTicket (extra forcingMappingTicket, JSON) for a forced mapping.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential

/**
 * Turns each mapping call into a named auth request, sent over the WebSocket client and stamped
 * with the server API version and app id the handler was built with. The reply becomes either the
 * callback's success, with the token parsed from the reply's JSON, or its failure, with the
 * exception and no token. On the already-mapped error, addMapping builds a ticket from the reply
 * plus its own provider code and token, so a caller can retry with it. addMappingForcibly builds
 * the same kind of ticket from a key it is given and passes it on to addMappingForciblyWithTicket.
 */
internal class DefaultMappingHandler(
    private val transport: WebSocketClient,
    private val serverApiVersion: String,
    private val appId: String
) : MappingHandler {
    override fun addMapping(
        userId: String?,
        accessToken: String?,
        configuration: AuthProviderConfiguration?,
        credential: AuthProviderCredential?,
        callback: MappingHandler.AddMappingCallback
    ) {
        // Both values are read once because they go into the request and, on a conflict, into the
        // ticket. A null configuration or credential leaves them null.
        val idPCode = configuration?.getProviderName()
        val idPAccessToken = credential?.getAccessToken()
        val request = AuthRequest("addMapping", accessToken, serverApiVersion, appId)
        request.addParameter("userId", userId)
        request.addObjectParameter("idPInfo", hashMapOf("idPCode" to idPCode, "accessToken" to idPAccessToken))
        transport.requestAuthApi(request, "addMapping") { data, exception ->
            if (exception?.code == GamebaseError.AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER) {
                // The reply supplies only the forcing key and the user already holding the
                // account; the provider fields come from this call.
                val conflict = ValueObject.fromJson(data, ForcingMappingTicket::class.java)
                val ticket = ForcingMappingTicket(conflict?.forcingMappingKey, conflict?.mappedUserId, idPCode, idPAccessToken)
                // The exception is still delivered as a failure below; the ticket only travels in
                // its extras.
                exception.putExtra("forcingMappingTicket", ticket.toJsonString())
            }
            deliver(data, exception, callback)
        }
    }

    override fun addMappingForcibly(
        userId: String?,
        accessToken: String?,
        forcingMappingKey: String?,
        configuration: AuthProviderConfiguration?,
        credential: AuthProviderCredential?,
        callback: MappingHandler.AddMappingCallback
    ) {
        // No mapped user is known on this path, so that field stays null.
        val ticket = ForcingMappingTicket(forcingMappingKey, null, configuration?.getProviderName(), credential?.getAccessToken())
        addMappingForciblyWithTicket(userId, accessToken, ticket, callback)
    }

    override fun addMappingForciblyWithTicket(
        userId: String?,
        accessToken: String?,
        ticket: ForcingMappingTicket,
        callback: MappingHandler.AddMappingCallback
    ) {
        // A null user id or access token becomes an empty string before the request is built.
        val request = AddMappingForciblyRequest(userId.orEmpty(), accessToken.orEmpty(), ticket, serverApiVersion, appId)
        transport.requestAuthApi(request, "addMappingForcibly") { data, exception -> deliver(data, exception, callback) }
    }

    override fun removeMapping(
        providerName: String?,
        userId: String?,
        accessToken: String?,
        callback: MappingHandler.RemoveMappingCallback
    ) {
        val request = RemoveMappingRequest(providerName, userId, accessToken, serverApiVersion, appId)
        // The reply is handled as in deliver, but through the remove callback type.
        transport.requestAuthApi(request, "removeMapping") { data, exception ->
            if (exception == null) {
                callback.onSuccess(ValueObject.fromJson(data, AuthToken::class.java))
            } else {
                callback.onFail(null, exception)
            }
        }
    }

    private fun deliver(data: String?, exception: GamebaseException?, callback: MappingHandler.AddMappingCallback) {
        if (exception == null) {
            callback.onSuccess(ValueObject.fromJson(data, AuthToken::class.java))
        } else {
            callback.onFail(null, exception)
        }
    }
}
