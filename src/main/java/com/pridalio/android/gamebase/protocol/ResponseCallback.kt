/*
 * Gets the one answer to a WebSocket request: a response, or an error.
 */
package com.pridalio.android.gamebase.protocol

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.socket.WebSocketSession

fun interface ResponseCallback {
    fun onResponse(session: WebSocketSession?, response: ApiResponse?, e: GamebaseException?)
}
