/*
 * The web view's custom-scheme handler: protocols registered by scheme and host. A URL whose
 * scheme and host (or scheme alone, registered with an empty host) match is handed to its
 * protocol and not loaded. It travels to the web view activity inside the Intent.
 */
package com.pridalio.android.gamebase.base.web

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler
import java.io.Serializable

class WebProtocolHandler : CustomSchemeHandler, Serializable {
    /** What one scheme command does; [uri] is the URL that named it. */
    interface Protocol : Serializable {
        fun handle(activity: Activity, view: WebView?, uri: Uri)
    }

    private val protocols = HashMap<String, Protocol>()

    fun setProtocol(scheme: String, host: String, protocol: Protocol) {
        protocols[key(scheme, host)] = protocol
    }

    override fun shouldHandleCustomScheme(activity: Activity, view: WebView?, url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        }
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return false
        val protocol = protocols[key(scheme, uri.host ?: "")] ?: protocols[key(scheme, "")] ?: return false
        Logger.d(TAG, "handle custom scheme : $url")
        protocol.handle(activity, view, uri)
        return true
    }

    private fun key(scheme: String, host: String) = scheme.lowercase() + "://" + host.lowercase()

    companion object {
        private const val TAG = "GamebaseWebProtocol"
        private const val serialVersionUID = 1L
    }
}
