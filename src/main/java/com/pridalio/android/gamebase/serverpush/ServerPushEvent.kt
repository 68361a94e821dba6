/*
 * A game's receiver of server pushes.
 */
package com.pridalio.android.gamebase.serverpush

fun interface ServerPushEvent {
    fun onReceive(message: ServerPushEventMessage?)
}
