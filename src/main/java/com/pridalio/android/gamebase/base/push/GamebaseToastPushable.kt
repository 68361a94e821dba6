/*
 * A push adapter: one push provider behind the calls the push manager makes.
 */
package com.pridalio.android.gamebase.base.push

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo

/**
 * Wraps one push provider for the push manager. initialize takes the push app key and reports
 * failure by returning a GamebaseException. Querying, registering and token reads answer through
 * callbacks, while the notification channel and options need only a Context.
 */
interface GamebaseToastPushable {
    fun initialize(activity: Activity, settings: GamebaseToastPushInitSettings): GamebaseException?

    fun queryPush(activity: Activity, callback: GamebaseDataCallback<PushConfiguration>)

    /**
     * options is nullable, so a token can be registered without notification settings.
     */
    fun registerToken(
        activity: Activity,
        configuration: PushConfiguration,
        options: GamebaseNotificationOptions?,
        callback: GamebaseCallback
    )

    fun createNotificationChannel(context: Context)

    fun getNotificationOptions(context: Context): GamebaseNotificationOptions?

    fun queryTokenInfo(activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo>)
}
