/*
 * One attempt to talk to one server of the WebSocket list.
 */
package com.pridalio.android.gamebase.base.socket

class WebSocketSession(private val serverUrl: String) {
    fun serverUrl(): String = serverUrl
}
