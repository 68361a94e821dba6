/*
 * Base of the content shown in WebActivity's content view: show builds the view for an entry and
 * adds it to the activity's content view, destroy takes it out again.
 */
package app.ui.overlay

import android.view.View
import android.view.ViewGroup

abstract class ContentFragment(val activity: WebActivity) {
    var view: View? = null
        private set

    protected abstract fun createView(entry: ContentEntry): View

    open fun isLoading(): Boolean = false

    fun show(entry: ContentEntry): View {
        val created = createView(entry)
        view = created
        activity.contentView.addView(created, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return created
    }

    open fun destroy() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }
}
