/*
 * Stand-in for the sign-in library's login manager. authenticate signs in at the sign-in service
 * (setting "nid.oauth.url"): it asks for an authorization code in place of the login page, then
 * trades it for tokens; when login is not required and a refresh token is kept, it refreshes
 * instead. The callback runs on the main thread.
 */
package oauth.login.sdk

import android.content.Context
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.NidOAuthLoginState
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.navercorp.nid.oauth.OAuthTokenStore
import com.navercorp.nid.oauth.network.OAuthLoginApi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps the client credentials in OAuthTokenStore and the application context that NetworkState
 * reads; getState gives NEED_INIT without a client id, then OK while an access token is held,
 * NEED_REFRESH_TOKEN when only a refresh token is, otherwise NEED_LOGIN, and logout clears both
 * tokens.
 */
object OAuthLoginManager {
    var context: Context? = null
        private set
    private var loginRequired = true

    fun initialize(context: Context, clientId: String, clientSecret: String, clientName: String) {
        this.context = context.applicationContext
        OAuthTokenStore.setClient(clientId, clientSecret)
    }

    fun getState(): NidOAuthLoginState {
        return when {
            OAuthTokenStore.getClientId() == null -> NidOAuthLoginState.NEED_INIT
            OAuthTokenStore.getAccessToken() != null -> NidOAuthLoginState.OK
            OAuthTokenStore.getRefreshToken() != null -> NidOAuthLoginState.NEED_REFRESH_TOKEN
            else -> NidOAuthLoginState.NEED_LOGIN
        }
    }

    fun setLoginRequired(required: Boolean) {
        loginRequired = required
    }

    fun authenticate(context: Context, callback: OAuthLoginCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (!loginRequired && OAuthTokenStore.getRefreshToken() != null && NidOAuthLogin().refreshToken()) {
                    callback.onSuccess()
                    return@launch
                }
                val clientId = OAuthTokenStore.getClientId() ?: ""
                val clientSecret = OAuthTokenStore.getClientSecret() ?: ""
                val api = OAuthLoginApi.create()
                val state = UUID.randomUUID().toString()
                val authorize = api.requestAuthorize(clientId, state)
                val code = authorize.body()?.get("code")
                if (!authorize.isSuccessful || code == null) {
                    callback.onFailure(authorize.code(), authorize.errorBody()?.string() ?: "")
                    return@launch
                }
                val token = api.requestAccessToken(clientId, clientSecret, code, state).body()
                if (token?.accessToken == null) {
                    callback.onFailure(200, token?.errorDescription ?: "")
                    return@launch
                }
                OAuthTokenStore.setTokens(token.accessToken, token.refreshToken, token.expiresIn?.toLongOrNull() ?: 0)
                callback.onSuccess()
            } catch (e: Exception) {
                callback.onError(-1, e.toString())
            }
        }
    }

    fun logout() {
        OAuthTokenStore.setTokens(null, null, 0)
    }

    fun getAccessToken(): String? {
        return OAuthTokenStore.getAccessToken()
    }
}
