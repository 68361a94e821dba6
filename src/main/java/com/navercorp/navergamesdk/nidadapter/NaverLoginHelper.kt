/*
 * Wraps OAuthLoginManager authentication in a singleton that initialize builds on the main thread.
 * Authentication outcomes pass through handleResult into the shared NaverLoginHandler, which runs
 * the post-login processor and notifies callbacks. Logout also clears WebView cookies. Every
 * member that touches naverLoginHandler needs initialize's posted block to have run first.
 */
package com.navercorp.navergamesdk.nidadapter

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.NidOAuthLoginState
import com.navercorp.nid.oauth.OAuthLoginCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import oauth.login.sdk.OAuthLoginManager

class NaverLoginHelper {
    private val tag = "NaverLoginHelper"

    companion object {
        private var instance: NaverLoginHelper? = null
        /**
         * Shared by every instance, so reading it before initialize's posted block runs throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var naverLoginHandler: NaverLoginHandler
        /**
         * Throws IllegalStateException until initialize's posted block has assigned instance.
         */
        val getInstance: NaverLoginHelper
            get() = instance ?: throw IllegalStateException("Not Initialized NaverLogin")

        fun initialize(
            context: Context,
            client: String,
            secret: String,
            afterLoginProcessor: AfterLoginProcessor,
            callback: ((Boolean) -> Unit)?
        ) {
            // The setup is posted even when initialize is called on the main thread, so instance
            // stays null until the looper runs this block.
            Handler(Looper.getMainLooper()).post {
                val helper = NaverLoginHelper()
                // Each call to initialize replaces the handler, which drops any callbacks queued
                // on the previous one.
                naverLoginHandler = NaverLoginHandler().apply {
                    setProcessor(afterLoginProcessor)
                    setCallback(callback)
                }
                val appName = "nng"
                OAuthLoginManager.initialize(context, client, secret, appName)
                instance = helper
            }
        }
    }

    private fun clearCookies(context: Context) {
        // On API 22 and later, cookies are removed and flushed directly. Older versions sync the
        // removal through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncManager = CookieSyncManager.createInstance(context)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

    private fun handleResult(result: Boolean) {
        // Exceptions from scheduleResult are logged here and go no further, including those thrown
        // by the processor or by listeners.
        try {
            naverLoginHandler.scheduleResult(result)
        } catch (e: Exception) {
            Log.d(tag, e.toString())
        }
    }

    fun isLoggedIn(context: Context): Boolean {
        val nidLoginState = OAuthLoginManager.getState()
        return nidLoginState === NidOAuthLoginState.OK
    }

    fun login(context: Context, callback: ((Boolean) -> Unit)?) {
        val loginManager = OAuthLoginManager
        // Login is marked as required only in the NEED_LOGIN and NEED_INIT states. Every other
        // state, OK included, clears that flag.
        when (loginManager.getState()) {
            NidOAuthLoginState.NEED_LOGIN, NidOAuthLoginState.NEED_INIT -> loginManager.setLoginRequired(true)
            else -> loginManager.setLoginRequired(false)
        }
        // The callback is queued before authenticate, so it is in place when dispatchResult runs.
        naverLoginHandler.addCallback(callback)
        loginManager.authenticate(context, object : OAuthLoginCallback {
            // onFailure and onError both pass false to handleResult. Only onSuccess passes true.
            override fun onFailure(errorCode: Int, errorDescription: String) {
                handleResult(false)
            }

            override fun onError(errorCode: Int, errorDescription: String) {
                handleResult(false)
            }

            override fun onSuccess() {
                handleResult(true)
            }
        })
    }

    fun logout(context: Context) {
        OAuthLoginManager.logout()
        clearCookies(context)
        naverLoginHandler.logout()
        naverLoginHandler.scheduleResult(false)
    }

    fun requestLogin(callback: (Boolean) -> Unit) {
        naverLoginHandler.requestLogin(callback)
    }

    fun isRefreshable(context: Context): Boolean {
        return true
    }

    fun refreshToken(context: Context, callback: (Boolean) -> Unit) {
        Log.d("TEST", "requestRefreshToken");
        // A new CoroutineScope on Dispatchers.Main, not tied to any lifecycle, so the caller
        // cannot cancel this work.
        CoroutineScope(Dispatchers.Main).launch {
            val refreshed: Boolean = NidOAuthLogin().refreshToken()
            handleResult(refreshed)
            callback(refreshed)
        }
    }

    fun loginIfNeeded(context: Context, callback: ((Boolean) -> Unit)?) {
        // When the SDK state is already OK, it answers true at once without authenticating.
        // Otherwise the callback is queued through login and runs only if that login succeeds.
        if (isLoggedIn(context)) {
            callback?.invoke(true)
        } else {
            login(context) { if (it) callback?.invoke(it) }
        }
    }

    fun runWithRefreshLogin(context: Context, callback: (Boolean) -> Unit) {
        if (isRefreshable(context)) {
            refreshToken(context) { result ->
                callback(result)
            }
        } else {
            callback(false)
        }
    }

    val accessToken: String
        get() = OAuthLoginManager.getAccessToken() ?: ""
}
