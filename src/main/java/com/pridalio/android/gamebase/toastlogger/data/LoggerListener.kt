/*
 * Hears, on the main thread, whether each log reached the collection server.
 */
package com.pridalio.android.gamebase.toastlogger.data

interface LoggerListener {
    fun onSuccess(log: LogEntry)

    fun onError(log: LogEntry, e: Exception)
}
