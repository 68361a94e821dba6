/*
 * The device screen as the SDK sees it: snapshot gives its current size in pixels. One instance is
 * made by NNGLink.initModule and shared through instance.
 */
package app.util

import android.content.Context

class CurrentScreen(private val context: Context) {

    fun snapshot(): Snapshot {
        val metrics = context.resources.displayMetrics
        return Snapshot(metrics.widthPixels, metrics.heightPixels)
    }

    class Snapshot(val width: Int, val height: Int)

    companion object {
        var instance: CurrentScreen? = null
    }
}
