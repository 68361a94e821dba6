/*
 * Logoutable over the game server's WebSocket API (LogoutRequest).
 */
package com.pridalio.android.gamebase.auth.logout

import com.pridalio.android.gamebase.LogoutRequest
import com.pridalio.android.gamebase.WebSocketClient
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.requestAuthApi

internal class LogoutHandler(
    private val transport: WebSocketClient,
    private val serverApiVersion: String,
    private val appId: String
) : Logoutable {
    /**
     * Logs out by sending a LogoutRequest over the transport; the callback gets null on success,
     * otherwise the transport's error, 3999 for a missing reply, or the server's failure as its
     * client code.
     */
    override fun logout(userId: String?, accessToken: String?, callback: (GamebaseException?) -> Unit) {
        // A null user id or token is sent as an empty string.
        val request = LogoutRequest(userId.orEmpty(), accessToken.orEmpty(), serverApiVersion, appId)
        // The reply's data is dropped, because logout only reports success or failure.
        transport.requestAuthApi(request, "logout") { _, exception -> callback(exception) }
    }
}
