/*
 * Text content: shows the TEXT extra of the activity's launch intent.
 */
package app.ui.overlay

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import app.ui.container.ViewHost

class TextContentFragment(host: ViewHost) : ContentFragment(host) {
    override fun createView(entry: ContentEntry): View {
        val text = TextView(activity)
        text.text = activity.intent.getStringExtra(EXTRA_TEXT) ?: ""
        return ScrollView(activity).apply { addView(text) }
    }

    companion object {
        const val EXTRA_TEXT = "TEXT"
    }
}
