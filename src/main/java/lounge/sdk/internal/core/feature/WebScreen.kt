/*
 * Opens the lounge's web container (WebActivity) over the host activity, on a page or on text.
 */
package lounge.sdk.internal.core.feature

import android.app.Activity
import android.content.Intent
import app.ui.overlay.TextContentFragment
import app.ui.overlay.WebActivity

internal object WebScreen {
    /**
     * The page address goes in the "URL" extra, with TYPE "url". With clearTop, if a WebActivity
     * is already in the task, the activities above it are closed instead of stacking another
     * container on top.
     */
    fun openUrl(activity: Activity, url: String, clearTop: Boolean = false) {
        val intent = Intent(activity, WebActivity::class.java)
            .putExtra("URL", url)
            .putExtra("TYPE", "url")
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        activity.startActivity(intent)
    }

    /**
     * Text mode passes no URL. The text travels under TextContentFragment's extra key, with TYPE
     * "text".
     */
    fun openText(activity: Activity, text: String) {
        activity.startActivity(
            Intent(activity, WebActivity::class.java)
                .putExtra("TYPE", "text")
                .putExtra(TextContentFragment.EXTRA_TEXT, text)
        )
    }
}
