/*
 * The SDK's internal log: android.util.Log calls filtered by one level.
 */
package com.pridalio.android.gamebase.base.log

import android.util.Log

/**
 * Passes the SDK's log lines to android.util.Log and drops those below one shared level. The level
 * starts at VERBOSE, so every line gets through until setLogLevel raises it.
 */
object Logger {
    private var logLevel: Int = Log.VERBOSE

    @JvmStatic
    fun getLogLevel(): Int = logLevel

    @JvmStatic
    fun setLogLevel(level: Int) {
        logLevel = level
    }

    @JvmStatic
    fun v(tag: String, message: String?) = log(Log.VERBOSE, tag, message)

    @JvmStatic
    fun d(tag: String, message: String?) = log(Log.DEBUG, tag, message)

    @JvmStatic
    fun i(tag: String, message: String?) = log(Log.INFO, tag, message)

    @JvmStatic
    fun w(tag: String, message: String?) = log(Log.WARN, tag, message)

    @JvmStatic
    fun e(tag: String, message: String?) = log(Log.ERROR, tag, message)

    /**
     * Skips the level check, so wtf goes out whatever the level is set to.
     */
    @JvmStatic
    fun wtf(tag: String, message: String?) {
        Log.wtf(tag, message ?: "null")
    }

    private fun log(level: Int, tag: String, message: String?) {
        // Android priorities rise from VERBOSE (2) to ERROR (6), so at level WARN only w and e
        // print.
        if (level >= logLevel) {
            Log.println(level, tag, message ?: "null")
        }
    }
}
