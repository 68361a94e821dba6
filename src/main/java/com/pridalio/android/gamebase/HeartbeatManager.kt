/*
 * Keeps a periodic heartbeat request running over a WebSocket client while the user is logged in
 * and the app is in the foreground, and turns selected heartbeat result codes into observer
 * events. initialize stores the client, scheduler and observer registry, then registers with the
 * lifecycle tracker. Foreground and auth token updates call start, and background calls stop. At
 * most one scheduled future exists at a time, and lastHeartbeatTime survives stop and start, so a
 * restart does not send a beat early. Responses pass through handleHeartbeatResponse to the
 * registry and to ObserverDataListener listeners.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.protocol.ResponseCallback
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.request.HeartbeatRequest
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.Preconditions
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential
import com.pridalio.android.gamebase.base.util.StringUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.socket.WebSocketSession
import com.pridalio.android.gamebase.manager.ManagerBase
import com.pridalio.android.gamebase.manager.ObserverManager
import com.pridalio.android.gamebase.heartbeat.HeartbeatListener
import com.pridalio.android.gamebase.heartbeat.ObserverDataListener
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.base.AppLifecycle
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Singleton reached through instance; the private constructor and InstanceHolder make the lazily
 * created object the only one.
 */
internal class HeartbeatManager private constructor() : ManagerBase(), LifecycleTracker.AuthTokenListener,
    AppLifecycle.Listener {
    /**
     * Copy-on-write set: notifyListeners iterates a snapshot, so listeners may be added or removed
     * while a notification is running, and a listener added twice is held once.
     */
    private val listeners: MutableSet<HeartbeatListener?> = CopyOnWriteArraySet()
    private var observerManager: ObserverManager? = null
    private var heartbeatApi: WebSocketClient? = null
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Non-null exactly while a heartbeat is scheduled; isScheduled tests this, and stopSchedule
     * clears it after cancelling.
     */
    private var heartbeatFuture: ScheduledFuture<*>? =
        null
    private var authToken: AuthToken? =
        null
    private var appKey: String? = null
    private var appVersion: String? = null
    /**
     * Time of the last sent request in milliseconds; 0 means none, which makes the next schedule
     * start at once.
     */
    private var lastHeartbeatTime: Long = 0

    /**
     * Must run before start, since startSchedule and requestHeartbeat dereference scheduler and
     * heartbeatApi with !!. Calling it again cancels any running schedule but does not restart it;
     * a later foreground or token update does that.
     */
    fun initialize(
        api: WebSocketClient?,
        scheduler: ScheduledExecutorService?,
        observerManager: ObserverManager?
    ) {
        Logger.d(TAG, "initialize()")
        heartbeatApi = api
        this.scheduler = scheduler
        this.observerManager = observerManager
        // After reinitialising, the first heartbeat is therefore sent without delay.
        resetLastHeartbeat()
        if (isScheduled()) {
            stop()
        }
        // Registers for foreground and background events; a second registration of the same object
        // is ignored by the tracker's set.
        LifecycleTracker.instance.addListener(this)
    }

    override fun onEnterForeground() {
        Logger.d(TAG, "onEnterForeground()")
        start()
    }

    override fun onEnterBackground() {
        Logger.d(TAG, "onEnterBackground()")
        stop()
    }


    /**
     * Logged in means a token with both a user id and an access token; the app key is checked
     * separately each time a request is built.
     */
    private fun isLoggedIn(): Boolean {
        return authToken != null && authToken!!.userId != null && authToken!!.accessToken != null
    }

    private fun isScheduled(): Boolean {
        return heartbeatFuture != null
    }

    /**
     * Returns early when already scheduled, so repeated foreground or token events never stack a
     * second periodic task.
     */
    fun start() {
        Logger.d(TAG, "start()")
        if (isScheduled()) {
            return
        }
        if (!isLoggedIn()) {
            Logger.d(TAG, "Login is required.")
            return
        }
        startSchedule()
    }

    private fun startSchedule() {
        Logger.d(TAG, "startSchedule()")
        // The first delay keeps the interval measured from the last sent heartbeat, plus a 200 ms
        // offset. Example: last beat 30000 ms ago gives 120000 - 30000 + 200 = 90200 ms. After a
        // reset, lastHeartbeatTime is 0, so the result is far below zero and is clamped to 0, and
        // a beat is sent at once.
        var delay =
            DEFAULT_INTERVAL - (System.currentTimeMillis() - lastHeartbeatTime) + HEARTBEAT_DELAY_OFFSET
        if (delay < 0) {
            delay = 0
        }
        // Fixed-rate schedule on the supplied executor, so requestHeartbeat runs on the
        // executor's thread.
        heartbeatFuture = scheduler!!.scheduleAtFixedRate(
            { requestHeartbeat() },
            delay,
            DEFAULT_INTERVAL,
            TimeUnit.MILLISECONDS
        )
    }

    fun stop() {
        Logger.d(TAG, "stop()")
        stopSchedule()
    }

    private fun stopSchedule() {
        Logger.d(TAG, "stopSchedule()")
        if (heartbeatFuture != null) {
            // cancel(false) lets a heartbeat that is already running finish but stops all later
            // runs.
            heartbeatFuture!!.cancel(false)
            heartbeatFuture = null
        }
    }

    private fun requestHeartbeat() {
        Logger.d(TAG, "requestHeartbeat()")
        // Responses arrive through this callback; the session argument is passed along but not
        // used.
        val callback =
            ResponseCallback { session, response, e ->
                onHeartbeatResponse(
                    session,
                    response,
                    e
                )
            }
        // Read once, so a token update on another thread cannot mix old and new values.
        val token = authToken
        val userId = token?.userId
        val accessToken = token?.accessToken
        val appKey = this.appKey
        // Checked on every run because the token or app key can change between runs; a missing
        // value skips this beat but leaves the schedule running.
        if (userId == null || accessToken == null || appKey == null) {
            Logger.d(TAG, "Login is required.")
            return
        }
        val request = HeartbeatRequest(userId, accessToken, appKey, appVersion)
        heartbeatApi!!.request(request, callback)
        // Recorded when the request is sent, not when a response arrives, so the next schedule
        // delay counts from the send.
        lastHeartbeatTime = System.currentTimeMillis()
    }

    private fun resetLastHeartbeat() {
        lastHeartbeatTime = 0
    }

    private fun onHeartbeatResponse(
        session: WebSocketSession?,
        response: ApiResponse?,
        e: GamebaseException?
    ) {
        handleHeartbeatResponse(response, e)
    }

    /**
     * Socket errors are only logged. Otherwise the result code picks the outcome: -4010003 is
     * handed to ErrorHandler and nothing else happens. -4010205 and -4010204 become observer data.
     * Any other code, success included, dispatches nothing.
     */
    private fun handleHeartbeatResponse(response: ApiResponse?, e: GamebaseException?) {
        if (e != null) {
            Logger.v(TAG, "Request heartbeat socket error: " + Log.getStackTraceString(e))
            return
        }
        Preconditions.checkNotNull(response, "response")
        val isSuccess = response!!.isSuccess
        if (isSuccess) {
            Logger.v(
                TAG, "Request heartbeat successful."
            )
        } else {
            Logger.v(
                TAG, "Request heartbeat failed (" + response.code() + ")"
            )
        }
        val resultCode = response.resultCode
        // Client error code derived from the server result code; the else branch overwrites it
        // with -1, which marks that no event is sent.
        var code = GamebaseError.newClientErrorCode(resultCode, "")
        var message: String? = null
        when (resultCode) {
            -4010003 -> {
                ErrorHandler.handle(response)
                return
            }

            GamebaseError.SERVER_BANNED_MEMBER -> {
                // English fallback that stays in place if the localized lookup throws.
                message = "YOU ARE BANNED USER."
                try {
                    message = GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue(
                        "ban_user_message"
                    )
                } catch (ignored: Exception) {
                }
            }

            // Reported to observers without a message.
            GamebaseError.SERVER_INVALID_MEMBER -> {
            }

            else -> code = -1
        }
        // Each event goes first to the observer registry, then to every registered
        // ObserverDataListener.
        if (code != -1) {
            val builder = ObserverData.Builder("heartbeat")
                .code(code)
            if (!StringUtil.isEmpty(message)) {
                builder.message(message)
            }
            val data = builder.build()
            observerManager!!.subscribe(data)
            notifyListeners(data)
        }
    }

    /**
     * Stores the new token, app key and version, then decides the schedule. If the access token,
     * user id or app key is missing, it stops. If a schedule is running and the access token
     * differs from the previous one (compared ignoring case), the schedule is cancelled and the
     * last time is reset, so the new token is sent immediately. start then starts a schedule if
     * none is running.
     */
    override fun onAuthTokenUpdate(token: AuthToken?, providerName: String?, thirdIdPCode: String?) {
        val previousAccessToken = if (authToken != null) authToken!!.accessToken else null
        authToken = token
        this.appKey = LaunchingManager.instance.getAppKey(null)
        appVersion = GamebaseSystemInfo.getInstance().appVersion
        if (token?.accessToken == null
            || authToken!!.userId == null
            || this.appKey == null
        ) {
            stop()
        } else {
            if (isScheduled()) {
                if (!token.accessToken.equals(previousAccessToken, ignoreCase = true)) {
                    stop()
                    resetLastHeartbeat()
                }
            }
            start()
        }
    }

    fun addListener(listener: HeartbeatListener?) {
        listeners.add(listener)
    }

    fun removeListener(listener: HeartbeatListener?) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Listeners that are not ObserverDataListener instances are skipped.
     */
    private fun notifyListeners(data: ObserverData) {
        for (listener in listeners) {
            if (listener is ObserverDataListener) {
                listener.onObserverData(data)
            }
        }
    }

    /**
     * Launching info plays no part in heartbeat scheduling.
     */
    override fun onLaunchingInfoUpdate(info: LaunchingInfo) {}

    private object InstanceHolder {
        val instance: HeartbeatManager = HeartbeatManager()
    }

    /**
     * Profile holding only the guest user id, stored under the key userID and also returned by
     * getUserId.
     */
    internal class GuestAuthProfile(private val userId: String?) :
        AuthProviderProfile() {
        init {
            put("userID", userId)
        }

        override fun getUserId(): String? {
            return userId
        }
    }

    /**
     * Guest login provider: it is always available and has no error or access token of its own.
     * Its credential carries only the provider name and the guest id read in initialize.
     */
    internal class GuestAuthProvider : AuthProvider {
        private var guestId: String? = null
        private var guestProfile: GuestAuthProfile? = null
        private var guestCredential: AuthProviderCredential? = null
        override fun isAvailable(): Boolean {
            return true
        }

        override fun getProviderName(): String {
            return "guest"
        }

        override fun getError(): GamebaseException? {
            return null
        }

        override fun getAccessToken(): String? {
            return null
        }

        override fun login(
            activity: Activity,
            authProviderConfiguration: AuthProviderConfiguration,
            callback: AuthProvider.LoginCallback?
        ) {
            // The credential is rebuilt at each login from the id read in initialize, so its id is
            // null if initialize has not run.
            guestCredential =
                AuthProviderCredential("guest", guestId, null)
            if (callback != null) {
                callback.onResult(guestCredential!!, null)
            }
        }

        override fun logout(
            activity: Activity?,
            callback: AuthProvider.LogoutCallback?
        ) {
            // Logout and unlink drop only the credential; the guest id and profile stay for the
            // next login.
            guestCredential = null
            if (callback != null) {
                callback.onLogout()
            }
        }

        override fun unlink(
            activity: Activity,
            callback: AuthProvider.UnlinkCallback?
        ) {
            guestCredential = null
            if (callback != null) {
                callback.onUnlink()
            }
        }

        override fun initialize(
            applicationContext: Context,
            configuration: AuthProviderConfiguration
        ) {
            // The profile is built from this id before checkNotEmpty runs on it.
            guestId = configuration.guestId
            guestProfile =
                GuestAuthProfile(
                    guestId
                )
            Preconditions.checkNotEmpty(guestId, "mGuestIdPAccessToken")
        }

        override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
        }

        override fun getProfile(): AuthProviderProfile? {
            return guestProfile
        }

        override fun getAdapterVersion(): String {
            return Gamebase.getSDKVersion()
        }

        /**
         * Null until initialize has built the profile.
         */
        override fun getUserId(): String? {
            return if (guestProfile != null) guestProfile!!.getUserId() else null
        }
    }

    companion object {
        private val TAG = "GamebaseHeartbeat"
        /**
         * Milliseconds between heartbeats; HEARTBEAT_DELAY_OFFSET adds 200 ms to the first delay
         * only.
         */
        private val DEFAULT_INTERVAL = 120000L
        private val HEARTBEAT_DELAY_OFFSET = 200L
        @JvmStatic
        val instance: HeartbeatManager
            get() = InstanceHolder.instance

    }
}
