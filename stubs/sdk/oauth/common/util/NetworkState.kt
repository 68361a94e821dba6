/*
 * Stand-in for the sign-in library's network check, over the context the login manager was
 * initialized with.
 */
package sdk.oauth.common.util

import android.content.Context
import android.net.ConnectivityManager
import oauth.login.sdk.OAuthLoginManager

object NetworkState {
    @Suppress("DEPRECATION")
    fun isNotConnected(): Boolean {
        val context = OAuthLoginManager.context ?: return false
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected != true
    }
}
