/*
 * Views and layout parameters the web container builds in code: the overlay container put over its
 * root view, filling it.
 */
package app.ui.container

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

object LayoutFactory {
    val defaultLayoutParams: ViewGroup.LayoutParams
        get() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    class OverlayContainer(context: Context) : FrameLayout(context)
}
