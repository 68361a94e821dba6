/*
 * Listeners of the observer dispatcher.
 */
package com.pridalio.android.gamebase.observer

interface ObserverListeners {
    fun interface ObserverMessageListener {
        fun onMessage(message: ObserverMessage?)
    }
}
