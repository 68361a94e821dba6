/*
 * Turns the application's activity callbacks into foreground and background events: the app is
 * in the foreground while at least one activity is started.
 */
package com.pridalio.android.gamebase.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

object AppLifecycle {
    interface Listener {
        fun onEnterForeground()
        fun onEnterBackground()
    }

    private val listeners = CopyOnWriteArraySet<Listener>()
    private var application: Application? = null
    private var startedActivities = 0

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            if (startedActivities == 1) {
                listeners.forEach { it.onEnterForeground() }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (startedActivities == 0) {
                return
            }
            startedActivities--
            if (startedActivities == 0) {
                listeners.forEach { it.onEnterBackground() }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Hooks the application once; a later call with another application moves the hook.
     */
    @JvmStatic
    fun init(application: Application) {
        if (this.application === application) {
            return
        }
        this.application?.unregisterActivityLifecycleCallbacks(callbacks)
        startedActivities = 0
        this.application = application
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    @JvmStatic
    fun register(listener: Listener) {
        listeners.add(listener)
    }
}
