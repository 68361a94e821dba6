/*
 * Reports web view problems the SDK met on its own (bad URLs, replaced views, broken state) to
 * the internal report log.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

class InternalReport {
    fun reportInvalidUrl(url: String?, configuration: GamebaseWebViewConfiguration?, e: GamebaseException) {
        sendInternalReport("GamebaseWebView.invalidUrl", "url=$url, style=${configuration?.style}, error=$e")
    }

    fun reportWebViewException(method: String, stackDump: String?, e: GamebaseException, extra: Any? = null) {
        sendInternalReport("GamebaseWebView.$method", "stack=$stackDump, error=$e, extra=$extra")
    }

    fun reportReplace(prevUrl: String?, url: String?, configuration: GamebaseWebViewConfiguration?) {
        sendInternalReport("GamebaseWebView.replace", "previous=$prevUrl, new=$url, style=${configuration?.style}")
    }
}
