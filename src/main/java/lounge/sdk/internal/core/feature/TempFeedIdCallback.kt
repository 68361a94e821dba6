/*
 * Receives the real feed id for a temporary one and opens that feed.
 */
package lounge.sdk.internal.core.feature

import com.navercorp.nng.android.sdk.api.entity.community.FeedId

class TempFeedIdCallback(private val opener: FeedOpener) : (FeedId) -> Unit {
    override fun invoke(result: FeedId) {
        opener.feedId = result.feedId
        opener.invoke()
    }
}
