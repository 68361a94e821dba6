/*
 * Records an analytics event with its parameters through the tracker NNGLink.initModule installed;
 * before that, events are dropped.
 */
package lounge.sdk.internal.core.feature.analytics

import android.util.Pair
import lounge.sdk.internal.core.common.tracking.TrackerHolder

object EventLogger {
    fun log(event: TrackingEvent, vararg params: Pair<String, String>) {
        val values = LinkedHashMap<String, String>()
        params.forEach { values[it.first] = it.second }
        TrackerHolder.tracker?.track(event, values)
    }
}
