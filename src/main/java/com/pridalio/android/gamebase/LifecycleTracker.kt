/*
 * Receives the app's foreground and background events from AppLifecycle once startTracking has
 * run, and passes each one to every registered listener. Managers register themselves through
 * addListener. The set is a synchronized HashSet, so each listener is held once and the delivery
 * order is unspecified; events go to a copy taken under its lock, so listeners may be added or
 * removed meanwhile. AuthTokenListener, declared here, is the interface managers implement to
 * receive a new auth token together with the provider name and third IdP code.
 */
package com.pridalio.android.gamebase

import android.app.Application
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.AppLifecycle
import com.pridalio.android.gamebase.base.Preconditions
import com.pridalio.android.gamebase.base.log.Logger
import java.util.Collections
import java.util.HashSet

/**
 * This class notifies listeners of application lifecycle events.
 */
internal class LifecycleTracker private constructor() :
    AppLifecycle.Listener {
    private val listeners: MutableSet<AppLifecycle.Listener?> =
        Collections.synchronizedSet(HashSet())
    override fun onEnterForeground() {
        Logger.d(TAG, "onEnterForeground()")
        for (listener in synchronized(listeners) { listeners.toList() }) {
            listener?.onEnterForeground()
        }
    }

    override fun onEnterBackground() {
        Logger.d(TAG, "onEnterBackground()")
        for (listener in synchronized(listeners) { listeners.toList() }) {
            listener?.onEnterBackground()
        }
    }

    /**
     * Null is rejected through Preconditions; returns false when the listener is already
     * registered.
     */
    fun addListener(listener: AppLifecycle.Listener?): Boolean {
        Preconditions.checkNotNull(listener, "listener")
        return listeners.add(listener)
    }

    /**
     * Returns false when the listener was not registered.
     */
    fun removeListener(listener: AppLifecycle.Listener?): Boolean {
        Preconditions.checkNotNull(listener, "listener")
        return listeners.remove(listener)
    }

    /**
     * Initializes AppLifecycle with the application, then registers this tracker so it receives
     * the events it forwards.
     */
    fun startTracking(application: Application) {
        Logger.d(TAG, "startTracking()")
        AppLifecycle.init(application)
        AppLifecycle.register(this)
    }

    private object InstanceHolder {
        val instance: LifecycleTracker =
            LifecycleTracker()
    }

    interface AuthTokenListener : AuthListener {
        fun onAuthTokenUpdate(token: AuthToken?, providerName: String?, thirdIdPCode: String?)
    }

    companion object {
        private val TAG = "GamebaseLifecycleTracker"

        @JvmStatic
        val instance: LifecycleTracker
            get() = InstanceHolder.instance
    }
}
