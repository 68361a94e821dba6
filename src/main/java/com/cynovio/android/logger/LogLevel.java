/*
 * Levels of a collected log, lowest first. Callers named it c_2 (b = DEBUG, c = INFO, d = WARN,
 * e = ERROR, f = FATAL).
 */
package com.cynovio.android.logger;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
