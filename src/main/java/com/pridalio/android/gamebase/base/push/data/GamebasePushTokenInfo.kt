/*
 * The push token registered for the user, with its push type and the registration it carries.
 */
package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.push.PushConfiguration

class GamebasePushTokenInfo(
    val pushType: String,
    val token: String,
    val userId: String?,
    val agreement: PushConfiguration?
) : ValueObject() {
    override fun toString(): String = toJsonString()
}
