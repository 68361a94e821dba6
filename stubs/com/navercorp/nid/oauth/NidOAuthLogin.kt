/*
 * Stand-in for the sign-in library's token refresh: asks the token endpoint for a new access
 * token with the stored refresh token and stores what it issues.
 */
package com.navercorp.nid.oauth

import com.navercorp.nid.oauth.network.OAuthApiRequester
import java.io.IOException

class NidOAuthLogin {

    /**
     * True when a new access token came back and was stored.
     */
    suspend fun refreshToken(): Boolean {
        return try {
            val response = OAuthApiRequester().refreshToken()
            val body = response.body()
            if (response.isSuccessful && body != null && !body.accessToken.isNullOrEmpty()) {
                OAuthTokenStore.setTokens(
                    body.accessToken,
                    body.refreshToken ?: OAuthTokenStore.getRefreshToken(),
                    body.expiresIn?.toLongOrNull() ?: 0
                )
                true
            } else {
                false
            }
        } catch (e: IOException) {
            false
        }
    }
}
