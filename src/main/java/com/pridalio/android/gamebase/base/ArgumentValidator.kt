/*
 * Checks a request's required arguments before it is built; a missing one throws.
 */
package com.pridalio.android.gamebase.base

object ArgumentValidator {
    @JvmStatic
    fun validateNotEmpty(value: String?, name: String) {
        require(!value.isNullOrEmpty()) { "'$name' is empty" }
    }

    @JvmStatic
    fun validateNotBlank(value: String?, name: String) {
        require(!value.isNullOrBlank()) { "'$name' is blank" }
    }
}
