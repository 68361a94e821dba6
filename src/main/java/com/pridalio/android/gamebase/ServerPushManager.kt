/*
 * Routes server push data to registered listeners and push events, and holds back push actions
 * while the app is in the background. handlePush asks pushFactory for an action, tells the data
 * listeners at once, and then either runs the action with pushHandler or queues it.
 * ForegroundState queues or releases those actions; the manager registers foregroundStateListener
 * with LifecycleTracker when it is built. Until a lifecycle callback arrives the app
 * counts as foreground. pushHandler moves the action's data onto the main thread, where
 * sendEventMessage turns it into a JSON event and then informs every registered ServerPushEvent.
 */
package com.pridalio.android.gamebase

import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.base.AppLifecycle
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.util.MessageTypes
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.observer.ServerPushDataListener
import com.pridalio.android.gamebase.serverpush.ServerPushAction
import com.pridalio.android.gamebase.serverpush.ServerPushData
import com.pridalio.android.gamebase.serverpush.ServerPushEvent
import com.pridalio.android.gamebase.serverpush.ServerPushEventMessage
import com.pridalio.android.gamebase.serverpush.ServerPushFactory
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

internal class ServerPushManager private constructor() {
    /**
     * Copy-on-write set, so adding or removing a listener during notifyListeners does not disturb
     * the loop, which walks a snapshot.
     */
    private val messageListeners = CopyOnWriteArraySet<ServerPushDataListener?>()
    /**
     * Set semantics mean an event equal to one already held is rejected, and addPushEvent logs
     * that case.
     */
    private val serverPushEvents: MutableSet<ServerPushEvent> = CopyOnWriteArraySet()

    val pushFactory: ServerPushFactory = ServerPushFactory()

    private val foregroundState: ForegroundState = ForegroundState()
    /**
     * Actions that arrive in the background wait here in arrival order until flushPendingPushes
     * drains them. Pushes come on the network thread and the flush runs on the main thread, so
     * both hold this list's lock.
     */
    private val pendingPushes = ArrayList<ServerPushAction>()

    /**
     * Given to every action's execute, so whatever data an action resolves to goes through
     * postToMainThread.
     */
    private val pushHandler: ServerPushAction.PushHandler =
        ServerPushAction.PushHandler { data -> postToMainThread(data) }

    init {
        LifecycleTracker.instance.addListener(foregroundStateListener)
    }

    /**
     * Exposes the private ForegroundState, whose onForeground and onBackground calls decide
     * whether handlePush runs an action or queues it.
     */
    val foregroundStateListener: AppLifecycle.Listener
        get() = foregroundState

    private fun sendEventMessage(data: ServerPushData) {
        // The event type is the fixed prefix followed by whatever MessageTypes.formatType returns
        // for the push type.
        val eventType: String =
            "serverPush" + MessageTypes.formatType(data.type)
        val eventPayload: JSONObject = JSONObject()
        // Extras are added only when the push carries data, and a failed put is swallowed so the
        // event is still sent without them.
        data.data?.let {
            try {
                eventPayload.put("extras", it)
            } catch (ignored: Exception) {
            }
        }
        // The popup map becomes a nested JSON object, and if the conversion throws the event goes
        // out without a popup key.
        if (data.popupMap != null) {
            try {
                val popupObject = JsonUtil.toJSONObject(
                    data.popupMap
                )
                eventPayload.put("popup", popupObject)
            } catch (ignored: Exception) {
            }
        }
        // The general event is sent first, and then the registered push events get only the type
        // and raw data string.
        GamebaseEventHandlerManager.sendEvent(GamebaseEventMessage(eventType, eventPayload.toString()))
        notifyPushEvents(ServerPushEventMessage(data.type, data.data))
    }

    private fun postToMainThread(data: ServerPushData) {
        // A new main-looper Handler is used on each call, so sendEventMessage runs later on the
        // main thread, after execute has returned.
        Handler(Looper.getMainLooper()).post {
            sendEventMessage(data)
        }
    }

    private fun notifyListeners(data: ServerPushData) {
        val iterator: MutableIterator<ServerPushDataListener?> = messageListeners.iterator()
        while (iterator.hasNext()) {
            // Listeners are called one by one on the caller's thread, before any action is run or
            // queued.
            iterator.next()!!.onServerPushData(data)
        }
    }

    /**
     * Each action is removed before it runs, so a full pass leaves the list empty and no action is
     * run twice by later flushes.
     */
    private fun flushPendingPushes() {
        synchronized(pendingPushes) {
            val iterator: MutableIterator<ServerPushAction> = pendingPushes.iterator()
            while (iterator.hasNext()) {
                val action: ServerPushAction = iterator.next()
                iterator.remove()
                action.execute(pushHandler)
            }
        }
    }

    /**
     * Data listeners are told even in the background, and only the factory-built action is held
     * back until foreground.
     */
    fun handlePush(data: ServerPushData) {
        val action: ServerPushAction = pushFactory.create(data)
        notifyListeners(data)
        if (!foregroundState.isForeground) {
            Logger.d(
                TAG,
                "Application is on background. ServerPushEvent will be resolved when the application reveals on foreground"
            )
            synchronized(pendingPushes) {
                pendingPushes.add(action)
            }
        } else {
            action.execute(pushHandler)
        }
    }

    fun addListener(listener: ServerPushDataListener?) {
        messageListeners.add(listener)
    }

    fun removeListener(listener: ServerPushDataListener?) {
        messageListeners.remove(listener)
    }

    fun clearListeners() {
        messageListeners.clear()
    }

    /**
     * A null event is logged and ignored, and a duplicate leaves the set unchanged apart from a
     * warning.
     */
    fun addPushEvent(serverPushEvent: ServerPushEvent?) {
        if (null == serverPushEvent) {
            Logger.w(TAG, "The server push event can not be null.")
            return
        }
        val result = serverPushEvents.add(serverPushEvent)
        if (!result) {
            Logger.w(
                TAG,
                "Adding ServerPushEvent failed. Gamebase already have a same event."
            )
        }
    }

    /**
     * Removing an event that is not held only logs a warning.
     */
    fun removePushEvent(serverPushEvent: ServerPushEvent?) {
        if (null == serverPushEvent) {
            Logger.w(TAG, "The server push event can not be null.")
            return
        }
        val result = serverPushEvents.remove(serverPushEvent)
        if (!result) {
            Logger.w(
                TAG,
                "Removing ServerPushEvent failed. Gamebase does not have the event($serverPushEvent)."
            )
        }
    }

    fun clearPushEvents() {
        serverPushEvents.clear()
    }

    /**
     * A throwing event is logged and the loop goes on to the rest, so one bad receiver cannot stop
     * the others. A null message is passed through as is.
     */
    fun notifyPushEvents(message: ServerPushEventMessage?) {
        val iterator: MutableIterator<ServerPushEvent> = serverPushEvents.iterator()
        while (iterator.hasNext()) {
            try {
                iterator.next().onReceive(message)
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.w(
                    TAG,
                    "The ServerPushEvent is null. Please check the event callee."
                )
            }
        }
    }

    /**
     * isForeground starts true, so pushes that arrive before any lifecycle callback run straight
     * away.
     */
    private inner class ForegroundState : AppLifecycle.Listener {
        var isForeground: Boolean =
            true
            private set

        override fun onEnterForeground() {
            // The flag is set before flushing, so a push that comes in during the flush runs
            // directly and is not queued again.
            isForeground = true
            flushPendingPushes()
        }

        override fun onEnterBackground() {
            isForeground = false
        }
    }

    companion object {
        /**
         * Holder object: the JVM creates the single instance lazily and only once, on the first
         * getInstance call.
         */
        private object InstanceHolder {
            val instance: ServerPushManager = ServerPushManager()
        }

        @JvmStatic
        fun getInstance(): ServerPushManager {
            return InstanceHolder.instance
        }

        private const val TAG: String = "GamebaseServerPushEventManager"
    }
}
