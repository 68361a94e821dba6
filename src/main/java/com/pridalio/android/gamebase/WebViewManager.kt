/*
 * Manages webviews opened either as a full-screen activity (style 0) or as an in-window popup
 * (style 1). It keeps a history of their states so that closes and activity results reach the
 * right view. showWebView validates the URL, builds a protocol handler for ignored and built-in
 * schemes, and pushes a WebViewState. It then starts the activity for result or creates a popup
 * view. For full-screen views, the caller's callback, schemes and scheme callback stay in fields
 * until onActivityResult or a replacement runs onClosePostProcess. Popups carry their own.
 * Ignored schemes are filled from an asset read on a background thread and later from launching
 * info.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.pridalio.android.gamebase.webprotocol.IgnoredSchemeProtocol
import com.pridalio.android.gamebase.webprotocol.OneStoreProtocol
import com.pridalio.android.gamebase.webprotocol.OpenBrowserProtocol
import com.pridalio.android.gamebase.webprotocol.TermsCloseProtocol
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.util.StateHistory
import com.pridalio.android.gamebase.base.util.StringUtil
import com.pridalio.android.gamebase.base.util.UrlHistory
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.resource.ResourceLoaders
import com.pridalio.android.gamebase.launchinglistener.LaunchingInfoUpdateListener
import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.webviewactivity.WebViewActivityBuilder
import com.pridalio.android.gamebase.protocol.DismissProtocol
import com.pridalio.android.gamebase.protocol.GetUserIdProtocol
import com.pridalio.android.gamebase.protocol.GoBackProtocol
import com.pridalio.android.gamebase.protocol.OpenContactProtocol
import com.pridalio.android.gamebase.util.decodeWith
import com.pridalio.android.gamebase.util.toBytes
import com.pridalio.android.gamebase.webview.GamebasePopupWebView
import java.net.URI
import java.util.ArrayList
import java.util.EmptyStackException
import java.util.HashSet
import java.util.Stack
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listens for launching info so the ignored-scheme list can be replaced at runtime.
 */
internal class WebViewManager : LaunchingInfoUpdateListener {

    companion object {
        const val ACTION_CLOSE_WEBVIEW = "broadcast_receiver_intent_filter_close_webview"
        const val RESULT_CODE_EXTRA = "broadcast_close_webview_result_code"

        private const val TAG: String = "GamebaseWebView"

        @JvmStatic
        val instance = WebViewManager()
    }

    /**
     * callback, schemes and schemeCallback belong only to the current full-screen view. They are
     * cleared by onClosePostProcess.
     */
    private var callback: GamebaseCallback? = null
    private var schemes: List<String>? = null
    /**
     * A CopyOnWriteArrayList, because the background asset loader and launching updates write it
     * while showWebView iterates it.
     */
    private val ignoredSchemes = CopyOnWriteArrayList<String>()
    private var schemeCallback: GamebaseDataCallback<String>? = null
    /**
     * Holds one entry per style-1 state in webViewStack. closeWebView pops both together so they
     * stay aligned.
     */
    private val popupViews = Stack<GamebasePopupWebView?>()
    private val recentUrls = UrlHistory<String>(10)
    /**
     * The top of this history decides how closes and activity results are routed. It is built over
     * recentUrls, whose capacity is 10.
     */
    private val webViewStack = StateHistory<WebViewState?>(recentUrls)
    /**
     * Set when a view or browser opens and cleared on close or result. notifySchemeEvent needs it
     * to auto-close.
     */
    private var activity: Activity? = null
    /**
     * Full-screen views closed by a replacement whose results have not come back yet. Each such
     * result reaches onActivityResult first and is skipped, so it does not close the new view.
     */
    private var replacedResults = 0
    /**
     * Overwritten by every showWebView call that has a configuration, so a later call without a
     * configuration inherits the last value.
     */
    private var autoCloseByCustomScheme = true

    /**
     * Returns null for a usable URL, or a 7001 error that is also reported. URI.create throws on
     * bad syntax and on null, while an empty string passes URI.create and is rejected by the
     * explicit check. For example, a null url is logged as "null".
     */
    private fun validateUrl(url: String?, configuration: GamebaseWebViewConfiguration?): GamebaseException? {
        try {
            URI.create(url)

            val isEmptyInvalidUrl = StringUtil.isEmpty(url)
            if (isEmptyInvalidUrl) {
                //Empty URL
                val cause = IllegalArgumentException("'url' is null or empty!")
                throw cause
            }
            return null
        } catch (e: Exception) {
            e.printStackTrace()

            //Invalid URL Format!! Send Error!!
            val invalidUrl = url ?: "null"
            Logger.w(TAG, "Invalid URL($invalidUrl) : " + e.message)
            val validationError = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseWebView", 7001,
                invalidUrl, e
            )

            GamebaseCore.getInstance()?.internalReport?.reportInvalidUrl(url, configuration, validationError)

            return validationError
        }
    }

    private fun normalizeSchemes(schemes: List<String>?): List<String> {
        val normalizedSchemes: MutableList<String> = ArrayList()
        if (schemes != null) {
            val set: MutableSet<String> = HashSet()
            for (scheme in schemes) {
                if (StringUtil.isEmpty(scheme)) {
                    continue
                }
                set.add(scheme.lowercase())
            }
            if (set.size > 0) {
                normalizedSchemes.addAll(set)
            }
        }
        return normalizedSchemes
    }

    private fun onClosePostProcess(resultCode: Int) {
        Logger.d(TAG, "onClosePostProcess() $resultCode")

        try {
            // Only a full-screen top is popped here; a popup top is left for closeWebView to
            // remove.
            if (!webViewStack.isEmpty && webViewStack.peek()!!.style == 0) {
                webViewStack.pop()
            }
        } catch (e: EmptyStackException) {
            handleStackError("onClosePostProcess()", e, webViewStack)
        }

        schemes = null
        schemeCallback = null

        // Maps the result code to the caller's outcome: RESULT_OK gives a null error, 7004
        // (replaced) and 7999 become errors with those codes, and any other code, such as
        // RESULT_CANCELED (0), becomes error 31.
        if (callback != null) {
            when (resultCode) {
                Activity.RESULT_OK -> callback!!.onCallback(null)
                7004 -> callback!!.onCallback(
                    GamebaseError.newError(
                        TAG, 7004
                    )
                )

                7999 -> callback!!.onCallback(
                    GamebaseError.newError(
                        TAG, 7999
                    )
                )

                else -> callback!!.onCallback(GamebaseError.newError(TAG, 31))
            }
        }
        // Cleared after notifying, so a second close or result for the same view does not call the
        // caller again.
        callback = null
    }

    private fun printLog(level: Int, msg: String) {
        // 로그 레벨을 잠시 VERBOSE로 바꿔 메시지가 항상 출력되게 한다.
        val logLevel = Logger.getLogLevel()
        Logger.setLogLevel(Log.VERBOSE)
        when (level) {
            Log.VERBOSE -> Logger.v(TAG, msg)
            Log.DEBUG -> Logger.d(TAG, msg)
            Log.INFO -> Logger.i(TAG, msg)
            Log.WARN -> Logger.w(TAG, msg)
            Log.ERROR -> Logger.e(TAG, msg)
            Log.ASSERT -> Logger.wtf(TAG, msg)
        }
        // 그 사이 로그 레벨이 바뀌지 않았다면 이전 레벨로 되돌린다.
        if (Logger.getLogLevel() == Log.VERBOSE) {
            Logger.setLogLevel(logLevel)
        }
    }

    /**
     * Reads the bundled asset, decodes it with the embedded key and parses it as LaunchingInfo
     * JSON to take its ignoredSchemes. Any failure, such as a missing loader, null text or bad
     * JSON, is caught and only logged. Entries are appended, not replacing what launching info may
     * already have stored.
     */
    private fun loadIgnoredSchemes(context: Context) {
        try {
            val defaultIgnoredSchemesText = ResourceLoaders.getLoader(GamebaseStringSourceType.FILE)!!
                .readAsset(context, "defaultignoredschemes.txt", true)
            val defaultIgnoredSchemesJson = defaultIgnoredSchemesText!!.decodeWith(
                String(toBytes("41316c405e386c6b2539"), Charsets.UTF_8)
            )
            val ignoredSchemes =
                ValueObject.fromJson(defaultIgnoredSchemesJson!!, LaunchingInfo::class.java)!!.ignoredSchemes
            printLog(Log.VERBOSE, "Webview ignored scheme list from resource : " + StringUtil.toText(ignoredSchemes))

            this.ignoredSchemes.addAll(ignoredSchemes)
        } catch (e: Exception) {
            printLog(Log.WARN, "GamebaseWebView.initialize failed : " + e.message)
        }
    }

    /**
     * Runs on the main looper, posted by processUserSchemeEvent. It delivers the matched URL and
     * then closes the webview when auto-close is on and an activity is known.
     */
    private fun notifySchemeEvent(scheme: String?) {
        schemeCallback!!.onCallback(scheme, null)

        if (autoCloseByCustomScheme) {
            val activity = activity
            if (activity != null) {
                Gamebase.WebView.closeWebView(activity)
            }
        }
    }

    /**
     * The dump is taken before clearing so the report still shows the state that caused the
     * exception.
     */
    private fun handleStackError(methodName: String, e: Exception, stack: StateHistory<WebViewState?>) {
        reportError(methodName, e, stack.dump())
        stack.clear()
    }

    private fun reportError(methodName: String, e: Exception, stackDump: String?) {
        Logger.w(TAG, e.javaClass.name + " occurred during " + methodName)
        val report = GamebaseCore.getInstance()!!.internalReport
        report?.reportWebViewException(
            methodName,
            stackDump,
            GamebaseError.newError("com.pridalio.android.gamebase.GamebaseWebView", 7999, e),
            null
        )
    }

    /**
     * For a full-screen top, only request code 38290 (the one used by startActivityForResult in
     * showWebView) is handled, except the result of a view that a replacement closed. For a popup
     * top, the result is forwarded to the most recent popup view.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 38290 && replacedResults > 0) {
            replacedResults--
            return
        }
        activity = null
        if (!webViewStack.isEmpty) {
            try {
                when (webViewStack.peek()!!.style) {
                    0 -> when (requestCode) {
                        38290 -> onClosePostProcess(resultCode)
                    }

                    1 -> if (!popupViews.empty()) {
                        val topView: GamebasePopupWebView? = popupViews.peek()
                        topView?.handleActivityResult(requestCode, resultCode, data)
                    }
                }
            } catch (e: EmptyStackException) {
                handleStackError("onActivityResult()", e, webViewStack)
            }
        }
    }

    /**
     * A full-screen view is closed by broadcasting ACTION_CLOSE_WEBVIEW with RESULT_OK. Its state
     * is not popped here but later, when the activity result reaches onClosePostProcess. A popup
     * is popped from both stacks and closed at once.
     */
    fun closeWebView(activity: Activity) {
        Logger.d(TAG, "closeWebView()")
        this.activity = null
        try {
            if (!webViewStack.isEmpty) {
                when (webViewStack.peek()!!.style) {
                    0 -> {
                        val intent = Intent(ACTION_CLOSE_WEBVIEW)
                        intent.putExtra(RESULT_CODE_EXTRA, Activity.RESULT_OK)
                        activity.sendBroadcast(intent)
                    }

                    1 -> {
                        webViewStack.pop()
                        if (!popupViews.empty()) {
                            val view: GamebasePopupWebView? = popupViews.pop()
                            view?.close()
                        }
                    }
                }
            }
        } catch (e: EmptyStackException) {
            handleStackError("closeWebView()", e, webViewStack)
        }
    }

    /**
     * Validation runs with no configuration, so an invalid URL is reported without one and no
     * browser is started.
     */
    fun openWebBrowser(activity: Activity?, url: String?) {
        // 올바른 URL 형식이 아니면 브라우저를 열지 않는다.
        if (validateUrl(url, null) != null) {
            return
        }

        if (null == activity) {
            Logger.w(TAG, "activity should not be null!")
            return
        }

        this.activity = activity
        try {
            val uri = Uri.parse(url)
            if (uri != null) {
                Logger.d(TAG, String.format("openWebBrowser : %s", url))
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                Logger.w(TAG, String.format("scheme Syntax exception : %s", url))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG, String.format("Exception : %s", e.message))
        }
    }

    /**
     * On a bad URL the callback gets the 7001 error and nothing is pushed or opened.
     */
    fun showWebView(
        activity: Activity, url: String?,
        configuration: GamebaseWebViewConfiguration?, callback: GamebaseCallback?,
        schemes: List<String>?, schemeCallback: GamebaseDataCallback<String>?
    ) {
        // 활성화한 Activity 저장. closeWebView에서 초기화 된다.
        this.activity = activity

        // 올바른 URL이 아니면 화면을 열지 않는다.
        val validationError = validateUrl(url, configuration)
        if (validationError != null) {
            callback?.onCallback(validationError)
            return
        }

        // 무시할 Scheme들을 등록한다.
        val protocolHandler = WebProtocolHandler()
        // Each ignored scheme is registered with an empty second argument and a shared
        // IgnoredSchemeProtocol.
        val dummyProtocol = IgnoredSchemeProtocol()
        for (scheme in ignoredSchemes) {
            protocolHandler.setProtocol(scheme, "", dummyProtocol)
        }
        // 웹뷰가 닫히게 하기는 위해 닫기 프로토콜이 있어야 한다.
        protocolHandler.setProtocol("gamebase", "dismiss", DismissProtocol())
        protocolHandler.setProtocol("gamebase", "goback", GoBackProtocol())
        protocolHandler.setProtocol("gamebase", "getuserid", GetUserIdProtocol())
        protocolHandler.setProtocol("gamebase", "openbrowser", OpenBrowserProtocol())
        protocolHandler.setProtocol("gamebase", "termsclose", TermsCloseProtocol())
        protocolHandler.setProtocol("gamebase", "opencontact", OpenContactProtocol())
        // onestore Scheme에 OneStoreProtocol Handler를 설정한다.
        protocolHandler.setProtocol("onestore", "", OneStoreProtocol())

        // 웹뷰를 열기 위한 액티비티의 Intent를 생성한다.
        val webViewIntent = WebViewActivityBuilder(activity, GamebaseWebViewActivity::class.java)

        // 프로토콜 핸들러와 URL을 설정.
        webViewIntent.setProtocolHandler(protocolHandler)
        webViewIntent.load(url)

        // 환경설정 정보를 반영.
        var style = 0
        if (configuration != null) {
            webViewIntent.setTitleText(configuration.titleText)
            webViewIntent.setFixedFontSize(configuration.isFixedFontSize)
            webViewIntent.setScreenOrientation(configuration.screenOrientation)
            webViewIntent.setNavigationBarColor(configuration.navigationBarColor)
            webViewIntent.setNavigationBarHeight(configuration.navigationBarHeight)
            webViewIntent.setBackButtonVisible(configuration.isBackButtonVisible)
            webViewIntent.setBackButtonImageResource(configuration.backButtonImageResource)
            webViewIntent.setCloseButtonImageResource(configuration.closeButtonImageResource)
            webViewIntent.setDebugMode(Gamebase.isDebugMode())
            webViewIntent.setPopupCalcRule(configuration.popupCalcRule)
            webViewIntent.setPopupWidthRatio(configuration.popupWidthRatio)
            webViewIntent.setPopupHeightRatio(configuration.popupHeightRatio)
            webViewIntent.setPopupWidthDp(configuration.popupWidthDp)
            webViewIntent.setPopupHeightDp(configuration.popupHeightDp)
            webViewIntent.setNavigationBarVisible(configuration.isNavigationBarVisible)

            autoCloseByCustomScheme = configuration.isAutoCloseByCustomScheme

            webViewIntent.setAutoCloseByCustomScheme(autoCloseByCustomScheme)
            webViewIntent.setRenderOutsideSafeArea(configuration.isRenderOutsideSafeArea)
            style = configuration.style
        }

        // Only a full-screen top is replaced; a popup top stays and the new view is stacked above
        // it.
        if (!webViewStack.isEmpty) {
            try {
                val topState = webViewStack.peek()
                when (topState!!.style) {
                    0 -> {
                        // 이전 전체화면 웹뷰를 닫고, 새 웹뷰로 교체되었음을 알린다.
                        closeWebView(activity)
                        // closeWebView clears the stored activity, which belongs to the new view;
                        // the closed view's own result is still to come and is skipped.
                        this.activity = activity
                        replacedResults++
                        // This pops the old state and sends error 7004 to the previous callback
                        // before the fields are overwritten below, so the earlier caller learns
                        // its view was replaced.
                        onClosePostProcess(7004)
                        Logger.w(TAG, "Open new webview($url) before close prev webview(${topState.url}).")

                        GamebaseCore.getInstance()!!.internalReport?.reportReplace(topState.url, url, topState.configuration)
                    }
                }
            } catch (e: EmptyStackException) {
                handleStackError("showWebView()", e, webViewStack)
            }
        }

        // 웹뷰 상태를 Stack에 추가한다.
        val state = WebViewState()
        state.url = url
        state.configuration = configuration
        state.style = style
        webViewStack.push(state)

        // 설정값에 따라서 화면 모드를 변경한다.
        when (style) {
            0 -> {
                // Kept in fields because the result comes back later through onActivityResult
                // with request code 38290.
                this.callback = callback
                this.schemes = normalizeSchemes(schemes)
                this.schemeCallback = schemeCallback

                // 전체 화면은 결과를 받기 위해 startActivityForResult로 연다.
                activity.startActivityForResult(webViewIntent, 38290)
            }

            1 -> {
                // The popup gets its own callback and normalized schemes, leaving the full-screen
                // fields untouched.
                val popupView =
                    GamebasePopupWebView(activity, webViewIntent, callback, normalizeSchemes(schemes), schemeCallback)
                popupViews.push(popupView)
            }
        }
    }

    /**
     * Returns immediately; ignored schemes from the asset become available only after the thread
     * finishes.
     */
    fun initialize(context: Context) {
        printLog(Log.VERBOSE, "Initialize GamebaseWebView asynchronously.")
        LaunchingManager.instance.addListener(this)
        // Assets 파일은 새 스레드에서 읽는다.
        val thread = Thread { this.loadIgnoredSchemes(context) }
        thread.start()
    }

    fun processUserSchemeEvent(view: WebView?, url: String?) {
        Logger.d(TAG, "processUserSchemeEvent : $url")
        // 반드시 Scheme에 대한 콜백 함수가 동록되어 있어야 이벤트를 Application에 전달한다.
        if (schemeCallback != null && schemes != null && !StringUtil.isEmpty(url)) {
            val schemeList = schemes

            for (scheme in schemeList!!) {
                if (url!!.lowercase().startsWith(scheme.lowercase())) {
                    // This may be called off the UI thread, so post the event to the main looper.
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { notifySchemeEvent(url) }
                    break
                }
            }
        }
    }

    /**
     * A null list keeps the current entries, an empty list clears them, and any other list
     * replaces them entirely.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        val ignoredSchemes = launchingInfo.ignoredSchemes
        if (ignoredSchemes == null) {
            return
        }

        Logger.d(TAG, "Webview ignored scheme list from launching : " + StringUtil.toText(ignoredSchemes))

        this.ignoredSchemes.clear()
        if (ignoredSchemes.isEmpty()) {
            return
        }

        this.ignoredSchemes.addAll(ignoredSchemes)
    }

    /**
     * One entry per opened view. style 0 means full-screen and 1 means popup, and url and
     * configuration are kept for replacement reports.
     */
    private class WebViewState {
        var url: String? = null
        var configuration: GamebaseWebViewConfiguration? = null
        var style: Int = 0
    }
}
