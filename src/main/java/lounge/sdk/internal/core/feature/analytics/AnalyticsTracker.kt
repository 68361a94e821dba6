/*
 * Sends analytics events to the lounge's analytics API, one request per event, in the background;
 * a failed send is only logged.
 */
package lounge.sdk.internal.core.feature.analytics

import android.content.Context
import app.api.service.nng.NngAnalyticsApi
import com.navercorp.nng.android.core.api.entity.JackpotBody
import lounge.sdk.internal.core.common.env.debug.log.SdkLogger
import network.ApiServiceFactory

class AnalyticsTracker(private val context: Context) {
    private val logger = SdkLogger.create("AnalyticsTracker")

    fun track(event: TrackingEvent, params: Map<String, String>) {
        ApiServiceFactory.getInstance().create(NngAnalyticsApi)
            .postAnalytics(JackpotBody(event.eventName, params))
            .enqueue({ _: Void? -> logger.log("sent ${event.eventName}") }, { logger.log("failed ${event.eventName}: $it") })
    }
}
