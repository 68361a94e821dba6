/*
 * Hears how an attempt to install the store app ended.
 */
package com.pridalio.android.gamebase.purchase.toastiap.install

fun interface InstallResultListener {
    fun onInstallResult(installResult: InstallResult)
}
