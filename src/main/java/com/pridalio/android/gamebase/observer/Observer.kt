/*
 * A game's observer of SDK events (launching status, heartbeat results, ...).
 */
package com.pridalio.android.gamebase.observer

fun interface Observer {
    fun onUpdate(message: ObserverMessage?)
}
