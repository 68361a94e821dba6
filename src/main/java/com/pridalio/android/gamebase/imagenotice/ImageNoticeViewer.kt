/*
 * Shows image notices in a full-screen dialog: a web page with one image per notice page. A tap
 * on an image sends its click scheme to the event callback; gamebase://dismiss or closing the
 * dialog ends the viewer with a null error.
 */
package com.pridalio.android.gamebase.imagenotice

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.text.Html
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo

object ImageNoticeViewer {
    private const val TAG = "GamebaseImageNotice"
    private const val CLOSE_URL = "gamebase://dismiss"

    /**
     * This is the dialog on screen, or null; it is only replaced inside showPages, which runs on
     * the UI thread.
     */
    private var dialog: Dialog? = null

    fun show(
        activity: Activity?,
        configuration: ImageNoticeConfiguration?,
        info: ImageNoticeInfo,
        onClose: (GamebaseException?) -> Unit,
        onEvent: (String?, GamebaseException?) -> Unit
    ) {
        // With no activity, nothing is shown and the caller's close callback runs at once with a
        // null error.
        if (activity == null) {
            Logger.w(TAG, "activity should not be null!")
            onClose(null)
            return
        }
        // The dialog and WebView must be built on the UI thread, so the work is posted there.
        activity.runOnUiThread { showPages(activity, info, onClose, onEvent) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showPages(
        activity: Activity,
        info: ImageNoticeInfo,
        onClose: (GamebaseException?) -> Unit,
        onEvent: (String?, GamebaseException?) -> Unit
    ) {
        // An earlier dialog is dismissed first; its own dismiss listener still calls the onClose
        // it was given.
        close(activity)
        val schemes = info.pageList.orEmpty().mapNotNull { it.clickScheme }.toSet()
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true keeps the WebView where it is; any other URL returns false and
                // loads in the WebView.
                when {
                    url == CLOSE_URL -> close(activity)
                    url in schemes -> onEvent(url, null)
                    else -> return false
                }
                return true
            }
        }
        webView.loadDataWithBaseURL(null, pagesHtml(info), "text/html", "utf-8", null)

        val shown = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        shown.setContentView(webView)
        // A replaced dialog's listener may run after dialog already names the new one, so it only
        // clears its own reference.
        shown.setOnDismissListener {
            if (dialog === shown) {
                dialog = null
            }
            onClose(null)
        }
        dialog = shown
        shown.show()
    }

    /** Closes the notices on screen, if any; [activity] may be null. */
    fun close(activity: Activity?) {
        dialog?.dismiss()
    }

    private fun pagesHtml(info: ImageNoticeInfo): String {
        // Escaping keeps quotes or angle brackets in a URL from breaking out of the attribute.
        val pages = info.pageList.orEmpty().joinToString("") { page ->
            "<a href=\"${Html.escapeHtml(page.clickScheme ?: "")}\"><img src=\"${Html.escapeHtml(page.imageUrl ?: "")}\" style=\"width:100%\"></a>"
        }
        // The trailing link loads CLOSE_URL, which the WebView client turns into close.
        return "<html><body style=\"margin:0\">$pages<a href=\"$CLOSE_URL\">Close</a></body></html>"
    }
}
