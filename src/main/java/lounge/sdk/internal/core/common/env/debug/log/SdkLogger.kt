/*
 * The SDK's log, one tag per creator. Lines go to logcat only while verbose is on.
 */
package lounge.sdk.internal.core.common.env.debug.log

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class SdkLogger private constructor(private val tag: String) {

    fun log(message: String) {
        if (verbose.get()) {
            Log.d(tag, message)
        }
    }

    companion object {
        val verbose = AtomicBoolean(false)

        fun create(tag: String): SdkLogger = SdkLogger(tag)
    }
}
