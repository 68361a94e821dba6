/*
 * Opens the lounge home page in the web container; clearTop brings an open container back to it.
 */
package lounge.sdk.internal.core.feature

import android.app.Activity
import app.api.service.nng.WebViewApi
import network.ApiServiceFactory

class HomeScreenLauncher(private val clearTop: Boolean, private val activity: Activity) : () -> Unit {
    override fun invoke() {
        val page = ApiServiceFactory.getInstance().create(WebViewApi).getSdkDetail()
        WebScreen.openUrl(activity, page.url, clearTop)
    }
}
