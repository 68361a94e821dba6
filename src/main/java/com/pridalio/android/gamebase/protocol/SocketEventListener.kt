/*
 * Gets the messages the server sends on its own (server pushes).
 */
package com.pridalio.android.gamebase.protocol

fun interface SocketEventListener {
    fun onMessage(response: ApiResponse)
}
