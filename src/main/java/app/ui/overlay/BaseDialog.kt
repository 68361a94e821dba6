/*
 * Base of the dialog form of the web container: it owns the content stack, built on the given
 * lifecycle, and hears its changes. While shown it is the container's dialog in AppState, which
 * closes it and hides it in the background.
 */
package app.ui.overlay

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import androidx.lifecycle.Lifecycle
import app.AppState

open class BaseDialog(context: Context, lifecycle: Lifecycle, themeResId: Int) : Dialog(context, themeResId),
    ViewStackManager.StackListener {
    val viewStackManager = ViewStackManager(lifecycle)

    init {
        viewStackManager.observers.add(this)
    }

    /**
     * The activity this dialog was built on, found through the context wrappers; null when there
     * is none.
     */
    fun findActivity(): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

    override fun show() {
        super.show()
        AppState.dialog = this
    }

    override fun dismiss() {
        super.dismiss()
        if (AppState.dialog === this) {
            AppState.dialog = null
        }
    }

    override fun onStackPushed(stackRecord: ViewStackManager.StackRecord, currentStackSize: Int) {}

    override fun onStackPopped(stackRecord: ViewStackManager.StackRecord, currentStackSize: Int) {}
}
