/*
 * The SDK's internal log, one tag per logger; lines go to logcat.
 */
package core.api.module.log

import android.util.Log

class NngLogger private constructor(private val tag: String) {

    fun log(message: String, t: Throwable) {
        Log.w(tag, message, t)
    }

    fun logError(t: Throwable) {
        Log.e(tag, t.toString(), t)
    }

    fun error(message: String, t: Throwable) {
        Log.e(tag, message, t)
    }

    fun debug(format: String, vararg args: Any?) {
        Log.d(tag, String.format(format, *args))
    }

    companion object {
        @JvmStatic
        fun getLogger(tag: String): NngLogger = NngLogger(tag)
    }
}
