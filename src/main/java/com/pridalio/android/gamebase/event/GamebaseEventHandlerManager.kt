/*
 * Holds the game's event handlers and sends each SDK event to all of them; a handler that throws
 * does not keep the event from the others.
 */
package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import java.util.concurrent.CopyOnWriteArraySet

object GamebaseEventHandlerManager {
    private val handlers = CopyOnWriteArraySet<GamebaseEventHandler>()

    @JvmStatic
    fun addHandler(handler: GamebaseEventHandler?) {
        handler?.let { handlers.add(it) }
    }

    @JvmStatic
    fun removeHandler(handler: GamebaseEventHandler?) {
        handlers.remove(handler)
    }

    @JvmStatic
    fun removeAllHandlers() {
        handlers.clear()
    }

    @JvmStatic
    fun sendEvent(message: GamebaseEventMessage) {
        for (handler in handlers) {
            try {
                handler.onEventHandler(message)
            } catch (e: Exception) {
                Logger.w("GamebaseEventHandlerManager", "Event handler failed: $e")
            }
        }
    }
}
