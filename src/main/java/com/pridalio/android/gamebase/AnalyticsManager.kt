/*
 * Keeps the analytics context and sends game-user, level-up and purchase-completion requests
 * through the websocket client. The context is the base info built at initialize and filled from
 * auth tokens, plus the accumulated game user data. initialize must run first, and an auth token
 * update must supply a user id; until then each request method ends early with an error. Each
 * reply goes first to the matching shared logging callback, then to the registered listeners that
 * implement the matching sub-interface. A user id change clears the stored user data, so later
 * sends start from fresh data.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.analyticsprotocol.AnalyticsBaseInfo
import com.pridalio.android.gamebase.analyticsprotocol.LevelUpRequest
import com.pridalio.android.gamebase.analyticsprotocol.PurchaseRequest
import com.pridalio.android.gamebase.analyticsprotocol.UserDataRequest
import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.protocol.AuthRequestData
import com.pridalio.android.gamebase.protocol.ResponseCallback
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.launchinglistener.LaunchingInfoUpdateListener
import com.pridalio.android.gamebase.event.PurchaseEventListener
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.socket.WebSocketSession
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.manager.ManagerBase

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmField

internal class AnalyticsManager constructor(private val gamebaseWebSocket: WebSocketClient) : ManagerBase(),
    LifecycleTracker.AuthTokenListener, LaunchingInfoUpdateListener, PurchaseEventListener {
    /**
     * Notification iterates over a snapshot of this set, so listeners may add or remove listeners
     * inside a callback; adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<AnalyticsListener>()
    /**
     * Gates every request and auth update; set once by initialize and never cleared.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * True once gameUserData holds data for the current user. Set and cleared together with
     * gameUserData under this manager's lock, so whenever it is true, gameUserData is non-null.
     */
    private val userDataSet = AtomicBoolean(false)
    /**
     * Assigned only in initialize; readers check initialized first.
     */
    private lateinit var baseInfo: AnalyticsBaseInfo
    var gameUserData: GameUserData? = null
        private set

    /**
     * Adapts the websocket ResponseCallback to a two-argument onComplete that drops the session.
     */
    abstract class RequestCallback : ResponseCallback {
        override fun onResponse(webSocket: WebSocketSession?, apiResponse: ApiResponse?, e: GamebaseException?) {
            onComplete(apiResponse, e)
        }

        abstract fun onComplete(apiResponse: ApiResponse?, e: GamebaseException?)
    }

    /**
     * Only logs. An exception and an unsuccessful response are each logged; a successful reply
     * produces no output.
     */
    class SetGameUserDataCallback : RequestCallback() {
        override fun onComplete(apiResponse: ApiResponse?, e: GamebaseException?) {
            e?.let {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetGameUserData is failed.")
                Logger.w("GamebaseAnalytics", it.toString())
            }
            apiResponse?.let {
                if (!it.isSuccess) {
                    Logger.w("GamebaseAnalytics", "RequestCompleteSetGameUserData is failed.")
                    Logger.w("GamebaseAnalytics", it.message())
                }
            }
        }
    }

    class SetLevelUpDataCallback : RequestCallback() {
        override fun onComplete(apiResponse: ApiResponse?, e: GamebaseException?) {
            e?.let {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetLevelUpData is failed.")
                Logger.w("GamebaseAnalytics", it.toString())
            }
            apiResponse?.let {
                if (!it.isSuccess) {
                    Logger.w("GamebaseAnalytics", "RequestCompleteSetLevelUpData is failed.")
                    Logger.w("GamebaseAnalytics", it.message())
                }
            }
        }
    }

    class PurchaseCompleteCallback : RequestCallback() {
        override fun onComplete(apiResponse: ApiResponse?, e: GamebaseException?) {
            e?.let {
                Logger.w("GamebaseAnalytics", "RequestCompleteSendPurchaseComplete is failed.")
                Logger.w("GamebaseAnalytics", it.toString())
            }
            apiResponse?.let {
                if (!it.isSuccess) {
                    Logger.w("GamebaseAnalytics", "RequestCompleteSendPurchaseComplete is failed.")
                    Logger.w("GamebaseAnalytics", it.message())
                }
            }
        }
    }

    /**
     * Shared instances that receive both early validation errors, with a null response, and server
     * replies; the request methods never wrap them.
     */
    @JvmField
    val setGameUserDataCallback: RequestCallback = SetGameUserDataCallback()
    @JvmField
    val setLevelUpDataCallback: RequestCallback = SetLevelUpDataCallback()
    @JvmField
    val completePurchaseCallback: RequestCallback = PurchaseCompleteCallback()

    fun initialize(gamebaseConfiguration: GamebaseConfiguration) {
        val appId = gamebaseConfiguration.appId
        val appVersion = gamebaseConfiguration.appVersion
        val serverApiVersion = gamebaseConfiguration.serverApiVersion
        // A repeat call is allowed and only logged.
        if (!initialized.compareAndSet(false, true)) {
            Logger.d("GamebaseAnalytics", "GamebaseAnalytics was already initialized. Initialize again.")
        }
        // A new object replaces the old one, so user id and token values set on the previous
        // object are not copied over.
        baseInfo = AnalyticsBaseInfo(appId, appVersion, serverApiVersion)
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // Don't handle anything.
    }

    override fun onAuthTokenUpdate(authToken: AuthToken?, tokenType: String?, provider: String?) {
        // Tokens arriving before initialize are dropped rather than queued.
        if (!initialized.get()) {
            return
        }

        val userId = baseInfo.userId
        // A null or empty stored id counts as the first login and resets nothing. For example,
        // stored "u1" and token "u2" clear the user data and report "u2 != u1". The message is
        // built before baseInfo changes, so it still shows the old id.
        if (userId != null && !userId.isEmpty() && (userId != authToken?.userId)) {
            synchronized(this) {
                gameUserData = null
                userDataSet.set(false)
            }
            notifyUserIdMismatch("${authToken?.userId} != ${baseInfo.userId}")
        }
        baseInfo.apply {
            this.userId = authToken?.userId
            accessToken = authToken?.accessToken
            this.tokenType = tokenType
            this.provider = provider
        }
    }

    override fun onPurchaseSuccess(
        iapAppKey: String,
        storeCode: String,
        purchaseTime: Long?,
        currency: String?,
        value: String?,
        purchasableReceipt: PurchasableReceipt?,
        e: GamebaseException?
    ) {
        // Listeners hear every outcome, including failures and missing receipts, with the level
        // known at that moment.
        notifyPurchaseListeners(
            iapAppKey,
            storeCode,
            purchaseTime,
            currency,
            value,
            purchasableReceipt,
            gameUserData?.userLevel,
            e
        )
        // Completion is sent only when a receipt exists and no error came with it.
        purchasableReceipt?.let {
            if (e == null) {
                completePurchase(storeCode, it.paymentSeq)
            }
        }
    }

    override fun onPurchaseRecorded(storeCode: String, purchasableReceipt: PurchasableReceipt) {
        // Recorded purchases are always sent for completion, with no error check.
        completePurchase(storeCode, purchasableReceipt.paymentSeq)
    }

    @Synchronized
    private fun mergeGameUserData(gameUserData: GameUserData) {
        // getAndSet marks the data as present in one atomic step. The first call stores the
        // caller's own object; later calls merge into the stored one.
        if (!userDataSet.getAndSet(true)) {
            this.gameUserData = gameUserData
        } else {
            this.gameUserData!!.mergeWith(gameUserData)
        }
    }

    @Synchronized
    private fun updateUserLevel(userLevelData: LevelUpData) {
        // The first call builds user data from the level alone; later calls change only the level
        // and keep the other fields.
        if (!userDataSet.getAndSet(true)) {
            gameUserData = GameUserData(userLevelData.getUserLevel())
        } else {
            gameUserData!!.userLevel = userLevelData.getUserLevel()
        }
    }

    private fun notifyUserIdMismatch(message: String) {
        // A listener that implements several sub-interfaces is called once by each matching notify
        // method.
        listeners.filterIsInstance<UserIdListener>().forEach { listener ->
            listener.onUserIdMismatch(message)
        }
    }

    private fun notifyGameUserDataListeners(
        userLevel: Int?,
        gameUserData: GameUserData?,
        e: GamebaseException?
    ) {
        listeners.filterIsInstance<UserDataListener>().forEach { listener ->
            listener.onSetGameUserData(userLevel, gameUserData, e)
        }
    }

    private fun notifyLevelUpDataListeners(
        userLevel: Int?,
        levelUpData: LevelUpData?,
        e: GamebaseException?
    ) {
        listeners.filterIsInstance<LevelUpListener>().forEach { listener ->
            listener.onSetLevelUpData(userLevel, levelUpData, e)
        }
    }

    private fun notifyStringDataListeners(userLevel: Int?, paymentSeq: String?, e: GamebaseException?) {
        listeners.filterIsInstance<StringDataListener>().forEach { listener ->
            listener.onCompletePurchase(userLevel, paymentSeq, e)
        }
    }

    private fun notifyPurchaseListeners(
        iapAppKey: String?,
        storeCode: String?,
        purchaseTime: Long?,
        currency: String?,
        value: String?,
        purchasableReceipt: PurchasableReceipt?,
        userLevel: Int?,
        e: GamebaseException?
    ) {
        listeners.filterIsInstance<PurchaseListener>().forEach { listener ->
            listener.onPurchase(
                iapAppKey,
                storeCode,
                purchaseTime,
                currency,
                value,
                purchasableReceipt,
                userLevel,
                e
            )
        }
    }

    private fun sendRequest(requestData: AuthRequestData, callback: ResponseCallback) {
        // Bridges the client's lambda callback to the ResponseCallback interface, passing all
        // three values through unchanged.
        gamebaseWebSocket.request(requestData) { webSocket, apiResponse, e ->
            callback.onResponse(
                webSocket,
                apiResponse,
                e
            )
        }
    }

    fun setGameUserData(gameUserData: GameUserData) {
        Logger.d("GamebaseAnalytics", "setGameUserData called.")

        // Early errors reach only the logging callback; listeners are not notified.
        if (!initialized.get()) {
            val error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1)
            setGameUserDataCallback.onComplete(null, error)
            return
        }

        val userId = baseInfo.userId
        if (userId == null) {
            val error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2)
            setGameUserDataCallback.onComplete(null, error)
            return
        }

        // The merge happens before the request is built, so the request carries all data
        // accumulated for this user.
        mergeGameUserData(gameUserData)
        val request = UserDataRequest(this.gameUserData!!, baseInfo)
        sendRequest(request, object : RequestCallback() {
            override fun onComplete(apiResponse: ApiResponse?, e: GamebaseException?) {
                setGameUserDataCallback.onComplete(apiResponse, e)
                // Reads gameUserData when the reply arrives, so it reflects any change made after
                // the request was sent.
                notifyGameUserDataListeners(
                    this@AnalyticsManager.gameUserData?.userLevel,
                    this@AnalyticsManager.gameUserData,
                    e
                )
            }
        })
    }

    fun setLevelUpData(levelUpData: LevelUpData) {
        Logger.d("GamebaseAnalytics", "setLevelUpData called.")

        if (!initialized.get()) {
            val error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1)
            setLevelUpDataCallback.onComplete(null, error)
            return
        }

        val userId = baseInfo.userId
        if (userId == null) {
            val error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2)
            setLevelUpDataCallback.onComplete(null, error)
            return
        }

        // The level is stored first, so the request carries the updated level alongside the rest
        // of the user data.
        updateUserLevel(levelUpData)
        val request = LevelUpRequest(levelUpData, this@AnalyticsManager.gameUserData!!, baseInfo)
        sendRequest(request, object : RequestCallback() {
            override fun onComplete(apiResponse: ApiResponse?, e: GamebaseException?) {
                setLevelUpDataCallback.onComplete(apiResponse, e)
                notifyLevelUpDataListeners(this@AnalyticsManager.gameUserData?.userLevel, levelUpData, e)
            }
        })
    }

    fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun completePurchase(storeCode: String, paymentSeq: String) {
        Logger.d("GamebaseAnalytics", "completePurchase called.($storeCode)")
        if (!initialized.get()) {
            val error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1)
            completePurchaseCallback.onComplete(null, error)
            return
        }

        val userId = baseInfo.userId
        if (userId == null) {
            val error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2)
            completePurchaseCallback.onComplete(null, error)
            return
        }

        // User data is sent as it stands, possibly null, and is not modified here.
        val request = PurchaseRequest(paymentSeq, gameUserData, baseInfo)
        sendRequest(request, object : RequestCallback() {
            override fun onComplete(apiResponse: ApiResponse?, e: GamebaseException?) {
                completePurchaseCallback.onComplete(apiResponse, e)
                // gameUserData is read when the reply arrives, not when the request was sent.
                notifyStringDataListeners(gameUserData?.userLevel, paymentSeq, e)
            }
        })
    }
}
