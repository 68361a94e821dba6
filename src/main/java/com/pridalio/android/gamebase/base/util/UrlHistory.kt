/*
 * The last few entries recorded, oldest dropped first once the capacity is reached.
 */
package com.pridalio.android.gamebase.base.util

import java.util.ArrayDeque

class UrlHistory<T>(private val capacity: Int) {
    private val entries = ArrayDeque<T>()

    @Synchronized
    fun record(entry: T) {
        if (entries.size == capacity) {
            entries.removeFirst()
        }
        entries.addLast(entry)
    }

    @Synchronized
    fun entries(): List<T> = entries.toList()
}
