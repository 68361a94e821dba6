/*
 * Hears each push registration and its outcome.
 */
package com.pridalio.android.gamebase.observer

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions

fun interface RegisterPushListener : ToastPushListener {
    /**
     * Notification options and the exception may be null, while settings and configuration may
     * not; as a fun interface it can be passed as a lambda.
     */
    fun onRegisterPush(
        settings: GamebaseToastPushInitSettings,
        configuration: PushConfiguration,
        options: GamebaseNotificationOptions?,
        e: GamebaseException?
    )
}
