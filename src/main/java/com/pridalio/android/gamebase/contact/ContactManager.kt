/*
 * The contact page: its address comes from launching info. A CUSTOM page is the game's own address
 * as given; a GAMEBASE or TOAST page needs both ids and gets the parameters buildContactParams
 * makes. The page opens in the SDK web view.
 */
package com.pridalio.android.gamebase.contact

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.WebViewManager
import com.pridalio.android.gamebase.appendQuery
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.buildContactParams
import com.pridalio.android.gamebase.buildQueryString
import com.pridalio.android.gamebase.isContactEnabled

class ContactManager private constructor() {

    fun openContact(activity: Activity, configuration: ContactConfiguration?, callback: GamebaseCallback?) {
        requestContactURL(configuration) { url, error ->
            if (error != null) {
                callback?.onCallback(error)
            } else {
                WebViewManager.instance.showWebView(activity, url, null, callback, null, null)
            }
        }
    }

    fun requestContactURL(configuration: ContactConfiguration?, callback: GamebaseDataCallback<String>?) {
        val info = LaunchingManager.instance.launchingInfo?.customerService
        val type = info?.type
        val url = info?.url
        if (url.isNullOrEmpty() ||
            (type != ContactUrlType.CUSTOM.name && !isContactEnabled(type, info.serviceId, info.reserved))
        ) {
            Logger.w(TAG, "No contact page (type=$type)")
            callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, CONTACT_NOT_AVAILABLE, "type=$type"))
            return
        }
        val params = buildContactParams(type, GamebaseSystemInfo.getInstance(), configuration)
        callback?.onCallback(appendQuery(url, buildQueryString(params)), null)
    }

    companion object {
        private const val TAG = "GamebaseContact"
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseContact"
        /** No contact page is set up for the app. */
        const val CONTACT_NOT_AVAILABLE = 6901

        @JvmStatic
        val instance = ContactManager()
    }
}
