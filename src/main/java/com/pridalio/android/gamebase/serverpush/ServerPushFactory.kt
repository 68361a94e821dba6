/*
 * Builds the action for a push: it carries out what the push asks of the client (stop the
 * heartbeat, drop the server link) and then hands the push on.
 */
package com.pridalio.android.gamebase.serverpush

import com.pridalio.android.gamebase.HeartbeatManager
import com.pridalio.android.gamebase.WebSocketClient

class ServerPushFactory {
    fun create(data: ServerPushData): ServerPushAction = ServerPushAction { handler ->
        if (data.isStopHeartbeat) {
            HeartbeatManager.instance.stop()
        }
        if (data.isDisconnect) {
            WebSocketClient.getInstance().disconnect()
        }
        handler.handle(data)
    }
}
