/*
 * An observer event as observers get it: its type and the values it carries (code, message,
 * data).
 */
package com.pridalio.android.gamebase.observer

class ObserverMessage(val type: String, val data: Map<String, Any?>?)
