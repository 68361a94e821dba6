/*
 * Serves as the SDK's public entry point: the host app calls initModule once, which stores trimmed
 * credentials, sets up login, country code, lifecycle tracking and analytics, and marks the SDK
 * initialized. The screen methods wrap their work in NaverLoginApi.loginIfNeeded, record the calling
 * activity in AppState, and then either dispatch a launcher or first call an API through
 * ApiServiceFactory and give the launcher to the response callback. State is shared through
 * AppState, NngSdkConfig and ScreenShotDetector. API calls read the platformId of the NNG client,
 * which only initModule registers, so it must run before them.
 */
package com.navercorp.nng.android.sdk

import lounge.sdk.internal.core.common.env.ApiEnvironment
import lounge.sdk.internal.core.common.env.debug.log.SdkLogger
import lounge.sdk.internal.core.common.tracking.TrackerHolder
import app.AppState
import lounge.sdk.internal.core.feature.BoardScreenLauncher
import lounge.sdk.internal.core.feature.FeedLoader
import lounge.sdk.internal.core.feature.FeedOpener
import lounge.sdk.internal.core.feature.GameIdErrorCallback
import lounge.sdk.internal.core.feature.GameIdSuccessCallback
import lounge.sdk.internal.core.feature.HomeScreenLauncher
import lounge.sdk.internal.core.feature.SorryPageCallback
import lounge.sdk.internal.core.feature.SorryPageErrorCallback
import lounge.sdk.internal.core.feature.SorryScreenLauncher
import lounge.sdk.internal.core.feature.TempFeedIdCallback
import lounge.sdk.internal.core.feature.TempFeedIdErrorCallback
import lounge.sdk.internal.core.feature.analytics.AnalyticsTracker
import lounge.sdk.internal.core.feature.analytics.EventLogger
import lounge.sdk.internal.core.feature.analytics.TrackingEvent
import lounge.sdk.internal.core.feature.config.AuthResultCallback
import lounge.sdk.internal.core.feature.config.AuthStateListener
import app.config.NngSdkConfig
import app.config.credentials.CredentialsProvider
import app.config.platform.SdkPlatform
import app.api.service.nng.BannerApi
import app.api.service.nng.CommunityApi
import app.api.service.nng.LoungeApi
import app.api.repository.CommunityRepository
import app.ui.overlay.LifecycleTracker
import lounge.sdk.internal.core.feature.util.CountryCodeHelper
import app.util.CurrentScreen
import lounge.sdk.internal.core.feature.util.screenshot.ScreenShotDetector
import network.ApiServiceFactory
import com.navercorp.navergamesdk.nidadapter.NaverLoginApi
import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Pair

import androidx.annotation.Keep

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

/**
 * Keep stops code shrinking from removing or renaming this object, so host apps can call it by
 * name; as an object it holds one lifeCycleTracker for the whole process.
 */
@Keep
object NNGLink {
    private val logger = SdkLogger.create("NNGLink")
    /**
     * Created once by initLifecycleTracker and then reused, so repeated calls never build a second
     * tracker.
     */
    private var lifeCycleTracker: LifecycleTracker? = null

    /**
     * 로그아웃 처리
     */
    @JvmStatic
    fun logout(context: Activity) {
        // The activity is stored before logout, so later SDK code that reads
        // AppState.currentActivity sees this one.
        AppState.currentActivity = context
        NaverLoginApi.logout(context)
    }

    /**
     * SDK 클라이언트 정보를 설정하고 SDK 를 초기화
     */
    @JvmStatic
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun initModule(context: Activity, platformId: String, clientId: String, clientSecret: String) {
        // The main-looper handler is put in AppState so that SDK work posted later runs on the UI
        // thread.
        AppState.handler = Handler(Looper.getMainLooper())
        AppState.moduleInitialized = true
        val applicationContext = context.applicationContext
        // Credentials are trimmed before any use, so stray spaces in host config never reach
        // NaverLoginApi or the stored client.
        val trimmedClientId = clientId.trim()
        val trimmedClientSecret = clientSecret.trim()
        val trimmedPlatformId = platformId.trim()
        NngSdkConfig.context = applicationContext
        // NNG 플랫폼 클라이언트 정보 등록
        val credentials = NngSdkConfig.credentials
        val client = CredentialsProvider.Client(trimmedPlatformId, trimmedClientId, trimmedClientSecret)
        // Stored under SdkPlatform.NNG, which is the key every getCredentials call in this object reads
        // its platformId from.
        credentials.clients.put(SdkPlatform.NNG, client)
        // This flag is what checkInitialized returns; it is set only here.
        credentials.initialized = true
        NaverLoginApi.initialize(applicationContext,
                trimmedClientId,
                trimmedClientSecret,
                AuthResultCallback(),
                AuthStateListener(applicationContext))
        NNGConfigWrapper.configuration("real")
        SdkLogger.verbose.set(false)

        CurrentScreen.instance = CurrentScreen(context.applicationContext)
        CountryCodeHelper.load(context.applicationContext)
        initLifecycleTracker(context)
        TrackerHolder.tracker = AnalyticsTracker(context.applicationContext)
        // 초기화 이벤트 전송
        EventLogger.log(TrackingEvent.INIT_TRACKING, Pair("lounge_id", credentials.getCredentials(SdkPlatform.NNG).platformId))
        AppState.dispatch {}
        logger.log("initialized success : ApiMode(${ApiEnvironment.apiMode}))")
    }

    /**
     * SDK 버전을 반환
     */
    @JvmStatic
    fun getSdkVersionName(): String {
        return "1.3.3"
    }

    /**
     * 스크린샷 탐지기 사용 여부를 설정한다
     */
    @JvmStatic
    fun enableScreenShotDetector(enable: Boolean) {
        ScreenShotDetector.enabled = enable
    }

    /**
     * SDK 에서 사용중인 모듈을 모두 언로드 한다.
     */
    @JvmStatic
    fun finishSdk() {
        AppState.unload(false)
        logger.log("call unloadSdk")
    }

    /**
     * SDK 에서 국가 코드 조회한다.
     * 값이 없으면 빈 문자열을 반환한다.
     */
    @JvmStatic
    fun getCountryCode(context: Activity): String {
        // Before initialization the helper has not been loaded yet, so it is loaded here from the
        // given activity; after initModule the load already happened.
        if (!checkInitialized()) {
            CountryCodeHelper.load(context)
        }
        // A null country code becomes an empty string, so callers always get a non-null String.
        return CountryCodeHelper.getCountryCode(context) ?: ""
    }

    /**
     * SDK 에서의 액션에 대한 콜백을 등록
     */
    @JvmStatic
    fun setSdkLoadListener(listener: NNGCallbackListener) {
        // Only one listener is held; a new call replaces the previous one.
        AppState.callbackListener = listener
    }

    /**
     * 해당 게시판 화면 표시.
     * @param context Activity
     * @param boardId board id
     */
    @JvmStatic
    fun startBoard(context: Activity, boardId: Int) {
        // The launch runs inside the loginIfNeeded block, while the log line below is outside it
        // and runs once loginIfNeeded returns, whether or not the block has run.
        NaverLoginApi.loginIfNeeded(context) {
            AppState.currentActivity = context
            AppState.dispatch(BoardScreenLauncher(context, boardId))
        }
        logger.log("call startBoard")
    }

    /**
     * 주어진 id 에 해당되는 피드 화면 표시.
     * @param context Activity.
     * @param feedId 피드 id.
     * @param isTempFeedId true 이면 임시 피드 id 로 실제 피드 id 를 조회한 후 표시.
     */
    @JvmStatic
    fun startFeed(context: Activity, feedId: Long, isTempFeedId: Boolean) {
        NaverLoginApi.loginIfNeeded(context) {
            AppState.currentActivity = context
            // The loader and the opener work on the same CommunityRepository instance.
            val repository = CommunityRepository()
            val feedLoader = FeedLoader(repository, context, feedId, false)
            val feedOpener = FeedOpener(repository, feedId, context, feedLoader)
            // With a temporary id, getFeedId is called first and TempFeedIdCallback receives
            // feedOpener to open the feed that comes back; if getFeedId returns null, the safe
            // call skips enqueue and nothing opens.
            if (isTempFeedId) {
                ApiServiceFactory.getInstance().create(CommunityApi)
                        .getFeedId(repository.config.getPlatformConfig(SdkPlatform.NNG).loungeId, feedId)
                        ?.enqueue(TempFeedIdCallback(feedOpener),
                                TempFeedIdErrorCallback())
            } else {
                // A real feed id needs no lookup, so the opener runs at once.
                feedOpener.invoke()
            }
        }
        logger.log("call startFeed")
    }

    /**
     * 홈 화면 표시.
     * @param context Activity.
     */
    @JvmStatic
    fun startHome(context: Activity) {
        NaverLoginApi.loginIfNeeded(context) {
            AppState.currentActivity = context
            AppState.dispatch(HomeScreenLauncher(false,
                    context))
        }
        logger.log("call starthome")
    }

    /**
     * Sorry 화면 표시.
     * @param context Activity.
     */
    @JvmStatic
    fun startSorry(context: Activity) {
        NaverLoginApi.loginIfNeeded(context) {
            AppState.currentActivity = context
            val sorryLauncher = SorryScreenLauncher(context)
            val credentials = NngSdkConfig.credentials
            // The sorry content is fetched with the NNG platformId; SorryPageCallback gets the
            // launcher so the screen is shown only after the response arrives.
            ApiServiceFactory.getInstance().create(BannerApi)
                    .getDowntime(credentials.getCredentials(SdkPlatform.NNG).platformId)
                    .enqueue(SorryPageCallback(sorryLauncher),
                            SorryPageErrorCallback())
        }

        logger.log("call startSorry")
    }

    /**
     * 글쓰기. (라운지-글쓰기)
     * @param context Activity.
     */
    @JvmStatic
    fun writeFeed(context: Activity) {
        AppState.writeFeed(context)
    }

    /**
     * 글쓰기.
     * 누락된 파라메터가 있더라도 동작.
     * @param context Activity.
     * @param boardId 게시판 ID.
     * @param title 글 제목.
     * @param content 글 내용.
     * @param imageUri 이미지 uri.
     */
    @JvmStatic
    fun writeFeed(
        context: Activity,
        boardId: Int,
        title: String?,
        content: String?,
        imageUri: String?,
    ) {
        // Null arguments become empty strings, so AppState.writeFeed always gets non-null text and
        // a parsed Uri; for example, writeFeed(a, 3, null, "hi", null) passes "" as the title.
        AppState.writeFeed(
                context,
                boardId,
                title ?: "",
                content ?: "",
                Uri.parse(imageUri ?: ""),
        )
    }


    /**
     * 게임 ID 를 등록.
     * 로그인 된 상태에서 호출할 경우 api 를 호출하여 저장하고,
     그 이전의 경우 SDK 설정에 보관한다.
     * @param gameId game id.
     */
    @JvmStatic
    fun putGameId(activity: Activity, gameId: String) {
        AppState.currentActivity = activity
        // When logged in, the id is sent to LoungeApi at once; otherwise it is kept in
        // NngSdkConfig.pendingGameId. For example, a call made before login stores "g1" and sends
        // nothing.
        if (NaverLoginApi.isLoggedIn(activity)) {
            val credentials = NngSdkConfig.credentials
            ApiServiceFactory.getInstance().create(LoungeApi).joinGame(
                    credentials.getCredentials(SdkPlatform.NNG).platformId,
                    GameIdParam(gameId)
            )?.enqueue(GameIdSuccessCallback(), GameIdErrorCallback())
        } else {
            NngSdkConfig.pendingGameId = gameId
        }
    }

    /**
     * Activity lifecycle 추적을 위해 사용.(Activity.registerActivityLifecycleCallbacks)
     */
    @JvmStatic
    fun initLifecycleTracker(activity: Activity) {
        // The tracker is built only on the first call; its callbacks work on whichever activity
        // they are handed, not on the one given here.
        if (lifeCycleTracker == null) {
            lifeCycleTracker = object : LifecycleTracker(activity) {
                override fun onForeground(activity: Activity?) {
                    activity?.let {
                        ScreenShotDetector(activity).start()
                        ScreenShotDetector(activity)
                        // The detector dialog is shown after a 100 ms delay, not inside the
                        // foreground callback itself.
                        AppState.postDelayed(100L) {
                            ScreenShotDetector.dialog?.show()
                        }
                    }
                    // AppState.dialog is read again inside the delayed block, so if it became null
                    // during the 100 ms, nothing is shown.
                    AppState.dialog?.let {
                        AppState.postDelayed(100L) {
                            AppState.dialog?.show()
                        }
                    }
                }

                override fun onBackground(activity: Activity?) {
                    activity?.let {
                        // 스크린샷 탐지 중지
                        val detector = ScreenShotDetector(activity)
                        val detectorLogger = ScreenShotDetector.logger
                        detectorLogger.log("screenshot detector stop")
                        val observer = ScreenShotDetector.observer
                        if (observer != null) {
                            detectorLogger.log("screenshot detector unregister")
                            detector.context.contentResolver.unregisterContentObserver(observer)
                        }
                        ScreenShotDetector.observer = null
                        ScreenShotDetector(activity)
                        ScreenShotDetector.dialog?.hide()
                    }
                    // AppState.dialog is hidden even when the activity is null, matching the
                    // foreground path, which shows it again.
                    AppState.dialog?.hide()
                }

                // Empty override, so saving instance state does nothing here.
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            }
        }

        // Unregistering first keeps the tracker registered only once, even when
        // initLifecycleTracker runs more than once, for example from initModule and from the host
        // app.
        activity.application.run {
            unregisterActivityLifecycleCallbacks(lifeCycleTracker)
            registerActivityLifecycleCallbacks(lifeCycleTracker)
        }
        // Detection for the given activity starts right away, without waiting for the tracker's
        // foreground callback.
        ScreenShotDetector(activity).start()
    }

    /**
     * @return sdk initialized status.
     */
    @JvmStatic
    fun checkInitialized(): Boolean {
        // True only after initModule has run in this process.
        return NngSdkConfig.credentials.initialized
    }
}
