/*
 * Scheme handlers the web view registers besides the gamebase:// page commands: schemes the view
 * ignores, store links, links for the external browser and the close of the terms page.
 */
package com.pridalio.android.gamebase.webprotocol

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.pridalio.android.gamebase.WebViewManager
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.browser.ActivityUtil
import com.pridalio.android.gamebase.terms.TermsManager

/** A URL of an ignored scheme is neither loaded nor acted on. */
class IgnoredSchemeProtocol : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
    }
}

/** onestore:// links go to the store app that handles them. */
class OneStoreProtocol : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
        ActivityUtil.openUrl(activity, uri.toString())
    }
}

/** gamebase://openbrowser?link=url opens url in the external browser. */
class OpenBrowserProtocol : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
        WebViewManager.instance.openWebBrowser(activity, uri.getQueryParameter("link"))
    }
}

/** gamebase://termsclose?agreed=... ends the terms page with the contents the user agreed to. */
class TermsCloseProtocol : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
        TermsManager.instance.onTermsViewClosed(activity, uri.getQueryParameter("agreed"))
    }
}
