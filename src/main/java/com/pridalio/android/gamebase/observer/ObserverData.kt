/*
 * An observer event as the SDK raises it: a type with a code and an optional message.
 */
package com.pridalio.android.gamebase.observer

class ObserverData private constructor(val type: String, val code: Int, val message: String?) {
    class Builder(private val type: String) {
        private var code: Int = 0
        private var message: String? = null

        fun code(code: Int): Builder {
            this.code = code
            return this
        }

        fun message(message: String?): Builder {
            this.message = message
            return this
        }

        fun build(): ObserverData = ObserverData(type, code, message)
    }
}
