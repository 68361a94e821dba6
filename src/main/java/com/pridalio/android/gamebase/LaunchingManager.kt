/*
 * Runs the SDK launching flow: a LaunchingClient fetches launching info, and the results drive
 * failure listeners, update and status popups, the notice screen and the caller's callback.
 * initialize must run first, because most methods dereference launchingClient with !!.
 * startLaunching refreshes the client and routes the answer through handleLaunchingResult, which
 * runs notice, status popup and callback in that order. After a successful launch the manager
 * follows lifecycle and auth token events, stopping the client in the background and refreshing it
 * on foreground or login.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.AppLifecycle
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.util.StringUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.ui.SimpleToast
import com.pridalio.android.gamebase.error.data.UpdateInfo
import com.pridalio.android.gamebase.launchingclient.LaunchingClient
import com.pridalio.android.gamebase.launchingclient.LaunchingClientListener
import com.pridalio.android.gamebase.launchinglistener.LaunchingFailureListener
import com.pridalio.android.gamebase.launchinglistener.LaunchingInfoUpdateListener
import com.pridalio.android.gamebase.launchinglistener.LaunchingListener
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.launching.data.LaunchingStatus
import com.pridalio.android.gamebase.launching.listeners.LaunchingStatusUpdateListener
import com.pridalio.android.gamebase.launching.ui.LaunchingStatusPopup
import com.pridalio.android.gamebase.notice.NoticeManager
import com.pridalio.android.gamebase.observer.ObserverData
import java.util.concurrent.CopyOnWriteArraySet

/**
 * This class manages launching status.
 */
internal class LaunchingManager private constructor(): LaunchingClientListener,
    LaunchingStatusUpdateListener, LaunchingInfoUpdateListener, LifecycleTracker.AuthTokenListener, AppLifecycle.Listener {
    /**
     * Copy-on-write, so the notify loops iterate a stable snapshot while listeners are added or
     * cleared.
     */
    private val launchingListeners: MutableSet<LaunchingListener> = CopyOnWriteArraySet()
    private val launchingPopup = LaunchingStatusPopup()
    private val noticeManager = NoticeManager()
    private var launchingClient: LaunchingClient? = null
    /**
     * Loaded from preferences when the singleton is built and kept in step with storage by
     * saveNoticeTime; the client reads it through getLastCheckedNoticeTime.
     */
    private var lastNoticeTime : Long = loadLastNoticeTime()

    /**
     * Supplies the current user to the launching client through the listener interface, read from
     * the auth module on each call.
     */
    override fun getUserId(): String? {
        return GamebaseAuthService.getInstance().userId
    }

    override fun getAccessToken(): String? {
        return GamebaseAuthService.getInstance().accessToken
    }

    private var popupEnabled = false

    private val isPopupEnabled: Boolean
        get() = popupEnabled

    fun clearListeners() {
        launchingListeners.clear()
    }

    /**
     * Stops any previous client before replacing it, so the old one does not keep running. The new
     * client receives this manager as two constructor arguments and as a listener, which is how
     * onUpdate gets status changes.
     */
    fun initialize(popupEnable: Boolean) {
        Logger.d(TAG, "initialize()")
        launchingClient?.stop()

        launchingClient = LaunchingClient(
            GamebaseCore.getInstance().launchingConfig,
            120000L,
            30000L,
            this,
            this
        )
        launchingClient!!.addListener(this)

        popupEnabled = popupEnable
    }

    /**
     * Null, with an error log, when initialize has not run; the message says whether the core SDK
     * itself is initialized.
     */
    val launchingInfo: LaunchingInfo?
        get() {
            if (launchingClient == null) {
                val message = if (!GamebaseCore.getInstance()
                        .isInitialized
                ) "The Gamebase SDK must be initialized before calling getLaunchingInfo" else "The GamebaseLaunching must be initialized before calling getLaunchingInfo"
                Logger.e(TAG, message)
                return null
            }
            return launchingClient!!.launchingInfo
        }

    val launchingStatus: LaunchingStatus?
        get() = launchingInfo?.status

    /**
     * 0 when there is no launching info.
     */
    val launchingStatusCode: Int
        get() = launchingStatus?.code ?: 0

    fun isSandbox(): Boolean {
        // Throws rather than returning false when there is no launching info; the type code
        // comparison ignores case.
        val info = launchingInfo ?: throw IllegalStateException("Gamebase is not initialized yet. " + "Please initialize the gamebase first and call this method.")
        return "SANDBOX".equals(info.appTypeCode, ignoreCase = true)
    }

    fun getAppKey(languageCode: String?): String? {
        val info = launchingInfo
        return info?.getAppKey(languageCode)
    }

    /**
     * On error: failure listeners are notified first, then the update popup is shown if one
     * applies, then the callback runs with the error. On success the manager starts following
     * lifecycle and token events (a repeat registration is ignored), shows a toast in sandbox, and
     * runs notice, status popup and callback one after another.
     */
    private fun handleLaunchingResult(
        activity: Activity,
        callback: GamebaseDataCallback<LaunchingInfo>?,
        info: LaunchingInfo?,
        e: GamebaseException?
    ) {
        if (e != null) {
            notifyLaunchingFailed(e)
            showUpdatePopup(activity, e) { notifyErrorCallback(callback, info, e) }
            return
        }

        LifecycleTracker.instance.addListener(this)

        if (isSandbox()) {
            SimpleToast.showToast(activity, "Sandbox environment...", 0)
        }

        showNoticeIfNeeded(activity, info!!) {
            showPopupThenCallback(
                activity,
                info,
                callback
            )
        }
    }

    private fun showUpdatePopup(
        activity: Activity,
        e: GamebaseException?,
        cb: LaunchingStatusPopup.Callback
    ) {
        // The popup is shown only when update info can be derived from the error and popups are
        // enabled; otherwise cb runs at once.
        val message = UpdateInfo.from(e)

        if (message != null && isPopupEnabled) {
            launchingPopup.showRequiredUpdatePopup(
                activity,
                message,
                LaunchingStatusPopup.RequiredUpdatePopupType.UNREGISTERED_CLIENT_VERSION,
                cb
            )
            return
        }
        cb.onClose()
    }

    private fun showStatusPopup(activity: Activity, info: LaunchingInfo) {
        showLaunchingStatusPopup(
            activity,
            info
        ) { doNothing() }
    }

    private fun showPopupThenCallback(
        activity: Activity,
        info: LaunchingInfo,
        callback: GamebaseDataCallback<LaunchingInfo>?
    ) {
        // The caller's callback runs only after the status popup closes, or immediately when
        // popups are disabled.
        showLaunchingStatusPopup(activity, info) { notifyCallback(callback, info) }
    }

    private fun showLaunchingStatusPopup(
        activity: Activity,
        info: LaunchingInfo,
        cb: LaunchingStatusPopup.Callback
    ) {
        Logger.d(TAG, "showLaunchingStatusPopup()")
        if (!isPopupEnabled) {
            cb.onClose()
            return
        }

        // Closing goes through onPopupClosed, which may queue another popup.
        launchingPopup.showLaunchingStatusPopup(
            activity,
            info
        ) { onPopupClosed(activity, cb) }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        launchingPopup.onActivityResult(requestCode, resultCode, data)
        noticeManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun showNoticeIfNeeded(
        activity: Activity,
        info: LaunchingInfo,
        cb: NoticeManager.Callback?
    ) {
        // Without notice info, the chain continues at once.
        if (!info.hasNoticeInfo()) {
            cb?.onClose()
            return
        }
        val lastCheckedTime = System.currentTimeMillis()

        // The time is stored when the notice is about to be shown, not when it closes.
        saveNoticeTime(lastCheckedTime)

        noticeManager.showNotice(
            activity,
            info.noticeInfo,
            cb
        )
    }

    /**
     * If the current status code is not ignored, the status popup is posted again on the main
     * looper. Its close handler comes back here, so the popup reappears until the status becomes
     * an ignored one. cb runs right away, before the reposted popup, so the waiting callback is
     * not held back.
     */
    private fun onPopupClosed(activity: Activity, cb: LaunchingStatusPopup.Callback) {
        Logger.v(TAG, "Launching status popup closed.")

        // Reads the client's latest info rather than the info just shown, so a status that changed
        // meanwhile decides whether to show again.
        val info = launchingClient!!.launchingInfo
        val statusCode = info.status.code
        if (!GamebaseCore.isStatusIgnored(statusCode)) {
            val looper = Looper.getMainLooper()
            Handler(
                looper
            ).post { showStatusPopup(activity, info) }
        }
        cb.onClose()
    }

    private fun doNothing() {}

    private fun notifyCallback(
        callback: GamebaseDataCallback<LaunchingInfo>?,
        launchingInfo: LaunchingInfo
    ) {
        callback?.onCallback(launchingInfo, null)
    }

    private fun notifyErrorCallback(
        callback: GamebaseDataCallback<LaunchingInfo>?,
        launchingInfo: LaunchingInfo?,
        e: GamebaseException
    ) {
        callback?.onCallback(launchingInfo, e)
    }

    override fun onUpdate(status: LaunchingStatus) {
        onLaunchingStatusChanged(status)
    }

    /**
     * Requires initialize. Every refresh result, success or error, goes through
     * handleLaunchingResult together with the caller's callback.
     */
    fun startLaunching(activity: Activity, callback: GamebaseDataCallback<LaunchingInfo>?) {
        Logger.d(TAG, "startLaunching()")
        val refreshCallback = GamebaseDataCallback<LaunchingInfo> { info, e ->
            handleLaunchingResult(
                activity,
                callback,
                info,
                e
            )
        }

        launchingClient!!.refresh(refreshCallback)
    }

    override fun onLaunchingInfoUpdate(info: LaunchingInfo) {
        notifyLaunchingInfoUpdate(info)
    }



    /**
     * Ignores tokens with an empty user id; otherwise the client is stopped and refreshed without
     * a callback.
     */
    override fun onAuthTokenUpdate(token: AuthToken?, providerName: String?, thirdIdPCode: String?) {
        Logger.d(TAG, "onAuthTokenUpdate()")
        if (StringUtil.isEmpty(token?.userId)) {
            return
        }
        launchingClient!!.stop()
        launchingClient!!.refresh(null)
    }

    /**
     * Active only after a successful launch has registered this manager with the tracker.
     */
    override fun onEnterBackground() {
        Logger.d(TAG, "onEnterBackground()")
        launchingClient!!.stop()
    }

    override fun onEnterForeground() {
        Logger.d(TAG, "onEnterForeground()")
        launchingClient!!.refresh(null)
    }



    /**
     * While the client's data has not expired, the callback gets the cached status, which is null
     * if there is no info. Otherwise the client requests a fresh status.
     */
    fun requestLaunchingStatus(callback: GamebaseDataCallback<LaunchingStatus?>?) {
        Logger.d(TAG, "requestGetLaunchingStatusIfNeedUpdate()")
        if (!launchingClient!!.isExpired) {
            callback?.onCallback(launchingStatus, null)
            return
        }
        launchingClient!!.requestStatus(callback)
    }

    /**
     * Null is ignored, and a listener already present is not added twice.
     */
    fun addListener(listener: LaunchingListener?) {
        if (listener == null) {
            return
        }
        launchingListeners.add(listener)
    }

    override fun getLastCheckedNoticeTime(): Long {
        return lastNoticeTime
    }

    /**
     * Each listener call is wrapped, so an exception from one is logged and the rest are still
     * notified; only LaunchingFailureListener instances get the event.
     */
    private fun notifyLaunchingFailed(e: GamebaseException) {
        for (listener in launchingListeners) {
            try {
                if (listener is LaunchingFailureListener) {
                    listener.onGetLaunchingFailed(e)
                }
            } catch (ex: Exception) {
                Logger.w(
                    TAG,
                    "Exception occur when Gamebase is on looping for notifying launching fail event."
                )
                Logger.w(TAG, ex.message)
            }
        }
    }

    private fun notifyLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        for (listener in launchingListeners) {
            try {
                if (listener is LaunchingInfoUpdateListener) {
                    listener.onLaunchingInfoUpdate(launchingInfo)
                }
            } catch (e: Exception) {
                Logger.w(
                    TAG,
                    "Exception occur when Gamebase is on looping for notifying launchingInfo update event."
                )
                Logger.w(TAG, e.message)
            }
        }
    }

    /**
     * Forwards every status change to the observer registry under the launching type, with the
     * status code and message.
     */
    private fun onLaunchingStatusChanged(status: LaunchingStatus) {
        Logger.d(TAG, "onChangedLaunchingStatus()")
        val data = ObserverData.Builder("launching")
            .code(status.code)
            .message(status.message)
            .build()
        ObserverManagerImpl.instance.subscribe(data)
    }

    private fun saveNoticeTime(time: Long) {
        lastNoticeTime = time
        saveLastNoticeTime(time)
    }

    private object InstanceHolder {
        val instance: LaunchingManager = LaunchingManager()
    }

    companion object {
        private const val TAG = "GamebaseLaunching"
        private const val LAST_NOTICE_TIME = "launching_last_checked_notice_time"
        @JvmStatic
        val instance: LaunchingManager
            get() = InstanceHolder.instance

        /**
         * Returns 0 when nothing has been stored yet.
         */
        private fun loadLastNoticeTime(): Long {
            return PreferencesUtil.getLong(LAST_NOTICE_TIME, 0L)
        }

        private fun saveLastNoticeTime(time: Long) {
            PreferencesUtil.putLong(LAST_NOTICE_TIME, time)
        }
    }
}
