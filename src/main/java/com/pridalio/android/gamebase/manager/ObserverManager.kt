/*
 * Holds the game's observers and delivers observer messages to them.
 */
package com.pridalio.android.gamebase.manager

import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.observer.ObserverMessage

interface ObserverManager {
    fun clear()
    fun notifyObservers(observerMessage: ObserverMessage?)
    fun addObserver(observer: Observer?)
    fun removeObserver(observer: Observer?)
    fun subscribe(data: ObserverData)
}
