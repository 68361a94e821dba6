/*
 * Follows the host application's activities: the app comes to the foreground when an activity
 * starts while none is started, and goes to the background when an activity stops and none is
 * left started.
 * The activity it is made for counts as started from the beginning (the host makes the tracker
 * from a live activity). Subclasses act on both changes.
 */
package app.ui.overlay

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap

open class LifecycleTracker(activity: Activity) : Application.ActivityLifecycleCallbacks {
    private val started: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

    init {
        started.add(activity)
    }

    open fun onForeground(activity: Activity?) {}

    open fun onBackground(activity: Activity?) {}

    override fun onActivityStarted(activity: Activity) {
        if (started.isEmpty()) {
            started.add(activity)
            onForeground(activity)
        } else {
            started.add(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        started.remove(activity)
        if (started.isEmpty()) {
            onBackground(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
