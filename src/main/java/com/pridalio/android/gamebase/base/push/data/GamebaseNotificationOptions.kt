/*
 * How notifications are shown: in the foreground too, with a badge, with sound.
 */
package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

class GamebaseNotificationOptions(
    val foregroundEnabled: Boolean,
    val badgeEnabled: Boolean,
    val soundEnabled: Boolean
) : ValueObject() {
    override fun toString(): String = toJsonString()
}
