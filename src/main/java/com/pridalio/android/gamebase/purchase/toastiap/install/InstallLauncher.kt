/*
 * Opens the store app's install page, for a store that needs its own app installed.
 */
package com.pridalio.android.gamebase.purchase.toastiap.install

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object InstallLauncher {
    private const val INSTALL_PAGE = "market://search?q=ONESTORE"

    fun launch(activity: Activity, listener: InstallResultListener) {
        val result = try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(INSTALL_PAGE)))
            InstallResult("The store install page is open.")
        } catch (e: ActivityNotFoundException) {
            InstallResult("No app can open the store install page.")
        }
        listener.onInstallResult(result)
    }
}
