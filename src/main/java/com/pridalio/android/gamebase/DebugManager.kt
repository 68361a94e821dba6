/*
 * The SDK's debug switch; the web view turns on content debugging while it is set.
 */
package com.pridalio.android.gamebase

object DebugManager {
    private var debugMode = false

    @JvmStatic
    fun isDebugMode(): Boolean = debugMode

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }
}
