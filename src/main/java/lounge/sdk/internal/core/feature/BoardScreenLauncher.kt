/*
 * Opens one board's page of the lounge in the web container.
 */
package lounge.sdk.internal.core.feature

import android.app.Activity
import app.api.service.nng.WebViewApi
import app.config.NngSdkConfig
import app.config.platform.SdkPlatform
import network.ApiServiceFactory

class BoardScreenLauncher(private val activity: Activity, private val boardId: Int) : () -> Unit {
    override fun invoke() {
        val loungeId = NngSdkConfig.config.getPlatformConfig(SdkPlatform.NNG).loungeId
        // The lounge id is read from the NNG platform config each time the launcher runs. The url
        // of the returned page is what the web container loads.
        val page = ApiServiceFactory.getInstance().create(WebViewApi).getBoard(loungeId, boardId)
        WebScreen.openUrl(activity, page.url)
    }
}
