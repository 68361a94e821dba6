/*
 * The push registration a user asks for: whether push is on, and whether the notification
 * permission may be requested.
 */
package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject

class PushConfiguration(
    val pushEnabled: Boolean,
    val requestNotificationPermission: Boolean
) : ValueObject() {
    override fun toString(): String = toJsonString()
}
