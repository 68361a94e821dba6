/*
 * Wraps a push adapter chosen at runtime and gives the rest of the SDK query, registration,
 * notification-status and token calls on it. init must run first: it picks a push type, builds the
 * adapter through PushProvider and initializes it. Every later public call passes through
 * validateState, which also needs the SDK initialized and a non-blank user ID. Registration runs
 * from registerPush through the adapter's token call and an optional channel and
 * POST_NOTIFICATIONS permission step, and always ends in finishRegistration, which answers the
 * caller first and then the registered listeners.
 */
package com.pridalio.android.gamebase.toastpush

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.reportInternalException
import com.pridalio.android.gamebase.base.ErrorUtil
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.exception.PushProviderException
import com.pridalio.android.gamebase.base.util.Either
import com.pridalio.android.gamebase.base.util.MessageTypes
import com.pridalio.android.gamebase.base.permission.PermissionHelper
import com.pridalio.android.gamebase.base.util.ReflectionUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.GamebaseToastPushable
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.PushProvider
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.observer.RegisterPushListener
import com.pridalio.android.gamebase.observer.ToastPushListener
import com.pridalio.android.gamebase.manager.ManagerBase
import com.pridalio.android.gamebase.launching.data.LaunchingInfo

import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/** Toast Push adapter 를 관리합니다. */
internal class GamebaseToastPush constructor(
    private val activity: Activity,
    private val pushTypeByConfiguration: String,
    private val initSettings: GamebaseToastPushInitSettings
) : ManagerBase() {

    /**
     * Stays null until init gets an adapter from PushProvider; validateState rejects every public
     * call while it is null.
     */
    private var pushable: GamebaseToastPushable? = null

    /**
     * A copy-on-write set ignores duplicate listeners and lets add, remove or clear run while
     * notifyListeners is iterating, because iteration walks a snapshot.
     */
    private val listeners = CopyOnWriteArraySet<ToastPushListener>()

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
    }

    /**
     * Toast Push adapter를 초기화 합니다.
     *
     * @return 초기화 결과 오류, adapter 를 생성하지 못한 경우 `null` 을 반환
     */
    fun init(): GamebaseException? {
        Logger.d(TAG, "GamebaseToastPush.init($initSettings)")

        // 등록된 Push Type 을 확인 해서,
        // Type 이 없는 경우 * null * 을 반환
        val type: String? = if (isSupportedPushType(pushTypeByConfiguration)) {
            // The configured type wins only if its implementation class can be loaded, as checked
            // by getAvailablePushTypes.
            pushTypeByConfiguration
        } else if (getAvailablePushTypes().isNotEmpty()) {
            // Falls back to the first loadable type in the order that reflection returns the
            // constants; this rescans the classes again.
            getAvailablePushTypes()[0]
        } else {
            // A null type makes the type!! below throw a NullPointerException, which the
            // RuntimeException branch catches, so init returns null and pushable stays null.
            null
        }

        // 초기화시 특별한 문제가 발생 할 수 있습니다.
        try {
            // pushable is assigned before initialize runs, and cleared below if initialize
            // throws.
            pushable = PushProvider.newToastPushable(type!!)
            pushable?.let {
                // Returns the adapter's own result, which may be null; the caller cannot tell that
                // apart from the null returned when no adapter was built.
                return it.initialize(activity, initSettings)
            }
        } catch (e: RuntimeException) {
            // Every failure while building or initializing the adapter is only logged at verbose
            // level, and init then returns null.
            Logger.v(TAG, "This is not error : " + e.message)
        } catch (e: PushProviderException) {
            Logger.v(TAG, "This is not error : " + e.message)
        } catch (e: Exception) {
            Logger.v(TAG, "This is not error : " + e.message)
        }

        // An adapter whose initialize threw is not kept, so later calls report no adapter.
        pushable = null
        return null
    }

    /**
     * 현재 Toastpush 가 등록되어 있는지 상태를 가져옵니다.
     *
     * @param activity Activity
     * @param callback PushConfiguration 을 반환합니다.
     */
    fun queryPush(
        activity: Activity,
        callback: GamebaseDataCallback<PushConfiguration>
    ) {
        Logger.d(TAG, "queryPush()")

        // 상태가 불안할 경우, 함수 수행중 처리를하지 않는다.
        val exception = validateState()
        // The caller gets the state error straight away with a null configuration, and the adapter
        // is never asked.
        if (ErrorUtil.isError(exception)) {
            callback.onCallback(null, exception)
            return
        }

        // validateState has already ruled out a null pushable, so the adapter always answers the
        // callback here.
        pushable?.queryPush(activity) { configuration, queryException ->
            callback.onCallback(configuration, queryException)
        }
    }

    /**
     * Toast Push 등록을합니다..
     *
     * @param activity
     * Activity
     * @param pushConfiguration
     * 현재 Push 등록해야할 status 값을 이 함수로 전달합니다.
     * @param callback
     * callback 함수로 Push 등록에 실패시, 또는 사용자 권한이 없을 경우
     * 적절한 값이 제공됩니다.
     */
    fun registerPush(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: GamebaseCallback?
    ) {
        Logger.d(TAG, "registerPush($pushConfiguration)")

        // 상태가 불안할 경우, 등록 처리를 하지 않는다.
        val stateException = validateState()
        // Unlike the query calls, a state error still goes through finishRegistration, so
        // listeners hear about the failed attempt as well as the caller.
        if (ErrorUtil.isError(stateException)) {
            finishRegistration(
                callback,
                activity,
                this,
                pushConfiguration,
                notificationOptions,
                stateException
            )
            return
        }

        pushable?.registerToken(
            activity,
            pushConfiguration,
            notificationOptions
        ) { exception ->
            if (pushConfiguration.pushEnabled && ErrorUtil.isSuccess(exception)) {
                // The channel is created before the status check, because on API 26+
                // queryNotificationStatus also looks at channel importance.
                pushable?.createNotificationChannel(activity.applicationContext)

                // Reached only when push is enabled and the token was registered; a disabled or
                // failed registration skips to the final finishRegistration with the adapter's
                // exception.
                if (checkNotificationEnabled(activity.applicationContext).not()) {
                    // The runtime POST_NOTIFICATIONS request exists only from API 33 (TIRAMISU);
                    // on older devices, or when the configuration does not ask for it, a disabled
                    // state goes straight to an error.
                    if (pushConfiguration.requestNotificationPermission &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ) {
                        PermissionHelper.requestPermissions(
                            activity, listOf(Manifest.permission.POST_NOTIFICATIONS),
                            object : PermissionHelper.PermissionCallback {
                                override fun onPermissionGranted() {
                                    // The status is checked again after the grant, because
                                    // channels or the app-level switch can still leave
                                    // notifications off.
                                    if (checkNotificationEnabled(activity.applicationContext)) {
                                        finishRegistration(
                                            callback, activity,
                                            this@GamebaseToastPush,
                                            pushConfiguration,
                                            notificationOptions, null
                                        )
                                    } else {
                                        finishRegistration(
                                            callback, activity,
                                            this@GamebaseToastPush,
                                            pushConfiguration,
                                            notificationOptions,
                                            GamebaseError.newErrorWithAppendMessage(
                                                DOMAIN,
                                                5,
                                                "Request 'android.permission.POST_NOTIFICATIONS' DENIED!"
                                            )
                                        )
                                    }
                                }

                                // The helper's exception is passed on unchanged and may be null.
                                override fun onPermissionDenied(permissionException: GamebaseException?) {
                                    // 앱이 권한설정에 실패 했습니다.
                                    finishRegistration(
                                        callback,
                                        activity,
                                        this@GamebaseToastPush,
                                        pushConfiguration,
                                        notificationOptions,
                                        permissionException
                                    )
                                }
                            })
                    } else {
                        // The token is already registered, but the caller still gets an error,
                        // because notifications cannot be shown.
                        finishRegistration(
                            callback, activity, this@GamebaseToastPush,
                            pushConfiguration,
                            notificationOptions,
                            GamebaseError.newErrorWithAppendMessage(
                                DOMAIN,
                                5,
                                "areNotificationsEnabled : false"
                            )
                        )
                    }
                    // Leaves only the lambda, so the final finishRegistration below does not run a
                    // second time.
                    return@registerToken
                }
            }

            // Here exception is null whenever push was enabled, registration succeeded and
            // notifications were already on.
            finishRegistration(
                callback,
                activity,
                this@GamebaseToastPush,
                pushConfiguration,
                notificationOptions,
                exception
            )
        }

    }

    /**
     * 현재 설정된 Notification 옵션을 가져옵니다.
     *
     * @param context Context
     */
    fun getNotificationOptions(context: Context): GamebaseNotificationOptions? {
        Logger.d(TAG, "getNotificationOptions()")

        // 상태가 불안할 경우, 함수 수행중 처리를하지 않는다.
        if (ErrorUtil.isError(validateState())) {
            // A state error gives null, the same result as an adapter that has no options.
            return null
        }

        return pushable?.getNotificationOptions(context)
    }

    /**
     * Notification 이 활성화 되어 있는지 확인합니다.
     *
     * @param inContext Context
     * @param callback Notification 활성화 여부를 전달하며, 확인에 실패하면 false 와 오류를 전달합니다.
     */
    fun queryNotificationEnabled(inContext: Context, callback: GamebaseDataCallback<Boolean>) {
        // Unlike the other public calls, this one skips validateState and works even before init.
        when (val result = queryNotificationStatus(inContext)) {
            is Either.Success -> {
                callback.onCallback(result.value(), null)
            }
            is Either.Failure -> {
                callback.onCallback(false, result.error())
            }
        }
    }

    /**
     * 현재 Push로 전달받은 Token 정보를 가져옵니다.
     *
     * @param activity Activity
     * @param callback TokenInfo 를 반환합니다.
     */
    fun queryTokenInfo(
        activity: Activity,
        callback: GamebaseDataCallback<GamebasePushTokenInfo>
    ) {
        Logger.d(TAG, "queryTokenInfo()")

        // 상태가 불안할 경우, 함수 수행중 처리를하지 않는다.
        val exception = validateState()
        if (ErrorUtil.isError(exception)) {
            callback.onCallback(null, exception)
            return
        }

        // As in queryPush, a state error has already returned before this point, so the adapter's
        // answer is passed through unchanged.
        pushable?.queryTokenInfo(activity) { tokenInfo, queryException ->
            callback.onCallback(tokenInfo, queryException)
        }
    }

    /**
     * Push Listener 를 추가합니다.
     * @param listener ToastPushListener 구현
     */
    fun addListener(listener: ToastPushListener) {
        listeners.add(listener)
    }

    /**
     * Push Listener 를 제거합니다.
     * @param listener ToastPushListener 구현
     */
    fun removeListener(listener: ToastPushListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    private fun checkNotificationEnabled(context: Context): Boolean {
        // A failed query counts as disabled, so registerPush treats an exception the same as
        // notifications being turned off.
        return when (val result = queryNotificationStatus(context)) {
            is Either.Success -> result.value()
            is Either.Failure -> false
        }
    }

    private fun isSupportedPushType(pushType: String): Boolean {
        return getAvailablePushTypes().contains(pushType)
    }

    /**
     * Checks run in a fixed order, SDK initialized, adapter present, then user ID, so only the
     * first failing condition is reported.
     */
    private fun validateState(): GamebaseException? {
        if (!Gamebase.isInitialized()) {
            return GamebaseError.newError(
                DOMAIN,
                1
            )
        }

        if (null == pushable) {
            return GamebaseError.newErrorWithAppendMessage(
                DOMAIN,
                10,
                "Push adapter is not exist"
            )
        }

        // The user ID is read fresh on every call, so a logout after init makes later calls fail
        // here.
        return if (!hasUserId()) {
            GamebaseError.newError(DOMAIN, 2)
        } else null

    }

    // Push 구현 클래스가 존재하는 Push Type 목록을 반환합니다.
    private fun getAvailablePushTypes(): List<String> {
        // The true argument is passed on to ReflectionUtil as given; the result holds the string
        // constants declared in PushProvider.Type.
        val types = ReflectionUtil.getStringsInClass(
            PushProvider.Type::class.java.name, true
        )

        val availableTypes = arrayListOf<String>()
        types.forEach {
            try {
                // The lowercased value is used only to build the class name; the list keeps the
                // constant as declared, which isSupportedPushType compares against exactly.
                val pushType = it.lowercase(Locale.ROOT)
                // For a constant "Abc" this loads com.pridalio.android.gamebase.push.abc.Push
                // followed by MessageTypes.formatType("abc"); loading works only if that module is
                // packaged in the app.
                Class.forName("com.pridalio.android.gamebase.push.$pushType.Push${MessageTypes.formatType(pushType)}")
                availableTypes.add(it)
            } catch (none: ClassNotFoundException) {
                // 등록된 타입만 문제 없고, 나머지는 Exception 을 내려도 silent 하게 무시 합니다.
            }
        }

        return availableTypes
    }

    private fun hasUserId(): Boolean {
        val userId = Gamebase.getUserID()
        // Null, empty or all-whitespace IDs such as "  " all count as missing.
        return null != userId && userId.isNotBlank()
    }

    /**
     * The push parameter is always the instance itself, given from the anonymous permission
     * callback as this@GamebaseToastPush.
     */
    private fun finishRegistration(
        callback: GamebaseCallback?,
        activity: Activity, push: GamebaseToastPush, pushConfiguration: PushConfiguration,
        options: GamebaseNotificationOptions?, e: GamebaseException?
    ) {
        // The caller's callback always runs before any listener is notified.
        callback?.onCallback(e)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Only logs the rationale flag for diagnostics; its outcome never changes the
                // registration result.
                Logger.d(
                    TAG, "shouldShowRequestPermissionRationale : "
                            + activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                )
            } catch (ex: Exception) {
                // Failures from the rationale query are reported internally and swallowed, so
                // listeners are still notified below.
                reportInternalException(
                    "$TAG.registerPush.finish",
                    "Exception from Activity.shouldShowRequestPermissionRationale(${Manifest.permission.POST_NOTIFICATIONS})",
                    GamebaseException(DOMAIN, -1, ex)
                )
            }
        }

        push.notifyListeners(push.initSettings, pushConfiguration, options, e)
    }

    private fun notifyListeners(
        settings: GamebaseToastPushInitSettings,
        configuration: PushConfiguration,
        options: GamebaseNotificationOptions?,
        e: GamebaseException?
    ) {
        // Only listeners that also implement RegisterPushListener receive registration results;
        // other ToastPushListener types are skipped.
        listeners.filterIsInstance<RegisterPushListener>().forEach {
            it.onRegisterPush(settings, configuration, options, e)
        }
    }

    private fun queryNotificationStatus(context: Context): Either<GamebaseException, Boolean> {
        var context = context

        // NotificationManager 는 ApplicationContext 로 조회합니다.
        if (context is Activity) {
            // An Activity context is swapped for its application context before the system service
            // lookup.
            context = context.getApplicationContext()
        }

        return try {
            // Android 8.0 (O) is the first level with notification channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API Level 26(Android 8.0)부터는 Notification Channel 중 Importance가 IMPORTANCE_NONE인 채널이 있으면 비활성으로 판단
                val mgr =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (mgr.areNotificationsEnabled()) {
                    // With three channels where one is IMPORTANCE_NONE, the result is false even
                    // though the app-level switch is on.
                    for (channels in mgr.notificationChannels) {
                        if (channels.importance == NotificationManager.IMPORTANCE_NONE) {
                            return Either.success(false)
                        }
                    }
                } else {
                    return Either.success(false)
                }
                // Reached only when the app-level switch is on and no channel is set to
                // IMPORTANCE_NONE; an app with no channels counts as enabled.
                Either.success(true)
            } else {
                // Below API 26 there are no channels, so the compat app-level flag decides alone.
                val managerCompat = NotificationManagerCompat.from(context)
                Either.success(managerCompat.areNotificationsEnabled())
            }
        } catch (e: Exception) {
            // Any exception from the service lookup, cast or query becomes a Failure under this
            // class's DOMAIN, with the cause attached.
            Either.failure(
                GamebaseError.newError(
                    DOMAIN,
                    5999,
                    e
                )
            )
        }
    }

    companion object {
        private const val TAG = "GamebaseToastPush"
        /**
         * All errors built in this class use this domain string.
         */
        private const val DOMAIN = "com.pridalio.android.gamebase.toastpush.GamebaseToastPush"
    }
}
