/*
 * Decides whether a URL the web view is about to load is one of the SDK's own schemes; a URL it
 * handles is not loaded.
 */
package com.pridalio.android.gamebase.base.scheme

import android.app.Activity
import android.webkit.WebView

interface CustomSchemeHandler {
    fun shouldHandleCustomScheme(activity: Activity, view: WebView?, url: String?): Boolean
}
