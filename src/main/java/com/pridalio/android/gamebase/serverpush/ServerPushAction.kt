/*
 * What the client does about one server push; execute ends by handing the push to the handler.
 */
package com.pridalio.android.gamebase.serverpush

fun interface ServerPushAction {
    fun execute(handler: PushHandler)

    fun interface PushHandler {
        fun handle(data: ServerPushData)
    }
}
