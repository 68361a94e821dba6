/*
 * Holds what the SDK was started with: initialize binds the stores and system info to the
 * application and keeps the configuration the launching client reads.
 */
package com.pridalio.android.gamebase

import android.content.Context
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap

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

    companion object {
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
