/*
 * Stands in for the FCM push adapter module (com.pridalio.android.gamebase.push.fcm.PushFcm): a
 * plain push service on the device. Registering issues a token for the app key and keeps the
 * registration and notification options; queries read them back. It reaches no push server.
 */
package com.pridalio.android.gamebase.push.fcm

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.GamebaseToastPushable
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import java.util.UUID

/**
 * initialize must run first, or registerToken answers "Not initialized."; an empty app key is
 * refused there. The token is the app key plus a random UUID, made on the first registration and
 * kept through later ones. Until that registration, queryPush and queryTokenInfo report code 5101.
 */
class PushFcm : GamebaseToastPushable {
    private var settings: GamebaseToastPushInitSettings? = null
    private var token: String? = null
    private var configuration: PushConfiguration? = null
    private var options: GamebaseNotificationOptions? = null

    override fun initialize(activity: Activity, settings: GamebaseToastPushInitSettings): GamebaseException? {
        if (settings.appKey.isEmpty()) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "The push app key is empty.")
        }
        this.settings = settings
        return null
    }

    override fun queryPush(activity: Activity, callback: GamebaseDataCallback<PushConfiguration>) {
        callback.onCallback(configuration, if (configuration == null) notRegistered() else null)
    }

    override fun registerToken(
        activity: Activity,
        configuration: PushConfiguration,
        options: GamebaseNotificationOptions?,
        callback: GamebaseCallback
    ) {
        val appKey = settings?.appKey ?: return callback.onCallback(GamebaseError.newErrorWithAppendMessage(DOMAIN, 1, "Not initialized."))
        token = token ?: "$appKey-${UUID.randomUUID()}"
        this.configuration = configuration
        this.options = options
        callback.onCallback(null)
    }

    override fun createNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
    }

    override fun getNotificationOptions(context: Context): GamebaseNotificationOptions? = options

    override fun queryTokenInfo(activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo>) {
        val current = token ?: return callback.onCallback(null, notRegistered())
        callback.onCallback(GamebasePushTokenInfo("FCM", current, LaunchingManager.instance.getUserId(), configuration), null)
    }

    private fun notRegistered() = GamebaseError.newErrorWithAppendMessage(DOMAIN, 5101, "No push token is registered.")

    private companion object {
        const val DOMAIN = "com.pridalio.android.gamebase.push.fcm.PushFcm"
        const val CHANNEL_ID = "gamebase_push"
    }
}
