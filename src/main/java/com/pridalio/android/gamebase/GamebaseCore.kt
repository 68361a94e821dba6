/*
 * Holds what the SDK was started with: initialize binds the stores and system info to the
 * application and keeps the configuration the launching client reads. The game's initialize
 * (through CoreManager.getInstance()) also starts the transport, the managers and launching.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.ServerPushDataListener
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import com.pridalio.android.gamebase.toastpush.GamebaseToastPush
import java.util.concurrent.Executors

class GamebaseCore private constructor() {
    var launchingConfig: GamebaseConfiguration? = null
        private set

    val internalReport: InternalReport? = InternalReport()

    val isInitialized: Boolean
        get() = launchingConfig != null

    /** The purchase manager, once the facade has built it; the purchase-update broadcast reaches it here. */
    private var toastIap: GamebaseToastIap? = null

    /** The analytics manager, whose game user data goes with each purchase. */
    private var gameUserProvider: AnalyticsManager? = null

    internal fun getToastIap(): GamebaseToastIap? = toastIap

    internal fun setToastIap(toastIap: GamebaseToastIap?) {
        this.toastIap = toastIap
    }

    internal fun getGameUserProvider(): AnalyticsManager? = gameUserProvider

    internal fun setGameUserProvider(provider: AnalyticsManager?) {
        gameUserProvider = provider
    }

    fun initialize(context: Context, configuration: GamebaseConfiguration) {
        PreferencesUtil.init(context)
        GamebaseSystemInfo.getInstance().initialize(context, configuration)
        launchingConfig = configuration
    }

    /**
     * Starts the SDK for the game: the stores, the device readers and the lifecycle tracking, the
     * WebSocket API at the configured addresses, the managers that hear launching and session
     * changes, then launching. Once launching info is in, auth starts from it; the callback gets
     * the info, with launching's error or else auth's.
     */
    fun initialize(activity: Activity, configuration: GamebaseConfiguration, callback: GamebaseDataCallback<LaunchingInfo>?) {
        val context = activity.applicationContext
        initialize(context, configuration)
        NetworkManager.getInstance().initialize(context)
        LifecycleTracker.instance.startTracking(activity.application)

        val socket = WebSocketClient.getInstance()
        val socketError = socket.init(context, configuration.serverUrlList, null)
        if (socketError != null) {
            callback?.onCallback(null, socketError)
            return
        }
        socket.connect(null)

        val auth = GamebaseAuthService.getInstance()
        val launching = LaunchingManager.instance
        val analytics = CoreManager.AnalyticsManager.manager
        val heartbeat = HeartbeatManager.instance
        analytics.initialize(configuration)
        setGameUserProvider(analytics)
        heartbeat.initialize(socket, Executors.newSingleThreadScheduledExecutor(), ObserverManagerImpl.instance)
        for (listener in listOf(analytics, heartbeat, launching)) {
            auth.addAuthListener(listener)
        }
        for (listener in listOf(analytics, heartbeat, auth)) {
            launching.addListener(listener)
        }
        ServerPushManager.getInstance().addListener(kickoutListener)
        WebViewManager.instance.initialize(context)

        launching.initialize(configuration.popupEnabled)
        launching.startLaunching(activity) { info, error ->
            val authError = if (info != null) auth.initialize(context, false, configuration.popupEnabled) else null
            if (info != null) {
                startPurchaseAndPush(activity, socket, configuration)
            }
            callback?.onCallback(info, error ?: authError)
        }
    }

    /**
     * The purchase and push modules, under the app key launching gives; a module that cannot
     * start is logged and its calls fail as they do without it.
     */
    private fun startPurchaseAndPush(activity: Activity, socket: WebSocketClient, configuration: GamebaseConfiguration) {
        val appKey = LaunchingManager.instance.getAppKey(null) ?: return
        val iap = GamebaseToastIap(activity, socket, GamebaseToastIapConfiguration(activity.applicationContext, appKey, configuration.storeCode, SERVICE_ZONE))
        iap.initialize()?.let { Logger.w(TAG, "Purchase module: $it") }
        LaunchingManager.instance.addListener(iap)
        iap.addListener(CoreManager.AnalyticsManager.manager)
        setToastIap(iap)
        val push = GamebaseToastPush(activity, PUSH_TYPE, GamebaseToastPushInitSettings(appKey))
        push.init()?.let { Logger.w(TAG, "Push module: $it") }
        CoreManager.PushManager.push = push
    }

    /** A store code the game sets reaches the purchase module; its later requests go to that store. */
    fun onStoreCodeChanged(storeCode: String) {
        toastIap?.onStoreCodeChanged(GamebaseSystemInfoStoreCodeChangedResult(storeCode))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        GamebaseAuthService.getInstance().onActivityResult(requestCode, resultCode, data)
        LaunchingManager.instance.handleActivityResult(requestCode, resultCode, data)
        WebViewManager.instance.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val TAG = "GamebaseCore"
        /** The IAP server's service zone the purchase module uses. */
        private const val SERVICE_ZONE = "real"
        /** The push service the push module registers with. */
        private const val PUSH_TYPE = "FCM"

        /** A server push that ends the session (a kickout) logs the user out. */
        private val kickoutListener = ServerPushDataListener { data ->
            if (data.isLogout) {
                GamebaseAuthService.getInstance().logout(null, null, null)
            }
        }

        private val instance = GamebaseCore()

        @JvmStatic
        fun getInstance(): GamebaseCore = instance

        /**
         * A launching status in service (2xx) lets the game go on, so its popup is not shown
         * again; any other status (update required, blocked, maintenance) keeps the popup up.
         */
        @JvmStatic
        fun isStatusIgnored(code: Int): Boolean = code in 200..299
    }
}
