/*
 * What a web container (WebActivity, WebDialog) offers the content it hosts: page start, progress
 * and finish events from its web views, and the immersive mode it applies to its window.
 */
package app.ui.container

import android.webkit.WebView

interface ViewHost {
    fun onPageStarted(view: WebView, url: String?)

    fun onLoadingChanged(view: WebView, newProgress: Int, fromUser: Boolean)

    fun onPageFinished(view: WebView, url: String?)

    fun applyImmersiveMode(enabled: Boolean, left: Int, center: Int, right: Int, bottom: Int) {}
}
