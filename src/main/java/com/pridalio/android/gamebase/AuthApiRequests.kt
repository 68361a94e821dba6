/*
 * Sends one authentication API request over WebSocketClient and hands back either the reply's
 * data (JSON text) or an error: the transport's error, 3999 for a missing reply, or the server's
 * failure turned into its client code. A banned reply (7) keeps the ban under the extra banInfo.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.protocol.AuthRequestData
import com.pridalio.android.gamebase.protocol.ResponseCallback

internal const val AUTH_DOMAIN = "com.pridalio.android.gamebase.GamebaseAuth"

internal fun WebSocketClient.requestAuthApi(
    request: AuthRequestData,
    apiId: String,
    callback: (data: String?, exception: GamebaseException?) -> Unit
) {
    request(request, ResponseCallback { _, response, error ->
        when {
            error != null -> callback(null, error)
            response == null -> callback(null, GamebaseError.newErrorWithAppendMessage(AUTH_DOMAIN, 3999, "response null"))
            !response.isSuccess() -> {
                val exception = response.toGamebaseException(AUTH_DOMAIN, apiId)
                if (exception.code == GamebaseError.BANNED_MEMBER) {
                    exception.putExtra("banInfo", response.dataString())
                }
                callback(response.dataString(), exception)
            }
            else -> callback(response.dataString(), null)
        }
    })
}
