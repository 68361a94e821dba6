/*
 * Keeps the process-wide authentication state and drives login, logout, withdrawal, account
 * mapping and account transfer from one singleton. The state is the current AuthToken, the last
 * logged-in provider and its third IdP code, and a login-in-progress flag. Each public entry point
 * wraps the caller's callback, so on every exit path the in-progress flag is cleared and the
 * outcome is stored as the last auth exception before the caller hears back. A typical flow is a
 * provider login through AuthProviderManager, then a server request through a handler built in
 * initialize, then saveLoginState, which persists the token and provider and notifies
 * AuthTokenListener instances. initialize must succeed before the other methods run, because they
 * dereference the manager and handlers with !!, and requests that start an auth process are
 * refused with 3010 while another is pending.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.LifecycleTracker.AuthTokenListener

import com.pridalio.android.gamebase.auth.AuthProviderManager
import com.pridalio.android.gamebase.auth.ban.BanDialog
import com.pridalio.android.gamebase.auth.data.AuthGamebaseToken
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.data.BanInfo
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.auth.logout.LogoutHandler
import com.pridalio.android.gamebase.auth.logout.Logoutable
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.auth.withdrawal.TemporaryWithdrawable
import com.pridalio.android.gamebase.auth.withdrawal.Withdrawable
import com.pridalio.android.gamebase.auth.withdrawal.WithdrawalHandler
import com.pridalio.android.gamebase.base.ErrorUtil as ErrorChecker
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.Preconditions as ValidationUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.util.StringUtil
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.manager.ManagerBase
import com.pridalio.android.gamebase.ui.LoadingIndicator

import java.util.HashMap
import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONException

/**
 * Implementation class of the Gamebase authentication.
 * This class contains implementation method for login and logout.
 */
internal class GamebaseAuthService private constructor() : ManagerBase() {

    /**
     * Singleton instance
     */
    companion object {
        private const val LOG_TAG = "GamebaseAuth"
        /**
         * Preference key under which saveGamebaseToken stores the JSON form of the gamebase token
         * and loadGamebaseToken reads it back. loginWithLastToken falls back to this stored value
         * when no token is held in memory.
         */
        private const val PREF_KEY_GAMEBASE_TOKEN = "auth_gamebase_token"

        /**
         * Returns the singleton held by InstanceHolder, which is created on first access. JVM
         * class initialization makes that creation happen once, even when the first calls come
         * from several threads at the same time.
         */
        @JvmStatic
        fun getInstance(): GamebaseAuthService = InstanceHolder.instance

        /**
         * Continues the forced IdP-login mapping after a provider logout. The logout exception is
         * not examined, so the mapping goes on whether or not the logout succeeded.
         */
        @JvmStatic
        private fun runAfterLogout(runnable: Runnable, e: GamebaseException?) = runnable.run()

        /**
         * Continues addMappingWithIdPLogin after the provider logout in the same way: the runnable
         * always runs and the exception is not inspected.
         */
        @JvmStatic
        private fun runAfterProviderLogout(runnable: Runnable, e: GamebaseException?) {
            runnable.run()
        }

        // exception 은 전달하지 않고 null 로 콜백함
        @JvmStatic
        private fun invokeEmptyCallback(callback: GamebaseCallback, exception: GamebaseException?) {
            // Used at the end of logout and withdraw, so those calls report success to the caller
            // whatever the server or provider step returned. The wrapped callback then stores null
            // as the last auth exception.
            callback.onCallback(null)
        }

        /*
         * cancelWithdraw()
         * */
        @JvmStatic
        private fun onCancelTemporaryWithdrawal(
            callback: GamebaseCallback,
            exception: GamebaseException?
        ) {
            // Success is judged by Gamebase.isSuccess, not by a plain null check. On success the
            // caller gets null, otherwise the same exception, and the wrapper from
            // cancelTemporaryWithdrawal stores it either way.
            if (Gamebase.isSuccess(exception)) {
                Logger.v(LOG_TAG, "cancelTemporaryWithdrawal succeeded")
                callback.onCallback(null)
            } else {
                Logger.w(LOG_TAG, "cancelTemporaryWithdrawal failed : " + exception.toString())
                callback.onCallback(exception)
            }
        }

        /*
         * requestWithdraw()
         * */
        @JvmStatic
        private fun onRequestTemporaryWithdrawal(
            callback: GamebaseDataCallback<TemporaryWithdrawalInfo>,
            info: TemporaryWithdrawalInfo?, exception: GamebaseException?
        ) {
            // Works like onCancelTemporaryWithdrawal but for a data callback: the info object is
            // forwarded only on success, and a failure delivers null data with the exception.
            if (Gamebase.isSuccess(exception)) {
                Logger.v(LOG_TAG, "requestTemporaryWithdrawal succeeded")
                callback.onCallback(info, null)
            } else {
                Logger.w(
                    LOG_TAG,
                    "requestTemporaryWithdrawal failed : " + exception.toString()
                )
                callback.onCallback(null, exception)
            }
        }

        @JvmStatic
        private fun <T> invokeCallbackWithError(
            callback: GamebaseDataCallback<T>,
            exception: GamebaseException?
        ) {
            // Shared failure path for data callbacks, and the data slot here is always null. Paths
            // that must hand back a partial AuthToken, such as onLastLoggedInLoginFailed, call
            // onCallback directly instead.
            callback.onCallback(null, exception)
        }

        @JvmStatic
        private fun saveGamebaseToken(token: AuthGamebaseToken?) {
            Logger.d(LOG_TAG, "saveGamebaseToken()")

            // The token is stored as JSON through toJsonString. The !! makes a non-null gamebase
            // token a precondition of this call.
            PreferencesUtil.putString(PREF_KEY_GAMEBASE_TOKEN, token!!.toJsonString())
        }

        @JvmStatic
        private fun loadGamebaseToken(): AuthGamebaseToken {
            Logger.d(LOG_TAG, "loadGamebaseToken()")

            val tokenJson = PreferencesUtil.getString(PREF_KEY_GAMEBASE_TOKEN, null)
            // maskToken shows only whether a value exists, so the stored token JSON itself is
            // never written to the log.
            Logger.i(LOG_TAG, "Gamebase token from preference: " + maskToken(tokenJson))

            // A missing or empty stored value yields an empty AuthGamebaseToken rather than null,
            // so loginWithLastToken can read accessToken from the result without a null check. Any
            // other value is parsed back with ValueObject.fromJson.
            return when {
                StringUtil.isNullOrEmpty(tokenJson) -> AuthGamebaseToken()
                else -> ValueObject.fromJson(tokenJson, AuthGamebaseToken::class.java)!!
            }
        }

        @JvmStatic
        private fun loadLastLoggedInProviderName(): String? {
            Logger.d(LOG_TAG, "loadLastLoggedInProviderName()")

            // Reads the key written by setLastLoggedInProvider and returns null when nothing was
            // stored. initialize copies the result into lastLoggedInProvider, and
            // loginWithLastToken rejects an empty value with 3103.
            return PreferencesUtil.getString(
                "auth_last_logged_in_provider",
                null
            )
        }

        @JvmStatic
        private fun loadLastLoggedInThirdIdPCode(): String? {
            Logger.d(LOG_TAG, "loadLastLoggedInThirdIdPCode()")

            // Uses the encrypted preference accessor, matching putEncryptedString in
            // setLastLoggedInProvider. The value is removed by removeLastLoggedInThirdIdPCode
            // whenever the token is cleared.
            return PreferencesUtil.getEncryptedString(
                "auth_last_logged_in_third_idp_code",
                null
            )
        }

        // Hides the token value in logs
        @JvmStatic
        private fun maskToken(token: String?): String = if (token == null) "null" else "****"
    }

    /**
     * A private inner object for the singleton instance
     */
    private object InstanceHolder {
        /**
         * A Kotlin object is initialized lazily and only once, which gives getInstance a single
         * instance without explicit locking.
         */
        val instance = GamebaseAuthService()
    }

    /**
     * Created in initialize and null until then. The launching, profile and activity-result paths
     * allow for null with ?., while the login and mapping paths assume an instance with !!.
     */
    private var authProviderManager: AuthProviderManager? = null
    /**
     * The in-memory session: a null token, or one with an empty userId, counts as logged out.
     * setAuthToken replaces it and persists its gamebase token, and getOrCreateAuthToken creates
     * an empty one on demand.
     */
    private var authToken: AuthToken? = null
    /**
     * Outcome of the most recent wrapped callback, set back to null on success. banInfo builds its
     * result from this value.
     */
    private var lastAuthException: GamebaseException? = null

    /**
     * @return 가장 마지막으로 로그인한 프로바이더의 이름
     */
    var lastLoggedInProvider: String? = null
        /**
         * Written only in initialize and setLastLoggedInProvider, so the in-memory value and the
         * stored preference change together.
         */
        private set

    /**
     * @return 마지막으로 로그인한 프로바이더의 IdP 인증번호
     */
    var lastLoggedInThirdIdPCode: String? = null
        /**
         * Assigned in initialize, in setLastLoggedInProvider (only for non-empty codes) and in
         * removeLastLoggedInThirdIdPCode (set to null).
         */
        private set

    /**
     * Copied in initialize. When false, handleBanError returns a ban error at once and never shows
     * the dialog.
     */
    private var banDialogEnabled = false
    /**
     * Read and written only through the synchronized accessors below. startAuthProcess sets it,
     * and the wrapped callback of the call that set it clears it.
     */
    private var loginInProgress = false

    /**
     * A copy-on-write set ignores duplicates, and notifyAuthListeners iterates over a snapshot. A
     * listener can therefore add or remove listeners during a notification without a
     * ConcurrentModificationException.
     */
    private val authListeners: MutableSet<AuthListener> =
        CopyOnWriteArraySet()

    /**
     * Set after a mapping failure with code 3302, or through setSkipIdpLogout. The next IdP-login
     * mapping call consumes it and decides from it whether to log the provider out before logging
     * in again.
     */
    private var skipIdpLogout = false

    /**
     * Handler objects that handle requests for specific feature such as login and logout
     */
    private var loadingIndicator: LoadingIndicator? = null // 로딩 인디케이터 객체

    /**
     * All handlers are built in initialize with the same transport, server API version and app id.
     * Each one sends the server request for its feature and reports back through its own callback
     * interface.
     */
    private var loginHandler: LoginHandler? = null
    private var mappingHandler: MappingHandler? = null
    private var logoutHandler: Logoutable? = null
    /**
     * withdrawalHandler and temporaryWithdrawalHandler point to the same WithdrawalHandler
     * instance, assigned in initialize.
     */
    private var withdrawalHandler: Withdrawable? = null
    private var temporaryWithdrawalHandler: TemporaryWithdrawable? = null
    private var transferAccountHandler: TransferAccountApi? = null
    /**
     * Created when the field is declared rather than in initialize, so onActivityResult can pass
     * results to it before initialization.
     */
    private var banDialog: BanDialog? = BanDialog()

    /**
     * Initializes the auth providers and the request handlers with the current launching information.
     *
     * @param context Application context
     * @param autoLogin passed to the auth provider initialization
     * @param banDialogEnabled whether the ban dialog is shown for a banned user
     * @return the error of the auth provider initialization, or null on success
     */
    fun initialize(context: Context?, autoLogin: Boolean, banDialogEnabled: Boolean): GamebaseException? {
        // Launching info must already be available, because the IdP table and forceRemoteSettings
        // are read from it before any provider is set up.
        val config = LaunchingManager.instance.launchingInfo
        val idpMap = config?.idpInfo
        val forceRemoteSettings = config?.tcgbClient?.forceRemoteSettings

        // forceRemoteSettings 를 기반으로 Map 을 생성
        val idpForceRemoteSettings: Map<String, Any?>? = try {
            // forceRemoteSettings is turned into a plain map by a round trip through JSON. Any
            // failure, including an absent value, falls back to null, and initialization goes on
            // without forced settings.
            JsonUtil.toMap(forceRemoteSettings!!.toJsonString())
        } catch (e: Exception) {
            Logger.i(LOG_TAG, "Launching does not have forceRemoteSettings information.")
            Logger.i(LOG_TAG, e.toString())
            null
        }

        authProviderManager = AuthProviderManager()
        // A new manager is created on every call. If its initialization reports an error the
        // method returns early, leaving the token, provider fields and handlers as they were
        // before the call; on the first call that means null.
        val error = authProviderManager!!.initialize(context, idpMap, idpForceRemoteSettings, autoLogin)
        if (ErrorChecker.isError(error)) {
            return error
        }

        // The session starts empty here. Only the provider name and third IdP code are loaded from
        // preferences; the stored gamebase token stays on disk until loginWithLastToken reads it.
        authToken = AuthToken()
        lastLoggedInProvider = loadLastLoggedInProviderName()
        lastLoggedInThirdIdPCode = loadLastLoggedInThirdIdPCode()
        this.banDialogEnabled = banDialogEnabled
        // Clears any in-progress flag left set, so a request can start right after initialization.
        loginInProgress = false
        loadingIndicator = LoadingIndicator() // 로딩바에 대한 생성자

        // WebSocketClient serves as the transport for every handler built below.
        val transport = WebSocketClient.getInstance()
        val serverApiVersion = GamebaseSystemInfo.getInstance().serverApiVersion
        val appId = GamebaseSystemInfo.getInstance().appId
        loginHandler = DefaultLoginHandler(transport, serverApiVersion, appId)
        mappingHandler = DefaultMappingHandler(transport, serverApiVersion, appId)
        logoutHandler = LogoutHandler(transport, serverApiVersion, appId)
        val withdrawal = WithdrawalHandler(transport, serverApiVersion, appId)
        withdrawalHandler = withdrawal
        temporaryWithdrawalHandler = withdrawal
        transferAccountHandler = TransferAccountImpl(transport, serverApiVersion, appId)

        return null
    }

    /**
     * A method for receiving information from the launching
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // AuthProviderManager 가 초기화 되지 않은 경우는 null 체크하며 전달
        authProviderManager?.onLaunchingInfoUpdate(launchingInfo)
    }

    /**
     * @param providerName 인증 프로바이더 이름
     * @return 인증 프로바이더의 프로파일, AuthProviderManager 가 없으면 null
     */
    fun getAuthProviderProfile(providerName: String?): AuthProviderProfile? {
        return authProviderManager?.getProviderProfile(providerName)
    }

    /**
     * @return the access token the provider signed in with, or null without AuthProviderManager
     */
    fun getAuthProviderAccessToken(providerName: String?): String? {
        return authProviderManager?.getProviderAccessToken(providerName)
    }

    /**
     * @param providerName 인증 프로바이더 이름
     * @return 문자열로 표현된 프로바이더의 이름, AuthProviderManager 가 없으면 null
     */
    fun getProviderDisplayName(providerName: String?): String? {
        return authProviderManager?.getProviderDisplayName(providerName)
    }

    /**
     * @param providerName 인증 프로바이더 이름
     * @return 문자열로 표현된 프로바이더의 코드, AuthProviderManager 가 없으면 null
     */
    fun getProviderCode(providerName: String?): String? {
        return authProviderManager?.getProviderCode(providerName)
    }

    /**
     * @return 현재 인증 토큰에 userId 가 있으면 true
     */
    fun isLoggedIn(): Boolean {
        // Goes through getOrCreateAuthToken, so it returns false before any login instead of
        // failing. After clearAuthToken the token is replaced by an empty one, and the result
        // turns false again.
        return !StringUtil.isNullOrEmpty(getOrCreateAuthToken().userId)
    }

    /**
     * Get current user id.
     */
    val userId: String?
        get() = getOrCreateAuthToken().userId

    /**
     * Get current user access token.
     */
    val accessToken: String?
        get() = getOrCreateAuthToken().accessToken

    /**
     * @return The BanInfo object that has representing ban information, or null if the last error is not a ban.
     */
    val banInfo: BanInfo?
        get() {
            // Reads the exception stored by the last wrapped callback. A successful call stores
            // null, so ban info is available only until the next auth request finishes.
            val lastAuthException: GamebaseException = getLastAuthException()
                ?: run {
                    Logger.w(LOG_TAG, "getBanInfo() : null")
                    return null
                }

            // BanInfo.from returns null for exceptions that carry no ban data, and that case is
            // logged the same way as having no exception at all.
            val banInfo = BanInfo.from(lastAuthException)
            if (banInfo == null) {
                Logger.w(LOG_TAG, "getBanInfo() : null")
            }

            return banInfo
        }


    /********************************************************************
     * Login Methods
     */

    /**
     * @param activity     current activity
     * @param providerName 인증 프로바이더 이름
     * @param options      additional login options
     * @param callback     Listen of the callback
     */
    fun loginWithProvider(
        activity: Activity?,
        providerName: String?,
        options: Map<String, Any?>?,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        Logger.d(LOG_TAG, "login($providerName)")

        // Every early exit below also goes through this wrapper, so rejections are stored as the
        // last auth exception as well.
        val wrappedCallback = wrapDataCallback(callback)

        // Check already logged in
        if (isLoggedIn() && !isIgnoreAlreadyLoggedInOption(options)) {
            // The call is rejected with 3201 while a user id exists, unless options map
            // ignore_already_logged_in to true (see isIgnoreAlreadyLoggedInOption).
            val e = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseAuth", 3201,
                "You are already logged in."
            )
            invokeCallbackWithError(wrappedCallback, e)
            return
        }

        // Check in progress
        if (isLoginInProgress()) {
            // Only one auth process runs at a time, so a second request while the flag is set gets
            // 3010.
            Logger.e(
                LOG_TAG,
                "Previous login process is not finished."
                        + " Try to login after that previous one is finished."
            )
            invokeCallbackWithError(
                wrappedCallback,
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3010
                )
            )
            return
        }

        // The flag is set before the provider login starts and stays set until the wrapped
        // callback fires, including on the provider-failure path in
        // onProviderLoginWithOptionsResult.
        startAuthProcess()

        // The provider result continues in onProviderLoginWithOptionsResult, which receives the
        // original options so they can be merged into the credential.
        authProviderManager!!.login(activity, providerName, options) { credential, e ->
            onProviderLoginWithOptionsResult(
                providerName,
                wrappedCallback,
                options,
                activity,
                credential,
                e
            )
        }
    }

    /*
     * loginWithProvider()
     * */
    private fun onProviderLoginWithOptionsResult(
        providerName: String?,
        callback: GamebaseDataCallback<AuthToken>,
        options: Map<String, Any?>?,
        activity: Activity?,
        credential: AuthProviderCredential?,
        e: GamebaseException?
    ) {
        // A provider failure is passed on unchanged: no server login happens, and no token or
        // provider state changes.
        if (e != null) {
            // Handle login failure
            Logger.d(LOG_TAG, "Login to provider $providerName failed.")
            callback.onCallback(null, e)
            return
        }

        val config = authProviderManager!!.getConfiguration(providerName)
        // Options are merged only when they are non-empty and a credential exists. Credential
        // parameters win on clashes because putAll runs after the copy. Example: options
        // {show_loading_animation=false, a=1} and parameters {a=2} give
        // {show_loading_animation=false, a=2}, so the loading option still reaches
        // showLoadingIndicator.
        val mappedCredential = if (!options.isNullOrEmpty() && credential != null) {
            // 호출자의 options 는 변경하지 않고 복사본에 병합함
            val allOptions = HashMap<String, Any?>(options)
            allOptions.putAll(credential.getParameters())

            AuthProviderCredential(allOptions)
        } else {
            credential
        }

        // From here on the flow matches loginWithIdPCredential, including token saving and error
        // cleanup.
        loginWithIdPCredentialInternal(activity, config, mappedCredential, callback)
    }

    private fun isIgnoreAlreadyLoggedInOption(options: Map<String, Any?>?): Boolean {
        // True only when the key is present and its value is true. The value is cast with as
        // Boolean, so it must be a Boolean. Example: null or empty options give false, and
        // {ignore_already_logged_in=true} gives true.
        return options != null && options.containsKey("ignore_already_logged_in") &&
                options["ignore_already_logged_in"] as Boolean
    }

    /**
     * Logs in with a credential the caller already holds, with no provider login UI. The checks
     * run in this order: null credential, empty provider name, already logged in, then a
     * gamebase_access_token key. That key sends the call to loginForLastLoggedIn before the
     * in-progress check, which that method runs itself.
     */
    fun loginWithIdPCredential(
        activity: Activity?,
        credential: AuthProviderCredential?,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        val wrappedCallback = wrapDataCallback(callback)
        // A null credential and an empty provider name both return code 3 with a message naming
        // the missing value.
        if (credential == null) {
            val error = "'providerCredential' is null"
            Logger.w(LOG_TAG, "login() failed : $error'")
            invokeCallbackWithError(
                wrappedCallback,
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3,
                    error
                )
            )
            return
        }

        val providerName = credential.getProviderName()

        if (StringUtil.isNullOrEmpty(providerName)) {
            val error = "'providerName' is empty'"
            Logger.w(LOG_TAG, "login() failed : 'providerName' is not exist'")
            invokeCallbackWithError(
                wrappedCallback,
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3,
                    error
                )
            )
            return
        }

        Logger.d(LOG_TAG, "login($providerName)")
        // Check already logged in
        if (isLoggedIn() && !isIgnoreAlreadyLoggedIn(credential)) {
            // isIgnoreAlreadyLoggedIn reads the ignore flag from the credential's own values, not
            // from a separate options map.
            val e = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseAuth",
                3201, "You are already logged in."
            )
            invokeCallbackWithError(wrappedCallback, e)
            return
        }

        // A credential carrying a gamebase access token is treated as a token re-login.
        // needLastLoggedInData is false, so failure cleanup is skipped when the already-logged-in
        // state is ignored. The raw callback is passed because loginForLastLoggedIn wraps it
        // itself.
        if (credential.hasKey("gamebase_access_token")) {
            loginForLastLoggedIn(activity, credential, false, callback)
            return
        }

        // Check in progress
        if (isLoginInProgress()) {
            Logger.e(
                LOG_TAG,
                "Previous login process is not finished."
                        + " Try to login after that previous one is finished."
            )
            invokeCallbackWithError(
                wrappedCallback,
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3010
                )
            )
            return
        }

        // The flag is set before the configuration lookup, so the 3202 failure below also returns
        // through the wrapped callback, which clears it.
        startAuthProcess()

        val config = authProviderManager!!.getConfiguration(providerName)
        // A provider with no configuration in AuthProviderManager is reported as 3202 with the
        // provider name appended.
        if (null == config) {
            Logger.d(LOG_TAG, "Invalid provider initSettings")
            val e = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseAuth",
                3202, providerName
            )
            invokeCallbackWithError(wrappedCallback, e)
            return
        }

        loginWithIdPCredentialInternal(activity, config, credential, wrappedCallback)
    }

    /**
     * Logs in again with the gamebase access token stored in the credential.
     *
     * @param activity              current activity
     * @param credential            provider credential that has the provider name and the gamebase access token
     * @param needLastLoggedInData  if true, the token and the IdP are cleaned up on failure
     *                              even when the already-logged-in state is ignored
     * @param callback              callback
     */
    private fun loginForLastLoggedIn(
        activity: Activity?,
        credential: AuthProviderCredential,
        needLastLoggedInData: Boolean,
        callback: GamebaseDataCallback<AuthToken>
    ) {

        Logger.d(LOG_TAG, "loginForLastLoggedIn()")

        // Callers may pass either a raw or an already wrapped callback. With a wrapped one both
        // layers clear the flag and store the same exception.
        val wrappedCallback = wrapDataCallback(callback)

        // Check in progress
        if (isLoginInProgress()) {
            Logger.e(
                LOG_TAG,
                ("Previous authentication process is not finished."
                        + " Try to login after that previous one is finished.")
            )
            invokeCallbackWithError(
                wrappedCallback,
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3010
                )
            )
            return
        }

        // The flag is set before the credential is validated, and each validation failure below
        // returns through the wrapped callback, which clears it.
        startAuthProcess()

        // Both values are read by key from the credential map built by loginWithLastToken or by
        // the caller. A value that is not a String fails the as String? cast.
        val providerName = credential.getValue("provider_name") as String?
        val accessToken =
            credential.getValue("gamebase_access_token") as String?
        if (StringUtil.isNullOrEmpty(providerName)) {
            val error = "'providerName' is empty'"
            invokeCallbackWithError(
                wrappedCallback,
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3,
                    error
                )
            )
            return
        }

        if (StringUtil.isNullOrEmpty(accessToken)) {
            val error = "'accessToken' is empty"
            invokeCallbackWithError(
                wrappedCallback,
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3,
                    error
                )
            )
            return
        }

        Logger.v(LOG_TAG, "providerName: $providerName")
        Logger.v(LOG_TAG, "accessToken: " + maskToken(accessToken))

        // Providers that cannot resume from a stored gamebase token are rejected with 3002, with a
        // message that points the caller to a full provider login.
        if (!authProviderManager!!.supportsLoginForLastLoggedIn(providerName)) {
            val error = ("This provider($providerName) does not support the loginForLastLoggedIn."
                    + "\nPlease call Gamebase.login(\"" + providerName + "\").")
            invokeCallbackWithError(
                wrappedCallback,
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3002,
                    error
                )
            )
            return
        }

        // Extra params and the sub code were stored by the last successful login in
        // loginWithIdPCredentialInternal. A stored map that cannot be read is logged and sent as
        // null, so the login goes on.
        var authExtraParams: Map<String, Any?>? = null
        try {
            authExtraParams = PreferencesUtil.getMap("authExtraParams")
        } catch (e: JSONException) {
            Logger.d(LOG_TAG, e.toString())
        }
        val authSubCode = PreferencesUtil.getString("gamebase_sub_code", null)
        // Credential parameters also serve as loading options, so a show_loading_animation=false
        // entry hides the indicator.
        showLoadingIndicator(loadingIndicator, activity, credential.getParameters())
        // Sends both the in-memory access token and the one from the credential, and the two can
        // differ. For example, the in-memory one is null when loginWithLastToken took the token
        // from preferences.
        loginHandler!!.loginWithGamebaseToken(providerName,
            this.accessToken, accessToken, authSubCode, authExtraParams,
            object : LoginHandler.LastLoggedInLoginCallback {
                override fun onSuccess(authToken: AuthToken?) {
                    hideLoadingIndicator(loadingIndicator)
                    // The current lastLoggedInThirdIdPCode is passed back in, so a successful
                    // re-login keeps the stored code.
                    saveLoginState(providerName, authToken, lastLoggedInThirdIdPCode)
                    wrappedCallback.onCallback(authToken, null)
                }

                override fun onFail(
                    authToken: AuthToken?,
                    exception: GamebaseException?,
                    shouldClearAuthToken: Boolean,
                    shouldResetLastLoggedInProvider: Boolean
                ) {

                    hideLoadingIndicator(loadingIndicator)
                    // The handler's clear and reset flags are applied in
                    // onLastLoggedInLoginFailed, together with the provider logout and the ban
                    // handling.
                    onLastLoggedInLoginFailed(
                        activity,
                        providerName,
                        authToken,
                        exception,
                        credential,
                        needLastLoggedInData,
                        shouldClearAuthToken,
                        shouldResetLastLoggedInProvider,
                        wrappedCallback
                    )
                }
            })
    }

    /**
     * Logs in with the last logged in provider and the current or stored gamebase access token.
     */
    fun loginWithLastToken(
        activity: Activity?,
        options: Map<String, Any?>?,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        // Prefers the in-memory access token and falls back to the one stored by
        // saveGamebaseToken. This lets it work right after startup, where initialize leaves the
        // session empty.
        val lastProvider = lastLoggedInProvider
        var token: String? = accessToken
        if (StringUtil.isNullOrEmpty(token)) {
            token = loadGamebaseToken().accessToken
        }
        Logger.i(LOG_TAG, "providerName: $lastProvider")
        Logger.i(LOG_TAG, "accessToken: " + maskToken(token))

        // The provider is checked before the token, so with both missing the caller gets 3103, not
        // 3102.
        if (StringUtil.isNullOrEmpty(lastProvider)) {
            val e = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth", 3103
            )
            invokeCallbackWithError(wrapDataCallback(callback), e)

            return
        }
        if (StringUtil.isNullOrEmpty(token)) {
            val e = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth", 3102
            )
            invokeCallbackWithError(wrapDataCallback(callback), e)

            return
        }

        // Options are added after the two fixed entries, so an option named provider_name or
        // gamebase_access_token replaces them. Example: provider guest, token t and options
        // {show_loading_animation=false} give {provider_name=guest, gamebase_access_token=t,
        // show_loading_animation=false}.
        val credentialMap = HashMap<String, Any?>()
        credentialMap["provider_name"] = lastProvider
        credentialMap["gamebase_access_token"] = token
        if (options != null) {
            credentialMap.putAll(options)
        }

        val credential = AuthProviderCredential(credentialMap)
        // needLastLoggedInData is true here, so on failure the handler's clear and reset flags are
        // applied even when the options ask to ignore the already-logged-in state.
        loginForLastLoggedIn(activity, credential, true, callback)
    }

    /*
     * loginForLastLoggedIn()
     * */
    private fun onLastLoggedInLoginFailed(
        activity: Activity?,
        providerName: String?,
        authToken: AuthToken?,
        exception: GamebaseException?,
        credential: AuthProviderCredential,
        needLastLoggedInData: Boolean,
        shouldClearAuthToken: Boolean,
        shouldResetLastLoggedInProvider: Boolean,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        // The !! means this handler requires onFail to receive a non-null exception.
        val errorCode = exception!!.code

        Logger.d(
            LOG_TAG,
            "onLastLoggedInLoginFailed, exception.code=$errorCode"
        )

        // Codes 110 and 101 return at once with whatever token came back, and no token, provider
        // or IdP state is changed for them.
        if (errorCode == 110 || errorCode == 101) {
            callback.onCallback(authToken, exception)
            return
        }

        // 오류의 내역에 따라 토큰 및 로그인 값 정리
        if (needLastLoggedInData || !isAlreadyLoggedInIgnored(credential)) {
            // Cleanup runs when called from loginWithLastToken, or when the credential does not
            // ask to keep an existing session. Example: a logged-in user whose
            // loginWithIdPCredential carries ignore_already_logged_in=true skips all of it and
            // keeps the session.
            Logger.d(LOG_TAG, "shouldClearAuthToken: $shouldClearAuthToken")
            if (shouldClearAuthToken) {
                Logger.d(LOG_TAG, "Reset AuthToken to null.")
                clearAuthToken()
            }

            Logger.d(
                LOG_TAG,
                "shouldResetLastLoggedInProvider: $shouldResetLastLoggedInProvider"
            )
            if (shouldResetLastLoggedInProvider) {
                Logger.d(
                    LOG_TAG,
                    "Reset last logged in provider to null."
                )

                // A null code leaves the stored third IdP code as it is; the code is removed only
                // if clearAuthToken ran above.
                setLastLoggedInProvider(null, null)
            }

            Logger.d(
                LOG_TAG,
                "Try to logout ($providerName)"
            )
            // The provider is logged out whenever cleanup runs, even when neither flag was set.
            authProviderManager!!.logoutProvider(activity, providerName, null)
        }

        // Code 7 goes through handleBanError, which delivers null data. Every other error returns
        // the handler's token together with the exception.
        if (errorCode == GamebaseError.BANNED_MEMBER) {
            handleBanError(activity, exception, callback)
        } else {
            callback.onCallback(authToken, exception)
        }
    }

    private fun isAlreadyLoggedInIgnored(credential: AuthProviderCredential?): Boolean {
        // Both conditions are needed: a non-empty current user id from Gamebase.getUserID() and a
        // true ignore_already_logged_in entry in the credential.
        return !StringUtil.isNullOrEmpty(Gamebase.getUserID())
                && isIgnoreAlreadyLoggedIn(credential)
    }

    private fun handleBanError(
        activity: Activity?,
        exception: GamebaseException?,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        // The dialog is used only when it is enabled, a dialog exists and the exception carries
        // ban data. Otherwise the error is returned at once.
        val banInfo = BanInfo.from(exception)
        if (banDialogEnabled) {
            val banDialog = banDialog
            if (banDialog != null && banInfo != null) {
                // The callback waits until the dialog calls its completion lambda, so the caller
                // gets the ban error only after the dialog is done.
                banDialog.show(activity, banInfo) {
                    invokeCallbackWithError(callback, exception)
                }
                return
            }
        }
        callback.onCallback(null, exception)
    }

    /********************************************************************
     *
     * Logout Methods
     */

    /**
     * @param activity         current activity
     * @param updatingOptions  logout options
     * @param originalCallback callback
     */
    fun logout(
        activity: Activity?,
        updatingOptions: Map<String, Any?>?,
        originalCallback: GamebaseCallback?
    ) {
        Logger.d(LOG_TAG, "logout()")

        // Every exit uses this wrapper, so the logout outcome becomes the last auth exception.
        val callback = wrapCallback(originalCallback)

        // Logging out with no session returns code 2 and changes nothing.
        if (!isLoggedIn()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth",
                2
            )
            callback.onCallback(error)
            return
        }

        val userId = userId
        val accessToken = accessToken
        Logger.i(LOG_TAG, "userId: $userId")
        Logger.i(LOG_TAG, "accessToken: " + maskToken(accessToken))
        // Guards the values captured for the server logout, which runs asynchronously after the
        // IdP logout.
        ValidationUtil.checkNotNull(userId, "userId")
        ValidationUtil.checkNotNull(accessToken, "accessToken")

        // skip_expire_gamebase_token=true ends the session on the device only: there is no IdP
        // logout and no server request, yet the caller still gets success. The value must be a
        // Boolean because of the cast.
        if (updatingOptions != null && updatingOptions.containsKey("skip_expire_gamebase_token")
            && updatingOptions["skip_expire_gamebase_token"] as Boolean
        ) {
            onLogoutComplete(activity)
            invokeEmptyCallback(callback, null)
            return
        }

        // Shown only when there is an activity, matching onLogoutComplete, which hides the
        // indicator only in that case.
        if (activity != null) {
            showLoadingIndicator(loadingIndicator, activity, updatingOptions)
        }
        // Logout runs in two stages: the IdP logout through logoutFromIdp, then the server logout
        // in onLogoutFromIdpResult, which runs whatever the IdP result was.
        logoutFromIdp(activity, updatingOptions, GamebaseCallback { exception ->
            onLogoutFromIdpResult(
                userId, accessToken, activity, callback, exception
            )
        })
    }

    /**
     * @param activity         current activity
     * @param originalCallback callback
     */
    fun withdraw(activity: Activity?, originalCallback: GamebaseCallback?) {
        Logger.d(LOG_TAG, "withdraw()")
        val callback = wrapCallback(originalCallback)

        // If a user is not logged in, just return logged out error.
        if (!isLoggedIn()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth",
                2
            )
            callback.onCallback(error)
            return
        }

        val userId = userId
        val accessToken = accessToken
        Logger.i(LOG_TAG, "userId: $userId")
        Logger.i(LOG_TAG, "accessToken: " + maskToken(accessToken))
        ValidationUtil.checkNotNull(userId, "userId")
        ValidationUtil.checkNotNull(accessToken, "accessToken")

        // Unlike logout, the indicator is shown even without an activity, and onWithdrawComplete
        // always hides it.
        showLoadingIndicator(loadingIndicator, activity)
        // The server withdrawal comes first. Provider withdrawal and local cleanup happen in
        // onWithdrawComplete, and only after the server reports success.
        withdrawalHandler!!.withdraw(userId, accessToken) { exception ->
            onWithdrawComplete(activity, callback, exception)
        }
    }

    /********************************************************************
     *
     * Mapping Methods
     */
    /**
     * @param activity         current activity
     * @param providerName     provider name to add
     * @param additionalData   additional provider login data
     * @param originalCallback callback
     */
    fun addMappingWithIdPLogin(
        activity: Activity?,
        providerName: String?,
        additionalData: Map<String, Any?>?,
        originalCallback: GamebaseDataCallback<AuthToken>
    ) {
        Logger.d(LOG_TAG, "addMapping($providerName)")

        // Mapping adds another provider to the current user, so a session is required, and its
        // user id and token are captured before any asynchronous step.
        val callback: GamebaseDataCallback<AuthToken> =
            wrapDataCallback(originalCallback)

        // Check logged in
        if (!isLoggedIn()) {
            val error =
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    2
                )
            callback.onCallback(null, error)
            return
        }

        val userId = userId
        val accessToken = accessToken
        ValidationUtil.checkNotNull(userId, "userId")
        ValidationUtil.checkNotNull(accessToken, "accessToken")
        Logger.v(LOG_TAG, "userId: $userId")
        Logger.v(LOG_TAG, "accessToken: " + maskToken(accessToken))

        // Check login in progress
        if (isLoginInProgress()) {
            Logger.w(
                LOG_TAG,
                ("Previous login process is not finished."
                        + " Try to login after that previous one is finished.")
            )
            invokeCallbackWithError(
                callback,
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3010
                )
            )
            return
        }

        // Set before any provider logout or login, so a login attempted while the mapping runs is
        // refused.
        startAuthProcess()

        // Deferred so it can run either directly or after a provider logout. It uses the user id
        // and token captured above, not values read later.
        val runnable = Runnable {
            loginAfterProviderLogout(
                activity,
                providerName,
                additionalData,
                callback,
                userId,
                accessToken
            )
        }

        // The flag is consumed here: it is reset first, and if the adding provider equals the last
        // logged-in provider (ignoring case) the login runs at once. Otherwise that provider is
        // logged out first and the login runs whatever the logout result. Example: with the flag
        // set, adding provider A while the last provider is guest logs A out, then logs in with A.
        if (isSkipIdpLogout) {
            setSkipIdpLogout(false)
            if (providerName!!.equals(Gamebase.getLastLoggedInProvider(), ignoreCase = true)) {
                runnable.run()
                return
            }
            authProviderManager!!.logoutProvider(activity, providerName) { exception ->
                runAfterProviderLogout(runnable, exception)
            }
        } else {
            runnable.run()
        }
    }

    /**
     * @param activity         current activity
     * @param credential       provider credential to add
     * @param originalCallback callback
     */
    fun addMappingWithIdPCredential(
        activity: Activity?,
        credential: AuthProviderCredential?,
        originalCallback: GamebaseDataCallback<AuthToken>
    ) {
        // A null credential is answered with code 3. Its provider name selects the configuration
        // below and is later passed as the provider for the saved login state.
        val providerName = credential?.getProviderName()
        Logger.d(LOG_TAG, "addMapping with IdP Credential($providerName)")

        val callback: GamebaseDataCallback<AuthToken> =
            wrapDataCallback(originalCallback)
        if (credential == null) return invokeCallbackWithError(callback, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseAuth", 3, "'providerCredential' is null"))

        // Check logged in
        if (!isLoggedIn()) {
            val error =
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    2
                )
            callback.onCallback(null, error)
            return
        }

        val userId = userId
        val accessToken = accessToken
        ValidationUtil.checkNotNull(userId, "userId")
        ValidationUtil.checkNotNull(accessToken, "accessToken")
        Logger.v(LOG_TAG, "userId: " + (userId ?: "null"))
        Logger.v(LOG_TAG, "accessToken: " + maskToken(accessToken))

        // Unlike the IdP-login variant, no provider login or logout happens here; the supplied
        // credential goes straight to the server mapping request.
        val config = authProviderManager!!.getConfiguration(providerName)
        // Check login in progress
        if (isLoginInProgress()) {
            Logger.e(
                LOG_TAG,
                "Previous login process is not finished."
                        + " Try to login after that previous one is finished."
            )
            invokeCallbackWithError(
                callback,
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3010
                )
            )
            return
        }
        startAuthProcess()
        loginWithProviderConfig(
            activity, providerName, userId, accessToken, config, credential, callback
        )
    }

    /*
     * addMappingWithIdPCredential()
     * addMappingWithIdPLogin()
     * */
    private fun loginWithProviderConfig(
        activity: Activity?,
        lastLoggedInProviderName: String?,
        currentUserId: String?,
        currentUserAccessToken: String?,
        config: AuthProviderConfiguration?,
        credential: AuthProviderCredential?,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        // This third IdP code is what onMappingAdded saves as the last third IdP code when the
        // current user is a guest. A provider with no configuration is answered with 3202.
        if (config == null) return invokeCallbackWithError(callback, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseAuth", 3202, lastLoggedInProviderName))
        val addingProviderName = config.getThirdIdPCode()

        showLoadingIndicator(loadingIndicator, activity, credential!!.getParameters())

        // The inner callback below only hides the indicator and does the failure cleanup; the
        // shared success and error delivery lives in createMappingCallback.
        val mappingCallback = createMappingCallback(
            lastLoggedInProviderName, addingProviderName, callback
        )

        mappingHandler!!.addMapping(currentUserId, currentUserAccessToken, config,
            credential, object : MappingHandler.AddMappingCallback {
                override fun onSuccess(authToken: AuthToken?) {
                    hideLoadingIndicator(loadingIndicator)
                    mappingCallback.onSuccess(authToken)
                }

                override fun onFail(authToken: AuthToken?, exception: GamebaseException?) {
                    hideLoadingIndicator(loadingIndicator)
                    if (exception != null) {
                        val rootExceptionCode =
                            exception.code
                        // Codes 110 and 101 skip the provider logout and ErrorHandler and are
                        // forwarded directly.
                        if (rootExceptionCode == 110
                            || rootExceptionCode == 101
                        ) {
                            mappingCallback.onFail(authToken, exception)
                            return
                        }

                        // On 3302 the provider stays logged in and skipIdpLogout is set for the
                        // next IdP-login mapping. Any other code logs out the provider in
                        // lastLoggedInProviderName, which callers fill with the provider being
                        // added.
                        if (rootExceptionCode == GamebaseError.AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER) {
                            setSkipIdpLogout(true)
                        } else if (authProviderManager != null) {
                            authProviderManager!!.logoutProvider(activity, lastLoggedInProviderName, null)
                        }

                        // ErrorHandler receives every failure except 110 and 101 before the
                        // caller is told.
                        ErrorHandler.handleError(exception)
                    }
                    mappingCallback.onFail(authToken, exception)
                }
            })
    }

    /**
     * @param activity           current activity
     * @param credential         provider credential to add
     * @param forcingMappingKey  forcing mapping key
     * @param originalCallback   callback
     */
    fun addMappingForciblyWithIdPCredential(
        activity: Activity?,
        credential: AuthProviderCredential,
        forcingMappingKey: String?,
        originalCallback: GamebaseDataCallback<AuthToken>
    ) {
        // Forced mapping sends forcingMappingKey with the credential through addMappingForcibly.
        // User id and token are read before the login check here, so they are logged even when the
        // check then fails.
        val callback = wrapDataCallback(originalCallback)

        val providerName = credential.getProviderName()
        Logger.d(
            LOG_TAG,
            "addMappingForcibly with IdP Credential($providerName)"
        )
        Logger.i(LOG_TAG, "forcingMappingKey: $forcingMappingKey")

        val userId = userId
        val accessToken = accessToken
        Logger.i(LOG_TAG, "userId: $userId")
        Logger.i(LOG_TAG, "accessToken: " + maskToken(accessToken))
        // Check logged in
        if (!isLoggedIn()) {
            val error =
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    2
                )
            callback.onCallback(null, error)
            return
        }

        // Check login in progress
        if (isLoginInProgress()) {
            Logger.e(
                LOG_TAG,
                ("Previous login process is not finished."
                        + " Try to login after that previous one is finished.")
            )
            val error =
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3010
                )
            callback.onCallback(null, error)
            return
        }

        // No provider login happens here; the credential goes directly into
        // addMappingWithProviderConfig, which calls addMappingForcibly.
        startAuthProcess()
        val config =
            authProviderManager!!.getConfiguration(providerName)
        Logger.v(LOG_TAG, "authProviderConfiguration: $config")

        addMappingWithProviderConfig(
            activity, providerName, userId, accessToken, forcingMappingKey, config,
            credential, callback
        )
    }

    /**
     * Follows the same steps as addMappingWithIdPLogin, including the skipIdpLogout handling, but
     * the final request is addMappingForcibly with forcingMappingKey.
     */
    fun addMappingForciblyWithIdPLogin(
        activity: Activity?,
        providerName: String?,
        forcingMappingKey: String?,
        additionalData: Map<String, Any?>?,
        originalCallback: GamebaseDataCallback<AuthToken>
    ) {
        val callback = wrapDataCallback(originalCallback)

        Logger.d(
            LOG_TAG,
            "addMappingForcibly with IdP Login($providerName)"
        )
        Logger.i(LOG_TAG, "forcingMappingKey: $forcingMappingKey")
        Logger.i(
            LOG_TAG,
            "additionalProviderInfo: $additionalData"
        )

        val userId = userId
        val accessToken = accessToken

        Logger.i(LOG_TAG, "userId: $userId")
        Logger.i(LOG_TAG, "accessToken: " + maskToken(accessToken))

        if (!isLoggedIn()) {
            val error =
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    2
                )
            callback.onCallback(null, error)
            return
        }
        if (isLoginInProgress()) {
            Logger.e(
                LOG_TAG,
                ("Previous login process is not finished."
                        + " Try to login after that previous one is finished.")
            )
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth",
                3010
            )
            callback.onCallback(null, error)
            return
        }

        startAuthProcess()

        val runnable = Runnable {
            addMappingAfterProviderLogout(
                activity, providerName, additionalData, callback, userId, accessToken, forcingMappingKey
            )
        }

        // The flag is consumed and reset here too, so whichever IdP-login mapping runs next after
        // a 3302 failure is the one that sees it.
        if (isSkipIdpLogout) {
            setSkipIdpLogout(false)
            if (providerName!!.equals(Gamebase.getLastLoggedInProvider(), ignoreCase = true)) {
                runnable.run()
                return
            }
            authProviderManager!!.logoutProvider(activity, providerName) { exception ->
                runAfterLogout(runnable, exception)
            }
        } else {
            runnable.run()
        }
    }

    /*
     * addMappingForciblyWithIdPLogin()
     * */
    private fun addMappingAfterProviderLogout(
        activity: Activity?, providerName: String?, providerInfo: Map<String, Any?>?,
        callback: GamebaseDataCallback<AuthToken>, currentUserId: String?,
        currentUserAccessToken: String?, forcingMappingKey: String?
    ) {
        // The provider login comes first. onProviderMappingResult stops on a provider failure and
        // otherwise passes the credential to addMappingWithProviderConfig.
        authProviderManager!!.login(
            activity, providerName, providerInfo
        ) { credential, exception ->
            onProviderMappingResult(
                providerName,
                callback,
                activity,
                currentUserId,
                currentUserAccessToken,
                forcingMappingKey,
                credential,
                exception
            )
        }
    }

    /**
     * @param activity         current activity
     * @param ticket           forcing mapping ticket
     * @param originalCallback callback
     */
    fun addMappingForciblyWithTicket(
        activity: Activity?,
        ticket: ForcingMappingTicket?,
        originalCallback: GamebaseDataCallback<AuthToken>
    ) {
        val callback = wrapDataCallback(originalCallback)

        Logger.d(
            LOG_TAG,
            "addMappingForcibly with ForcingMappingTicket"
        )

        // Check logged in
        if (!isLoggedIn()) {
            val error =
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    2
                )
            callback.onCallback(null, error)
            return
        }

        val userId = userId
        val accessToken = accessToken
        Logger.v(LOG_TAG, "currentUserId: $userId")
        Logger.v(LOG_TAG, "currentUserAccessToken: " + maskToken(accessToken))

        // A null ticket is rejected with code 3. Otherwise the ticket's idPCode names the provider
        // used for the configuration lookup and for the login state saved on success.
        val providerName: String?
        if (ticket == null) {
            val message = "forcingMappingTicket is null!"
            invokeCallbackWithError(
                callback,
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3,
                    message
                )
            )
            return
        } else {
            providerName = ticket.idPCode
            Logger.v(LOG_TAG, "providerName: $providerName")
            Logger.v(LOG_TAG, "forcingMappingTicket: $ticket")
        }

        // Check login in progress
        if (isLoginInProgress()) {
            Logger.e(
                LOG_TAG,
                "Previous process is not finished. Try after that previous one is finished."
            )
            val error =
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3010
                )
            callback.onCallback(null, error)
            return
        }

        startAuthProcess()

        val config =
            authProviderManager!!.getConfiguration(providerName)
        Logger.v(LOG_TAG, "authProviderConfiguration: $config")

        // A ticket whose provider has no configuration is answered with 3202.
        if (config == null) return invokeCallbackWithError(callback, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseAuth", 3202, providerName))
        val addingProviderName = config.getThirdIdPCode()

        showLoadingIndicator(loadingIndicator, activity)

        val mappingCallback = createMappingCallback(
            providerName,
            addingProviderName,
            callback
        )
        // The ticket takes the place of both the credential and the forcing key. Failures skip the
        // provider logout and the ErrorHandler step that the credential variants perform and
        // go straight to the mapping callback.
        mappingHandler!!.addMappingForciblyWithTicket(userId, accessToken, ticket, object : MappingHandler.AddMappingCallback {

            override fun onSuccess(authToken: AuthToken?) {
                hideLoadingIndicator(loadingIndicator)
                mappingCallback.onSuccess(authToken)
            }

            override fun onFail(authToken: AuthToken?, exception: GamebaseException?) {
                hideLoadingIndicator(loadingIndicator)
                mappingCallback.onFail(authToken, exception)
            }
        })
    }


    /**
     * @param activity         current activity
     * @param providerName     provider name to delete
     * @param originalCallback callback
     */
    fun removeMapping(activity: Activity?, providerName: String?, originalCallback: GamebaseCallback?) {
        Logger.d(LOG_TAG, "removeMapping($providerName)")

        val callback = wrapCallback(originalCallback)

        // Check logged in
        if (!isLoggedIn()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth",
                2
            )
            callback.onCallback(error)
            return
        }

        val lastLoggedInProviderName = lastLoggedInProvider
        val userId = userId
        val accessToken = accessToken
        Logger.i(LOG_TAG, "lastLoggedInProvider: $lastLoggedInProviderName")
        Logger.i(LOG_TAG, "userId: $userId")
        Logger.i(LOG_TAG, "accessToken: " + maskToken(accessToken))

        ValidationUtil.checkNotNull(userId, "userId")
        ValidationUtil.checkNotNull(accessToken, "accessToken")


        // Check login in progress
        if (isLoginInProgress()) {
            Logger.e(
                LOG_TAG,
                ("Previous login process is not finished."
                        + " Try to login after that previous one is finished.")
            )
            callback.onCallback(
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    3010
                )
            )
            return
        }

        startAuthProcess()
        showLoadingIndicator(loadingIndicator, activity)

        // On success the server returns the updated token. onMappingRemoved copies its mapping
        // list into the session and logs the removed provider out, and then the caller gets null.
        mappingHandler!!.removeMapping(
            providerName, userId, accessToken, object : MappingHandler.RemoveMappingCallback {

                override fun onSuccess(authToken: AuthToken?) {
                    hideLoadingIndicator(loadingIndicator)
                    onMappingRemoved(activity, providerName, authToken)
                    callback.onCallback(null)
                }

                // A failure leaves both the session and the provider login as they were.
                override fun onFail(authToken: AuthToken?, exception: GamebaseException?) {
                    hideLoadingIndicator(loadingIndicator)
                    callback.onCallback(exception)
                }
            })
    }


    /********************************************************************
     *
     * Temporary Withdrawal Methods
     */
    fun requestTemporaryWithdrawal(originalCallback: GamebaseDataCallback<TemporaryWithdrawalInfo>?) {
        // There is no in-progress check or startAuthProcess here, but the wrapper still stores the
        // outcome as the last auth exception.
        val callback = wrapDataCallback(originalCallback)

        Logger.d(LOG_TAG, "requestTemporaryWithdrawal()")
        if (!isLoggedIn()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth",
                2
            )
            callback.onCallback(null, error)
            return
        }

        val userId = userId
        val accessToken = accessToken
        // The result is handled in onRequestTemporaryWithdrawal, which forwards the info only on
        // success.
        temporaryWithdrawalHandler!!.requestTemporaryWithdrawal(userId, accessToken) { info, exception ->
            onRequestTemporaryWithdrawal(callback, info, exception)
        }
    }

    fun cancelTemporaryWithdrawal(originalCallback: GamebaseCallback?) {
        val callback = wrapCallback(originalCallback)
        Logger.d(LOG_TAG, "cancelTemporaryWithdrawal()")
        if (!isLoggedIn()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth",
                2
            )
            callback.onCallback(error)
            return
        }

        val userId = userId
        val accessToken = accessToken
        // Uses the same user id and token captured above, and the result is handled in
        // onCancelTemporaryWithdrawal.
        temporaryWithdrawalHandler!!.cancelTemporaryWithdrawal(userId, accessToken) { exception ->
            onCancelTemporaryWithdrawal(callback, exception)
        }
    }


    /********************************************************************
     * Account Transfer expanding API
     */

    /**
     * Transfers the account and logs in as guest.
     * Not allowed when a user other than guest is logged in.
     *
     * @param originalCallback callback
     */
    fun transferAccountWithIdPLogin(
        providerName: String?, providerPageText: String?,
        originalCallback: GamebaseDataCallback<AuthToken>?
    ) {
        Logger.d(LOG_TAG, "transferAccountWithIdPLogin()")

        val callback = wrapDataCallback(originalCallback)
        // Allowed when no one is logged in or the current session is guest, compared ignoring
        // case. A session with another provider gets code 9 with that provider's name.
        if (isLoggedIn() && !lastLoggedInProvider!!.equals("guest", ignoreCase = true)) {
            val error = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseAuth",
                9,
                lastLoggedInProvider)
            Logger.w(LOG_TAG, error.message)
            callback.onCallback(null, error)
            return
        }

        val config = authProviderManager!!.getConfiguration("guest")
        val accessToken = if (isLoggedIn()) accessToken else null
        Logger.i(LOG_TAG, "access token: " + maskToken(accessToken))

        // The credential carries the guest IdP access token held by AuthProviderManager, with
        // provider name guest and no other data.
        val guestIdpAccessToken = AuthProviderManager.getGuestIdPAccessToken()
        Logger.i(LOG_TAG, "Guest IdP access token: " + maskToken(guestIdpAccessToken))

        val providerCredential = AuthProviderCredential(
            "guest",
            guestIdpAccessToken, null
        )


        // The guest configuration is checked after the credential is built; without a
        // configuration the caller gets 3202 naming guest.
        if (config == null) {
            Logger.d(LOG_TAG, "Invalid provider initSettings")

            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseAuth", 3202,
                "guest"))
            return
        }

        transferAccountHandler!!.requestTransferAccountWithIdpLogin(providerName, providerPageText, config,
            providerCredential, object : TransferAccountApi.AuthTokenCallback {
                // A successful transfer becomes a guest session: the provider is set to guest, the
                // returned token is saved and listeners are notified with no third IdP code.
                override fun onSuccess(authToken: AuthToken?) {
                    onGuestLoginSucceeded("guest", authToken)
                    callback.onCallback(authToken, null)
                }

                override fun onFailure(authToken: AuthToken?, exception: GamebaseException?) {
                    // On 101 (timeout) the WebSocket link is reset before the error is reported.
                    // onFailure requires a non-null exception.
                    if (exception!!.code == 101) {
                        WebSocketClient.getInstance().reset()
                    }
                    Logger.d(LOG_TAG, exception.toString())
                    callback.onCallback(authToken, exception)
                }
            })
    }


    /**
     * @param originalCallback callback
     */
    fun askTransferAccountInfo(originalCallback: GamebaseDataCallback<TransferAccountInfo>?) {
        val callback = wrapDataCallback(originalCallback)
        Logger.d(LOG_TAG, "askTransferAccount()")
        if (!isLoggedIn()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth",
                2
            )
            callback.onCallback(null, error)
            return
        }

        val userId = userId
        val accessToken = accessToken

        // Success and failure both forward the info object; on failure it is passed along with the
        // exception.
        transferAccountHandler!!.queryTransferAccount(userId!!, accessToken, object : TransferAccountApi.TransferAccountQueryCallback {
            override fun onSuccess(info: TransferAccountInfo?) {
                callback.onCallback(info, null)
            }

            override fun onFailure(info: TransferAccountInfo?, exception: GamebaseException?) {
                Logger.d(LOG_TAG, exception!!.toString())
                callback.onCallback(info, exception)
            }
        })
    }

    /**
     * @param originalCallback callback
     */
    fun askTransferAccountForUser(originalCallback: GamebaseDataCallback<TransferAccountInfo>) {
        val callback = wrapDataCallback(originalCallback)
        Logger.d(LOG_TAG, "askTransferAccount()")
        if (!isLoggedIn()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAuth",
                2
            )
            callback.onCallback(null, error)
            return
        }

        val userId = userId
        val accessToken = accessToken

        // Same flow as askTransferAccountInfo, but it calls askTransferAccount with its own
        // callback type.
        transferAccountHandler!!.requestIssueTransferAccount(userId!!, accessToken, object : TransferAccountApi.TransferAccountIssueCallback {

            override fun onSuccess(transferAccoutList: TransferAccountInfo?) {
                callback.onCallback(transferAccoutList, null)
            }

            override fun onFailure(transferAccoutList: TransferAccountInfo?, exception: GamebaseException?) {
                Logger.d(LOG_TAG, exception!!.toString())
                callback.onCallback(transferAccoutList, exception)
            }

        })
    }


    /**
     * @param configuration renew configuration
     * @param originalCallback callback
     */
    fun renewTransferAccount(
        configuration: TransferAccountRenewConfiguration?,
        originalCallback: GamebaseDataCallback<TransferAccountInfo>
    ) {
        val callback = wrapDataCallback(originalCallback)
        Logger.d(LOG_TAG, "renewTransferAccount()")

        // User id and token are read before the login check; when not logged in the method returns
        // before using them.
        val userId = userId
        val accessToken = accessToken
        // Check logged in
        if (!isLoggedIn()) {
            val error =
                GamebaseError.newError(
                    "com.pridalio.android.gamebase.GamebaseAuth",
                    2
                )
            callback.onCallback(null, error)
            return
        }

        // The configuration is passed to the handler, which reads it at once, so it must be non-null.
        transferAccountHandler!!.renewTransferAccount(userId!!, accessToken, configuration!!, object : TransferAccountApi.TransferAccountRenewCallback {

            override fun onSuccess(transferAccoutList: TransferAccountInfo?) {//Renew
                callback.onCallback(transferAccoutList, null)
            }

            override fun onFailure(transferAccoutList: TransferAccountInfo?, exception: GamebaseException?) {
                Logger.d(LOG_TAG, exception!!.toString())
                callback.onCallback(transferAccoutList, exception)
            }
        })
    }

    /**
     * @return current mapped providerName list
     */
    val authMappingKeys: List<String>?
        get() = getOrCreateAuthToken().authMappingInfoKeyList


    /********************************************************************
     *
     * Auth event listener methods
     */
    fun addAuthListener(listener: AuthListener) {
        // Adding the same listener twice has no effect, because the set ignores duplicates.
        authListeners.add(listener)
    }

    fun removeAuthListener(listener: AuthListener) {
        authListeners.remove(listener)
    }

    fun clearAuthListeners() {
        authListeners.clear()
    }

    /**
     * Both receivers get every result. The ?. calls let this run before initialize, or when
     * banDialog is null.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        authProviderManager?.onActivityResult(requestCode, resultCode, data)
        banDialog?.onActivityResult(requestCode, resultCode, data)
    }

    private fun saveLoginState(
        providerName: String?,
        authToken: AuthToken?,
        lastLoggedInThirdIdPCode: String?
    ) {
        // Provider and third IdP code are persisted first, then the token, then listeners are
        // notified, so a listener that reads lastLoggedInProvider or accessToken already sees the
        // new values.
        setLastLoggedInProvider(providerName, lastLoggedInThirdIdPCode)
        setAuthToken(authToken)
        notifyAuthListeners(authToken, providerName, lastLoggedInThirdIdPCode)
    }

    private fun onMappingRemoved(activity: Activity?, providerName: String?, authToken: AuthToken?) {
        // Only the mapping list is replaced; the session's user id and access token stay as they
        // are. The returned token must be non-null.
        getOrCreateAuthToken().authMappingList = authToken!!.authMappingList

        authProviderManager!!.logoutProvider(activity, providerName, null)
    }

    /*
     * withdraw()
     * */
    private fun logoutProviderCallback(activity: Activity?, callback: GamebaseCallback) {
        // Withdraws every provider the manager knows, not only the last logged-in one.
        authProviderManager!!.withdrawProviders(
            activity, authProviderManager!!.getProviderNames(), callback
        )
    }

    /*
     * withdraw()
     * */
    private fun clearLoginState() {
        clearAuthToken()

        // Listeners receive the emptied token that clearAuthToken put in place, together with a
        // null provider name.
        notifyAuthTokenChanged(authToken, null)
    }

    private fun onLogoutComplete(activity: Activity?) {
        // Does the same cleanup as clearLoginState and also hides the indicator; the activity
        // check matches the one in logout that decides whether to show it.
        clearAuthToken()
        if (activity != null) {
            hideLoadingIndicator(loadingIndicator)
        }

        notifyAuthTokenChanged(authToken, null)
    }

    /*
     * logout()
     * */
    private fun logoutFromIdp(
        activity: Activity?, options: Map<String, Any?>?,
        callback: GamebaseCallback
    ) {
        // IdP logout is skipped only when skip_idp_logout is present and true. Example: null or
        // empty options log out of every provider, while {skip_idp_logout=true} goes straight to
        // the server logout.
        val shouldLogoutFromIdp = options == null
                || !options.containsKey("skip_idp_logout") || !(options["skip_idp_logout"] as Boolean)
        // IdP logout
        if (shouldLogoutFromIdp) {
            authProviderManager!!.logoutProviders(activity, authProviderManager!!.getProviderNames(), callback)
        } else {
            // IdP 로그아웃을 건너뛰어도 Gamebase 로그아웃은 계속 진행함
            callback.onCallback(null)
        }
    }

    private fun getLastAuthException(): GamebaseException? {
        return lastAuthException
    }

    private fun clearAuthToken() {
        Logger.d(LOG_TAG, "clearAuthToken()")

        // The third IdP code is removed together with the token, so a later login without a code
        // cannot inherit the old one. The last provider name is kept.
        removeLastLoggedInThirdIdPCode()
        setAuthToken(null)
    }

    private fun startAuthProcess() {
        setLoginInProgress(true)
    }


    /********************************************************************
     *
     * Loading Indicator Methods
     */
    private fun showLoadingIndicator(indicator: LoadingIndicator?, activity: Activity?) {
        // Overload without options, so the indicator is always shown.
        showLoadingIndicator(indicator, activity, null)
    }

    private fun showLoadingIndicator(
        indicator: LoadingIndicator?,
        activity: Activity?,
        options: Map<String, Any?>?
    ) {
        // show_loading_animation 옵션이 false 이면 표시하지 않음
        if (options != null && options.isNotEmpty() &&
            (if (options.containsKey("show_loading_animation")) !(options["show_loading_animation"] as Boolean) else false)
        ) {
            return
        }
        // The indicator must be non-null, which holds once initialize has created it. Example:
        // null options or {show_loading_animation=true} reach this line, while
        // {show_loading_animation=false} returns above.
        indicator!!.show(activity)
    }

    private fun hideLoadingIndicator(indicator: LoadingIndicator?) {
        // dismiss is called even when options kept the indicator hidden. The indicator created by
        // initialize is required here as well.
        indicator!!.dismiss()
    }

    private fun getOrCreateAuthToken(): AuthToken {
        if (authToken == null) { // auth token 이 없는 경우는 새로 생성해서 전달함
            authToken = AuthToken()
        }
        return authToken!!
    }

    private fun setAuthToken(token: AuthToken?) {
        // null becomes an empty AuthToken, so authToken is never null right after this call. The
        // resulting gamebase token is persisted in both cases.
        authToken = token ?: AuthToken()

        saveGamebaseToken(authToken!!.gamebaseToken)
    }

    private fun notifyAuthTokenChanged(
        authToken: AuthToken?, providerName: String?
    ) {
        // Token-change notifications carry no third IdP code.
        notifyAuthListeners(authToken, providerName, null)
    }

    private fun notifyAuthListeners(
        authToken: AuthToken?,
        providerName: String?,
        lastLoggedInThirdIdPCode: String?
    ) {
        for (listener in authListeners) {
            // Only listeners that implement AuthTokenListener are called; other AuthListener types
            // in the set are skipped.
            if (listener is AuthTokenListener) {
                listener.onAuthTokenUpdate(
                    authToken,
                    providerName,
                    lastLoggedInThirdIdPCode
                )
            }
        }
    }

    /**
     * Both accessors lock on this instance, so reads and writes of the flag from different threads
     * see each other's updates.
     */
    @Synchronized
    private fun isLoginInProgress(): Boolean {
        return loginInProgress
    }

    @Synchronized
    private fun setLoginInProgress(loginInProgress: Boolean) {
        this.loginInProgress = loginInProgress
    }

    private fun setLastLoggedInProvider(providerName: String?, thirdIdPCode: String?) {
        Logger.d(
            LOG_TAG,
            "setLastLoggedInProvider($providerName, " + (thirdIdPCode ?: "null") + ")"
        )

        // The provider name is always written, even when null, but the code is written only when
        // it is non-empty. Example: (guest, null) updates the provider and keeps the previous code
        // both in memory and in preferences.
        PreferencesUtil.putString(
            "auth_last_logged_in_provider",
            providerName
        )
        if (!StringUtil.isNullOrEmpty(thirdIdPCode)) {
            PreferencesUtil.putEncryptedString(
                "auth_last_logged_in_third_idp_code",
                thirdIdPCode
            )
            lastLoggedInThirdIdPCode = thirdIdPCode
        }
        lastLoggedInProvider = providerName
    }

    private fun removeLastLoggedInThirdIdPCode() {
        // Clears both the stored encrypted value and the in-memory copy.
        PreferencesUtil.remove(
            "auth_last_logged_in_third_idp_code"
        )
        lastLoggedInThirdIdPCode = null
    }

    /**
     * Read and reset by the two IdP-login mapping methods. It is set by loginWithProviderConfig on
     * code 3302 and by any caller of setSkipIdpLogout.
     */
    val isSkipIdpLogout: Boolean
        get() = skipIdpLogout

    fun setSkipIdpLogout(skipIdpLogout: Boolean) {
        this.skipIdpLogout = skipIdpLogout
    }

    // Set the last exception instance of the auth request
    private fun setLastAuthException(lastAuthException: GamebaseException?) {
        Logger.d(
            LOG_TAG,
            "setLastAuthException(" + (if (lastAuthException == null) "null" else lastAuthException.toString()) + ")"
        )
        // Overwritten on every wrapped callback, including with null on success.
        this.lastAuthException = lastAuthException
    }

    /*
     * addMappingWithIdPLogin()
     * */
    private fun onProviderLoginResult(
        providerName: String?, callback: GamebaseDataCallback<AuthToken>,
        activity: Activity?,
        currentUserId: String?,
        currentUserAccessToken: String?,
        credential: AuthProviderCredential?,
        exception: GamebaseException?
    ) {
        // A provider login failure stops the mapping. On success the provider's configuration is
        // looked up again by name and the request runs through loginWithProviderConfig.
        if (exception != null) { // Handle login failure
            Logger.d(LOG_TAG, "Login to provider $providerName failed.")
            callback.onCallback(null, exception)
            return
        }

        loginWithProviderConfig(
            activity, providerName, currentUserId, currentUserAccessToken,
            authProviderManager!!.getConfiguration(providerName), credential, callback
        )
    }


    /**
     * addMappingWithIdPLogin()
     * */
    private fun loginAfterProviderLogout(
        activity: Activity?,
        providerName: String?,
        options: Map<String, Any?>?,
        callback: GamebaseDataCallback<AuthToken>,
        currentUserId: String?,
        currentUserAccessToken: String?
    ) {
        // Runs the provider's login UI with the caller's additional data as options, then
        // continues in onProviderLoginResult with the captured user id and token.
        authProviderManager!!.login(
            activity, providerName, options
        ) { credential, exception ->
            onProviderLoginResult(
                providerName,
                callback,
                activity,
                currentUserId,
                currentUserAccessToken,
                credential,
                exception
            )
        }
    }

    /**
     * addMappingForciblyWithIdPCredential()
     * addMappingForciblyWithIdPLogin()
     * */
    private fun addMappingWithProviderConfig(
        activity: Activity?,
        lastLoggedInProviderName: String?,
        currentUserId: String?,
        currentUserAccessToken: String?,
        forcingMappingKey: String?,
        config: AuthProviderConfiguration?,
        credential: AuthProviderCredential?,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        // Shared by both forced-mapping paths. Unlike loginWithProviderConfig it does not set
        // skipIdpLogout on 3302, and any failure other than 110 or 101 logs the adding provider
        // out. A provider with no configuration is answered with 3202.
        if (config == null) return invokeCallbackWithError(callback, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseAuth", 3202, lastLoggedInProviderName))
        val addingProviderName = config.getThirdIdPCode()
        showLoadingIndicator(loadingIndicator, activity, credential!!.getParameters())

        val loginCallback = createMappingCallback(
            lastLoggedInProviderName,
            addingProviderName,
            callback
        )

        mappingHandler!!.addMappingForcibly(
            currentUserId, currentUserAccessToken, forcingMappingKey, config,
            credential, object : MappingHandler.AddMappingCallback {

                override fun onSuccess(authToken: AuthToken?) {
                    hideLoadingIndicator(loadingIndicator)
                    loginCallback.onSuccess(authToken)
                }

                override fun onFail(authToken: AuthToken?, exception: GamebaseException?) {
                    hideLoadingIndicator(loadingIndicator)
                    if (exception != null) {
                        val rootExceptionCode = exception.code
                        if (rootExceptionCode == 110
                            || rootExceptionCode == 101
                        ) {
                            loginCallback.onFail(authToken, exception)
                            return
                        }

                        if (authProviderManager != null) {
                            authProviderManager!!.logoutProvider(activity, lastLoggedInProviderName, null)
                        }
                        ErrorHandler.handleError(exception)
                    }

                    loginCallback.onFail(authToken, exception)
                }
            })
    }

    /**
     * transferAccountWithIdPLogin()
     * */
    private fun onGuestLoginSucceeded(lastLoggedInProviderName: String?, id: AuthToken?) {
        // Passing null as the third IdP code keeps whatever code is stored, and listeners are
        // notified without a code.
        setLastLoggedInProvider(lastLoggedInProviderName, null)
        setAuthToken(id)
        notifyAuthTokenChanged(id, lastLoggedInProviderName)
    }

    private fun onMappingAdded(
        lastLoggedInProviderName: String?,
        id: AuthToken?,
        addedProviderName: String?
    ) {
        // Only a guest session switches its login state to the newly mapped provider, saving the
        // provider name and third IdP code and notifying listeners. Every session then takes the
        // mapping list from the returned token. Example: a guest user who maps provider A ends
        // with A as lastLoggedInProvider, while a non-guest user only gets the updated list.
        val currentProvider = lastLoggedInProvider
        if (!StringUtil.isNullOrEmpty(currentProvider)
            && currentProvider!!.equals("guest",
                ignoreCase = true)
        ) {
            saveLoginState(lastLoggedInProviderName, id, addedProviderName)
        }
        getOrCreateAuthToken().authMappingList = id!!.authMappingList
    }

    private fun createMappingCallback(
        lastLoggedInProviderName: String?, addingProviderName: String?,
        callback: GamebaseDataCallback<AuthToken>
    ): MappingHandler.AddMappingCallback {
        // All mapping paths end here, so on success the state is always updated through
        // onMappingAdded before the caller sees the token. A failure forwards the token and the
        // exception unchanged.
        return object : MappingHandler.AddMappingCallback {

            override fun onSuccess(authToken: AuthToken?) {
                onMappingAdded(lastLoggedInProviderName, authToken, addingProviderName)

                callback.onCallback(authToken, null)
            }

            override fun onFail(authToken: AuthToken?, exception: GamebaseException?) {
                // onFail requires a non-null exception, because its code is logged with !!.
                Logger.d(
                    LOG_TAG,
                    "on AddMappingWithIdPCredential, exception.code=" + exception!!.code
                )
                callback.onCallback(authToken, exception)
            }

        }
    }

    /**
     * addMappingForciblyWithIdPLogin()
     * */
    private fun onProviderMappingResult(
        providerName: String?, callback: GamebaseDataCallback<AuthToken>,
        activity: Activity?, currentUserId: String?, currentUserAccessToken: String?,
        forcingMappingKey: String?, credential: AuthProviderCredential?, exception: GamebaseException?
    ) {
        // A provider login failure stops the forced mapping without changing any state.
        if (exception != null) { // Handle login failure
            Logger.d(LOG_TAG, "Login to provider $providerName failed.")
            callback.onCallback(null, exception)
            return
        }

        val config = authProviderManager!!.getConfiguration(providerName)
        Logger.v(LOG_TAG, "authProviderConfiguration: $config")

        addMappingWithProviderConfig(
            activity, providerName, currentUserId, currentUserAccessToken, forcingMappingKey,
            config, credential, callback
        )
    }

    private fun isIgnoreAlreadyLoggedIn(credential: AuthProviderCredential?): Boolean {
        // Same rule as isIgnoreAlreadyLoggedInOption, but read from the credential: true only when
        // the key exists and its value is a Boolean true.
        return credential != null && credential.hasKey("ignore_already_logged_in") && credential.getValue(
            "ignore_already_logged_in"
        ) as Boolean
    }

    private fun onLogoutFromIdpResult(
        currentUserId: String?, currentUserAccessToken: String?,
        activity: Activity?, callback: GamebaseCallback, exception: GamebaseException?
    ) {
        // The IdP logout exception is not examined; the server logout with the captured user id
        // and token always follows.
        logoutHandler!!.logout(currentUserId, currentUserAccessToken) { reportException ->
            onLogoutFinished(
                activity,
                callback,
                reportException
            )
        }
    }

    /*
     * logout()
     * */
    private fun onLogoutFinished(
        activity: Activity?,
        callback: GamebaseCallback,
        exception: GamebaseException?
    ) {
        // A failed server logout is only logged. Local state is cleared and the caller gets null
        // either way.
        if (!Gamebase.isSuccess(exception)) {
            Logger.w(LOG_TAG, exception.toString())
        }

        onLogoutComplete(activity)
        invokeEmptyCallback(callback, exception)
    }

    private fun loginWithIdPCredentialInternal(
        activity: Activity?, config: AuthProviderConfiguration?, credential: AuthProviderCredential?,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        // A provider with no configuration is answered with 3202. Its provider name, not the
        // credential's, is what gets saved as the last logged-in provider.
        if (config == null) return invokeCallbackWithError(callback, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseAuth", 3202, credential?.getProviderName()))
        val providerName = config.getProviderName()
        val thirdIdPCode = config.getThirdIdPCode()

        // An empty third IdP code removes the stored one before the request, because
        // setLastLoggedInProvider does not overwrite it with an empty value on success.
        if (StringUtil.isNullOrEmpty(thirdIdPCode)) {
            removeLastLoggedInThirdIdPCode()
        }

        showLoadingIndicator(loadingIndicator, activity, credential!!.getParameters())
        loginHandler!!.loginWithIdPCredential(config, credential, object : LoginHandler.IdPCredentialLoginCallback {

            override fun onSuccess(authToken: AuthToken?) {
                hideLoadingIndicator(loadingIndicator)
                // Login state is saved before the extra params and sub code, and the caller is
                // told last, so all persisted values are in place when the callback runs.
                saveLoginState(providerName, authToken, thirdIdPCode)
                try {
                    // Extra params and the sub code are stored for loginForLastLoggedIn, which
                    // reads authExtraParams and gamebase_sub_code on the next token login. Absent
                    // values remove the old entries, so a later re-login does not send stale ones.
                    if (credential.getExtraParams() != null) {
                        PreferencesUtil.putMap("authExtraParams", credential.getExtraParams())
                    } else {
                        PreferencesUtil.remove("authExtraParams")
                    }
                } catch (e: JSONException) {
                    Logger.e(LOG_TAG, e.toString())
                }

                if (credential.getSubCode() != null) {
                    PreferencesUtil.putString("gamebase_sub_code", credential.getSubCode())
                } else {
                    PreferencesUtil.remove("gamebase_sub_code")
                }

                callback.onCallback(authToken, null)
            }

            override fun onFail(authToken: AuthToken?, exception: GamebaseException?) {
                hideLoadingIndicator(loadingIndicator)

                val errorCode = exception!!.code
                Logger.d(
                    LOG_TAG,
                    "loginWithIdPCredential.onFail, exception.code=$errorCode"
                )
                // Codes 110 and 101 skip token clearing and the provider logout.
                if (errorCode == 110
                    || errorCode == 101
                ) {
                    callback.onCallback(authToken, exception)
                    return
                }

                // When an existing session is kept, the provider just used is logged out only if
                // it differs from the session's own provider. Otherwise the session is cleared and
                // the provider is logged out. Example: a guest session whose ignored login with
                // provider A fails logs A out and keeps guest.
                if (isAlreadyLoggedInIgnored(credential)) {
                    val lastLoggedInProvider = Gamebase.getLastLoggedInProvider()
                    if (!lastLoggedInProvider!!.equals(providerName, ignoreCase = true)) {
                        authProviderManager!!.logoutProvider(activity, providerName, null)
                    }
                } else {
                    clearAuthToken()
                    authProviderManager!!.logoutProvider(activity, providerName, null)
                }

                // Ban errors go to handleBanError only after the cleanup above, so the session is
                // already cleared or kept by the time the dialog appears.
                if (exception.code == GamebaseError.BANNED_MEMBER) {
                    handleBanError(activity, exception, callback)
                } else {
                    callback.onCallback(authToken, exception)
                }
            }

        })
    }

    /*
     * withdraw()
     * */
    private fun onWithdrawComplete(
        activity: Activity?,
        callback: GamebaseCallback,
        exception: GamebaseException?
    ) {
        // The indicator is hidden before either branch runs.
        hideLoadingIndicator(loadingIndicator)

        if (Gamebase.isSuccess(exception)) {
            // Local state is cleared before the provider withdrawals, and the caller gets null
            // whatever those return.
            clearLoginState()
            logoutProviderCallback(activity, GamebaseCallback { e -> invokeEmptyCallback(callback, e) })
        } else {
            // The caller hears about the failure before ErrorHandler processes it, and the
            // session stays as it was.
            callback.onCallback(exception)
            ErrorHandler.handleError(exception)
        }
    }

    private fun wrapCallback(origin: GamebaseCallback?): GamebaseCallback {
        // Every public entry point sends its result through this wrapper, so the bookkeeping in
        // finishAuthWithCallback runs before the caller's callback. A call that finds another auth
        // process running does not own the flag, so its result (a 3010 rejection, say) leaves it set.
        val ownsAuthProcess = !isLoginInProgress()
        return GamebaseCallback { exception ->
            finishAuthWithCallback(
                origin,
                exception,
                ownsAuthProcess
            )
        }
    }

    private fun finishAuthWithCallback(
        callback: GamebaseCallback?,
        exception: GamebaseException?,
        ownsAuthProcess: Boolean
    ) {
        // The flag is cleared and the exception stored before the caller runs, so the callback can
        // start another auth request and read banInfo for this result.
        if (ownsAuthProcess) clearLoginInProgress()
        setLastAuthException(exception)

        if (exception != null) {
            Logger.w(LOG_TAG, exception.toString())
        }

        // When the original callback is null the bookkeeping still happens; only the delivery is
        // skipped.
        callback?.onCallback(exception)
    }

    private fun <T> wrapDataCallback(origin: GamebaseDataCallback<T>?): GamebaseDataCallback<T> {
        // Counterpart of wrapCallback for data callbacks, generic over the result type.
        val ownsAuthProcess = !isLoginInProgress()
        return GamebaseDataCallback<T> { id, exception ->
            finishAuthWithDataCallback(
                origin, id, exception, ownsAuthProcess
            )
        }
    }

    private fun <T> finishAuthWithDataCallback(
        callback: GamebaseDataCallback<T>?,
        id: T?,
        exception: GamebaseException?,
        ownsAuthProcess: Boolean
    ) {
        // Same order as finishAuthWithCallback: clear the flag, store the exception, log it, then
        // deliver the data and the exception together.
        if (ownsAuthProcess) clearLoginInProgress()
        setLastAuthException(exception)

        if (exception != null) {
            Logger.w(LOG_TAG, exception.toString())
        }

        callback?.onCallback(id, exception)
    }

    private fun clearLoginInProgress() {
        setLoginInProgress(false)
    }
}
