/*
 * An overlay view that can be put over a container's root and taken away again.
 */
package app.ui.overlay

import android.app.Activity
import android.view.View

interface ScreenCallback {
    fun attachView(activity: Activity, view: View)

    fun removeOverlay()
}
