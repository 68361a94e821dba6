/*
 * Opens a feed by id through its FeedLoader. A temporary id is replaced by the real one (see
 * TempFeedIdCallback) before it runs.
 */
package lounge.sdk.internal.core.feature

import android.app.Activity
import app.api.repository.CommunityRepository

class FeedOpener(
    private val repository: CommunityRepository,
    var feedId: Long,
    private val activity: Activity,
    private val loader: FeedLoader
) : () -> Unit {
    override fun invoke() {
        loader.load(feedId)
    }
}
