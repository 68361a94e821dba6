/*
 * Hears every server push as it arrives.
 */
package com.pridalio.android.gamebase.observer

import com.pridalio.android.gamebase.serverpush.ServerPushData

fun interface ServerPushDataListener {
    fun onServerPushData(data: ServerPushData)
}
