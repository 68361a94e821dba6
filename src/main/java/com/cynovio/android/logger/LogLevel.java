/*
 * Levels of a collected log, lowest first.
 */
package com.cynovio.android.logger;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
