/*
 * Event names: a message type joins an event prefix with its first letter raised, so "launching"
 * under "observer" becomes "observerLaunching" and "appKickout" under "serverPush" becomes
 * "serverPushAppKickout".
 */
package com.pridalio.android.gamebase.base.util

object MessageTypes {
    @JvmStatic
    fun formatType(type: String): String = type.replaceFirstChar { it.uppercaseChar() }

    @JvmStatic
    fun typeName(type: String): String = formatType(type)
}
