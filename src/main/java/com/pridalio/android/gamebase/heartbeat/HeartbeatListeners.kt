/*
 * Listeners of the heartbeat: ObserverDataListener hears the observer events its replies raise.
 */
package com.pridalio.android.gamebase.heartbeat

import com.pridalio.android.gamebase.observer.ObserverData

interface HeartbeatListener

fun interface ObserverDataListener : HeartbeatListener {
    fun onObserverData(data: ObserverData)
}
