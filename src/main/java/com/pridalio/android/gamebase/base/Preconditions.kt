/*
 * Argument checks that throw when a required value is missing.
 */
package com.pridalio.android.gamebase.base

object Preconditions {
    @JvmStatic
    fun checkNotNull(value: Any?, name: String) {
        if (value == null) {
            throw NullPointerException("$name is null")
        }
    }

    @JvmStatic
    fun checkNotEmpty(value: String?, name: String) {
        if (value.isNullOrEmpty()) {
            throw IllegalArgumentException("$name is empty")
        }
    }
}
