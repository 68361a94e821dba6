/*
 * Opens one feed's page (the board detail page) in the web container, through the repository the
 * caller shares with its FeedOpener.
 */
package lounge.sdk.internal.core.feature

import android.app.Activity
import app.api.repository.CommunityRepository

class FeedLoader(
    private val repository: CommunityRepository,
    private val activity: Activity,
    private val feedId: Long,
    private val clearTop: Boolean
) : () -> Unit {
    override fun invoke() {
        load(feedId)
    }

    fun load(id: Long) {
        val page = repository.openBoardWebView(activity, id)
        WebScreen.openUrl(activity, page.url, clearTop)
    }
}
