/*
 * The gamebase:// commands a page in the web view can send: close the view, step back, hand the
 * logged-in user id to a page function, open the contact page.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.WebViewManager
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.contact.ContactManager
import org.json.JSONObject

/** gamebase://dismiss closes the web view. */
class DismissProtocol : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
        WebViewManager.instance.closeWebView(activity)
    }
}

/** gamebase://goback steps back in the page history, or closes the view when there is none. */
class GoBackProtocol : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            WebViewManager.instance.closeWebView(activity)
        }
    }
}

/** gamebase://getuserid?callback=fn calls the page function fn with the logged-in user id. */
class GetUserIdProtocol : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
        val function = uri.getQueryParameter("callback") ?: return
        val userId = JSONObject.quote(LaunchingManager.instance.getUserId() ?: "")
        view?.loadUrl("javascript:$function($userId)")
    }
}

/** gamebase://opencontact opens the contact page. */
class OpenContactProtocol : WebProtocolHandler.Protocol {
    override fun handle(activity: Activity, view: WebView?, uri: Uri) {
        ContactManager.instance.openContact(activity, null, null)
    }
}
