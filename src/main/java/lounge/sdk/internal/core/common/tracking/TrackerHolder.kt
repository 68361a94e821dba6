/*
 * Holds the analytics tracker the SDK sends its events through.
 */
package lounge.sdk.internal.core.common.tracking

import lounge.sdk.internal.core.feature.analytics.AnalyticsTracker

object TrackerHolder {
    var tracker: AnalyticsTracker? = null
}
