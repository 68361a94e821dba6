/*
 * Hears SDK-wide changes a manager follows, such as a new store code.
 */
package com.pridalio.android.gamebase.observer

interface ManagerListener {
    fun <T> onStoreCodeChanged(data: T)
}
