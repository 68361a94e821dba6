/*
 * Turns raised observer data into observer messages: register takes the data, and the listener
 * given to listen gets its message, with the code and message under "code" and "message".
 */
package com.pridalio.android.gamebase.observer

class ObserverDispatcher {
    class Registration internal constructor(private val message: ObserverMessage) {
        fun listen(listener: ObserverListeners.ObserverMessageListener) {
            listener.onMessage(message)
        }
    }

    fun register(data: ObserverData): Registration {
        val values = LinkedHashMap<String, Any?>()
        values["code"] = data.code
        data.message?.let { values["message"] = it }
        return Registration(ObserverMessage(data.type, values))
    }
}
