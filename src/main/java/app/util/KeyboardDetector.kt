/*
 * A zero-size, untouchable popup window whose content view follows the visible window frame: when
 * the soft keyboard opens or closes, layoutListener records the covered height for the current
 * orientation in entries.
 */
package app.util

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import app.ui.container.ViewHost

class KeyboardDetector : PopupWindow() {
    var listener: ViewHost? = null
    var screenSnapshot: CurrentScreen.Snapshot? = null
    /** Keyboard height by orientation, as last seen. */
    val entries = HashMap<Int, Int>()

    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val view = contentView ?: return@OnGlobalLayoutListener
        val frame = Rect()
        view.getWindowVisibleDisplayFrame(frame)
        val screenHeight = screenSnapshot?.height ?: frame.bottom
        entries[view.resources.configuration.orientation] = (screenHeight - frame.bottom).coerceAtLeast(0)
    }
}
