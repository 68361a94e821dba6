/*
 * The web view activity the SDK starts: it closes with the result code of a close broadcast and
 * hands each URL the page loads to the web view manager's watched schemes.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import com.pridalio.android.gamebase.webview.WebViewActivity

class GamebaseWebViewActivity : WebViewActivity() {
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finishWithResult(intent.getIntExtra(WebViewManager.RESULT_CODE_EXTRA, Activity.RESULT_OK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter(WebViewManager.ACTION_CLOSE_WEBVIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, filter)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    override fun onUrlLoading(view: WebView?, url: String?) {
        WebViewManager.instance.processUserSchemeEvent(view, url)
    }
}
