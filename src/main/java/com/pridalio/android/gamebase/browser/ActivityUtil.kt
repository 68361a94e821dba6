/*
 * Window and Intent helpers for the web view activity.
 */
package com.pridalio.android.gamebase.browser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.Window
import com.pridalio.android.gamebase.base.log.Logger

object ActivityUtil {
    private const val TAG = "GamebaseActivityUtil"

    /**
     * Full screen hides the status bar; immersive also hides the navigation until the user swipes.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun applySystemUiVisibility(fullScreen: Boolean, immersive: Boolean, window: Window) {
        var flags = window.decorView.systemUiVisibility
        if (fullScreen) {
            flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        if (immersive) {
            flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        window.decorView.systemUiVisibility = flags
    }

    /** Opens [url] in the app that handles it; nothing happens when no app does. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String?) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger.w(TAG, "No activity for $url : ${e.message}")
        }
    }
}
