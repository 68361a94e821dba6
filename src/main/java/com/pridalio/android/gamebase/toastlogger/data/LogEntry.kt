/*
 * One log as it is sent: its level, its message and its fields (the user fields, then the
 * call's own parameters).
 */
package com.pridalio.android.gamebase.toastlogger.data

import com.cynovio.android.logger.LogLevel

class LogEntry(val level: LogLevel, val message: String, val fields: Map<String, Any?>)
