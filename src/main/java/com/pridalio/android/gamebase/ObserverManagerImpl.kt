/*
 * Keeps a singleton set of observers and relays observer messages to them. subscribe registers
 * ObserverData on the dispatcher with one shared listener. Each message that listener receives is
 * turned into a GamebaseEventMessage for GamebaseEventHandlerManager and then passed to every
 * registered observer.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.util.MessageTypes
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.manager.ObserverManager
import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.observer.ObserverDispatcher
import com.pridalio.android.gamebase.observer.ObserverListeners.ObserverMessageListener
import com.pridalio.android.gamebase.observer.ObserverMessage
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

internal class ObserverManagerImpl private constructor() : ObserverManager {

    /**
     * A set of observers to be notified about situations of GamebaseObserver.
     */
    private val observers: MutableSet<Observer> =
        CopyOnWriteArraySet()
    val dispatcher: ObserverDispatcher = ObserverDispatcher()
    /**
     * One listener serves every subscription, so each dispatched message takes the same path: the
     * event handler first, then the observers.
     */
    private val messageListener = ObserverMessageListener { message ->
        forwardToEventHandler(
            message
        )
    }

    private fun forwardToEventHandler(message: ObserverMessage?) {
        // 전달받은 이벤트를 이벤트 핸들러가 처리할 수 있는 형태로 변환
        val eventMessageObject = JSONObject()
        // A null message or null data skips the event handler but still reaches notifyObservers
        // below.
        if (message != null && message.data != null) {
            try {
                // The event name is the prefix observer followed by the type name from
                // MessageTypes.
                val messageName = MessageTypes.typeName(message.type).let {
                    "observer$it"
                }
                // Missing keys get defaults: code -1, an empty message and empty extras, and the
                // data entry is renamed extras. For example, data holding only code 200 yields
                // code 200 with message and extras empty.
                if (message.data.containsKey("code")) {
                    eventMessageObject.put("code", message.data["code"])
                } else {
                    eventMessageObject.put("code", -1)
                }
                if (message.data.containsKey("message")) {
                    eventMessageObject.put("message", message.data["message"])
                } else {
                    eventMessageObject.put("message", "")
                }
                if (message.data.containsKey("data")) {
                    eventMessageObject.put("extras", message.data["data"])
                } else {
                    eventMessageObject.put("extras", "")
                }
                // Any exception while building or handling the event is ignored, so the observers
                // are still notified.
                GamebaseEventHandlerManager.sendEvent(
                    GamebaseEventMessage(
                        messageName,
                        eventMessageObject.toString()
                    )
                )
            } catch (ignore: Exception) {
            }
        }
        // 이벤트 핸들러 호출 이후 네이티브 observer를 호출하고 메시지를 넘긴다.
        notifyObservers(message)
    }

    override fun clear() {
        observers.clear()
    }

    override fun notifyObservers(observerMessage: ObserverMessage?) {
        for (observer in observers) {
            // Each observer runs in its own try, so one that throws does not stop the rest. The
            // copy-on-write set iterates a snapshot, so onUpdate may add or remove observers
            // without disturbing this loop.
            try {
                observer.onUpdate(observerMessage)
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.w(
                    "GamebaseObserverManager",
                    "The GamebaseObserver is null. Please check the observer callee."
                )
            }
        }
    }

    override fun addObserver(observer: Observer?) {
        if (observer == null) {
            Logger.w(
                "GamebaseObserverManager",
                "The observer can not be null."
            )
            return
        }
        // The set compares by equals, so a repeated observer keeps one entry and only logs a
        // warning.
        if (!this.observers.add(observer)) {
            Logger.w(
                "GamebaseObserverManager",
                "Adding Observer failed. Gamebase already have a same observer."
            )
        }
    }

    override fun removeObserver(observer: Observer?) {
        if (observer == null) {
            Logger.w(
                "GamebaseObserverManager",
                "The observer can not be null."
            )
            return
        }
        // Removing an observer that is not registered changes nothing beyond a warning.
        if (!this.observers.remove(observer)) {
            Logger.w(
                "GamebaseObserverManager",
                "Removing Observer failed. Gamebase does not have the observer($observer)."
            )
        }
    }

    /**
     * Links the data to messageListener, so its messages follow the path through
     * forwardToEventHandler.
     */
    override fun subscribe(data: ObserverData) {
        this.dispatcher.register(data).listen(messageListener)
    }

    /**
     * An internal class used for creating singleton instance.
     */
    private object InstanceHolder {
        /**
         * Created once, on first access of InstanceHolder, so every caller shares this instance.
         */
        val instance: ObserverManagerImpl =
            ObserverManagerImpl()
    }

    companion object {
        @JvmStatic
        val instance: ObserverManagerImpl
            /**
             * A method retrieving ObserverManagerImpl singleton instance.
             *
             * @return ObserverManagerImpl singleton instance
             */
            get() = InstanceHolder.instance
    }
}
