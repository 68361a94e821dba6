/*
 * How an attempt to install the store app ended, told in its message.
 */
package com.pridalio.android.gamebase.purchase.toastiap.install

class InstallResult(private val message: String) {
    fun message(): String = message
}
