/*
 * Base of the content shown in its host's content view (WebActivity or WebDialog): show builds the
 * view for an entry and adds it to the host's content view, destroy takes it out again.
 */
package app.ui.overlay

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.ui.container.ViewHost

abstract class ContentFragment(val host: ViewHost) {
    /** The web activity, or the activity a dialog host was built on. */
    val activity: Activity
        get() = if (host is WebDialog) host.findActivity()!! else host as WebActivity

    var view: View? = null
        private set

    protected abstract fun createView(entry: ContentEntry): View

    open fun isLoading(): Boolean = false

    fun show(entry: ContentEntry): View {
        val created = createView(entry)
        view = created
        val container = if (host is WebDialog) host.getContentView() else (host as WebActivity).contentView
        (container as ViewGroup).addView(created, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return created
    }

    open fun destroy() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }
}
