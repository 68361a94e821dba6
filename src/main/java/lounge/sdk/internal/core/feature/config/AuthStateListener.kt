/*
 * Hears every completed Naver login and records it in analytics with the lounge id.
 */
package lounge.sdk.internal.core.feature.config

import android.content.Context
import android.util.Pair
import app.config.NngSdkConfig
import app.config.platform.SdkPlatform
import lounge.sdk.internal.core.feature.analytics.EventLogger
import lounge.sdk.internal.core.feature.analytics.TrackingEvent

class AuthStateListener(private val context: Context) : (Boolean) -> Unit {
    override fun invoke(loggedIn: Boolean) {
        if (loggedIn) {
            EventLogger.log(TrackingEvent.LOGIN, Pair("lounge_id", NngSdkConfig.config.getPlatformConfig(SdkPlatform.NNG).loungeId ?: ""))
        }
    }
}
