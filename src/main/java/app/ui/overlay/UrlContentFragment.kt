/*
 * Web content: a WebView that loads the entry's URL and reports page start, progress and finish to
 * the entry's host. A page asking for a file goes to FileChooser.
 */
package app.ui.overlay

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ui.container.ViewHost
import app.util.FileChooser

/**
 * Builds a WebView for a stack entry with JavaScript and DOM storage on, and forwards its page
 * start, progress and finish to the entry's host. File requests from the page go to FileChooser.
 * The loading flag is set when a page starts and cleared when it finishes, and isLoading reports
 * it.
 */
class UrlContentFragment(host: ViewHost) : ContentFragment(host) {
    private var loading = false
    var webView: WebView? = null
        private set

    override fun isLoading(): Boolean = loading

    @SuppressLint("SetJavaScriptEnabled")
    override fun createView(entry: ContentEntry): View {
        val web = WebView(activity)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                loading = true
                entry.host.onPageStarted(view, url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                loading = false
                entry.host.onPageFinished(view, url)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress here comes from the page load itself, so fromUser is passed as false.
                entry.host.onLoadingChanged(view, newProgress, false)
            }

            override fun onShowFileChooser(
                view: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                FileChooser.show(activity, filePathCallback, fileChooserParams.acceptTypes)
                // Returning true tells the WebView the request was taken; FileChooser then answers
                // filePathCallback, with null on refusal or cancel.
                return true
            }
        }
        // A null URL (text entries) loads nothing and leaves a blank WebView.
        entry.url?.let { web.loadUrl(it) }
        webView = web
        return web
    }

    override fun destroy() {
        // The base class takes the view out of its parent before the WebView itself is destroyed.
        super.destroy()
        webView?.destroy()
        webView = null
    }
}
