/*
 * Checks that a LifecycleTracker registered on the application reports background only when no
 * activity is left started. It also checks that foreground is reported as soon as one starts
 * again.
 */
package app.ui.overlay

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleTrackerTest {
    @Test
    fun backgroundOnlyWhenNoActivityIsLeftStartedAndForegroundWhenOneStartsAgain() {
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val events = ArrayList<String>()
        val tracker = object : LifecycleTracker(first.get()) {
            override fun onForeground(activity: Activity?) { events.add("foreground") }
            override fun onBackground(activity: Activity?) { events.add("background") }
        }
        first.get().application.registerActivityLifecycleCallbacks(tracker)

        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // The second activity is still started, so stopping the first must produce no event.
        first.pause().stop()
        assertEquals(emptyList<String>(), events)
        second.pause().stop()
        assertEquals(listOf("background"), events)
        second.start()
        assertEquals(listOf("background", "foreground"), events)
    }
}
