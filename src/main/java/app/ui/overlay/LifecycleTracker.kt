/*
 * Follows the host application's activities: the first activity started brings the app to the
 * foreground, the last one stopped sends it to the background. Subclasses act on both; the
 * activity it is made for is the one the host registers it from.
 */
package app.ui.overlay

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class LifecycleTracker(activity: Activity) : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0

    open fun onForeground(activity: Activity?) {}

    open fun onBackground(activity: Activity?) {}

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1) {
            onForeground(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0) {
            startedCount--
            if (startedCount == 0) {
                onBackground(activity)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
