/*
 * Sends a purchase look-up to the Gamebase server: the callback gets the reply's body as JSON
 * text, or the transport's error, or the server's refusal as an error.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.WebSocketClient
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.protocol.AuthRequestData
import com.pridalio.android.gamebase.toGamebaseException

internal fun WebSocketClient.sendRequest(request: AuthRequestData, callback: (String?, GamebaseException?) -> Unit) {
    request(request) { _, response, e ->
        when {
            e != null -> callback(null, e)
            response != null && !response.isSuccess ->
                callback(null, response.toGamebaseException(GamebaseToastIap::class.java.name, request.javaClass.simpleName))
            else -> callback(response?.dataString(), null)
        }
    }
}
