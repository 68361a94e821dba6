/*
 * A web view shown as a popup over the activity's own content, sized by the popup ratios of its
 * Intent. It loads the page, lets the scheme handler claim URLs, hands watched schemes to the
 * scheme callback (closing when auto-close is on) and reports its close to the callback.
 */
package com.pridalio.android.gamebase.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.WebViewManager
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.browser.WebViewIntentParser
import com.pridalio.android.gamebase.webviewactivity.WebViewActivityBuilder

class GamebasePopupWebView(
    private val activity: Activity,
    builder: WebViewActivityBuilder,
    private var callback: GamebaseCallback?,
    private val schemes: List<String>,
    private val schemeCallback: GamebaseDataCallback<String>?
) {
    private val parser = WebViewIntentParser(builder)
    private val webView = WebView(activity)

    init {
        show()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun show() {
        val handler = parser.getSchemeHandler()
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (handler != null && handler.shouldHandleCustomScheme(activity, view, url)) {
                    return true
                }
                val watched = schemes.firstOrNull { url.lowercase().startsWith(it) } ?: return false
                Logger.d(TAG, "watched scheme($watched) : $url")
                schemeCallback?.onCallback(url, null)
                if (parser.isAutoCloseByCustomScheme()) {
                    WebViewManager.instance.closeWebView(activity)
                }
                return true
            }
        }
        val metrics = activity.resources.displayMetrics
        val params = FrameLayout.LayoutParams(
            (metrics.widthPixels * parser.getPopupWidthRatio()).toInt(),
            (metrics.heightPixels * parser.getPopupHeightRatio()).toInt(),
            Gravity.CENTER
        )
        activity.addContentView(webView, params)
        if (parser.getContentType() == WebViewIntentParser.CONTENT_TYPE_HTML) {
            webView.loadDataWithBaseURL(null, parser.getHtml() ?: "", "text/html", "utf-8", null)
        } else {
            webView.loadUrl(parser.getUrl() ?: "")
        }
    }

    /** The popup starts no activity of its own, so a result is only logged. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(TAG, "handleActivityResult($requestCode, $resultCode)")
    }

    fun close() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        val callback = callback
        this.callback = null
        callback?.onCallback(null)
    }

    companion object {
        private const val TAG = "GamebasePopupWebView"
    }
}
