/*
 * Static entry points that delegate to the NaverLoginHelper singleton. Only isLoggedIn reads
 * OAuthLoginManager directly, so it works before initialization. Every other call goes through
 * getInstance, which throws IllegalStateException until initialize's posted setup has completed.
 */
package com.navercorp.navergamesdk.nidadapter

import android.content.Context
import com.navercorp.nid.oauth.NidOAuthLoginState
import oauth.login.sdk.OAuthLoginManager

class NaverLoginApi {
    companion object {
        fun initialize(
            context: Context,
            client: String,
            secret: String,
            afterProcess: AfterLoginProcessor,
            callback: ((Boolean) -> Unit)?
        ) {
            // The setup is posted to the main looper, so the helper is not yet available when this
            // returns.
            NaverLoginHelper.initialize(context, client, secret, afterProcess, callback)
        }

        fun isLoggedIn(context: Context): Boolean {
            // Same check as NaverLoginHelper.isLoggedIn, but it needs no helper instance.
            return NidOAuthLoginState.OK == OAuthLoginManager.getState()
        }

        fun login(context: Context, callback: ((Boolean) -> Unit)?) {
            NaverLoginHelper.getInstance.login(context, callback)
        }

        fun logout(context: Context) {
            NaverLoginHelper.getInstance.logout(context)
        }

        fun requestLogin(callback: (Boolean) -> Unit) {
            NaverLoginHelper.getInstance.requestLogin(callback)
        }

        fun loginIfNeeded(context: Context, callback: ((Boolean) -> Unit)?) {
            // Answers true immediately when the state is OK. Otherwise it starts authentication
            // with the callback queued.
            NaverLoginHelper.getInstance.loginIfNeeded(context, callback)
        }

        fun runWithRefreshLogin(context: Context, callback: (Boolean) -> Unit) {
            NaverLoginHelper.getInstance.runWithRefreshLogin(context, callback)
        }

        fun getAccessToken(context: Context): String {
            // Empty string when no token is stored.
            return NaverLoginHelper.getInstance.accessToken
        }
    }
}
