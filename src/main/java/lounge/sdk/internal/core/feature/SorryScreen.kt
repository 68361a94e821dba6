/*
 * The sorry (downtime) page: SorryScreenLauncher shows the downtime notice the server sent, its
 * page when the notice links one, else its text; SorryPageCallback hands it over when the
 * response arrives.
 */
package lounge.sdk.internal.core.feature

import android.app.Activity
import com.navercorp.nng.android.sdk.api.entity.banner.BannerResponse

class SorryScreenLauncher(private val activity: Activity) {
    fun show(downtime: BannerResponse) {
        val link = downtime.banners.firstNotNullOfOrNull { it.linkUrl }
        if (link != null) {
            WebScreen.openUrl(activity, link)
        } else {
            WebScreen.openText(activity, downtime.banners.mapNotNull { it.title }.joinToString("\n"))
        }
    }
}

class SorryPageCallback(private val launcher: SorryScreenLauncher) : (BannerResponse) -> Unit {
    override fun invoke(downtime: BannerResponse) {
        launcher.show(downtime)
    }
}
