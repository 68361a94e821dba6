/*
 * Stand-in for the sign-in library's token store: the client the app registered and the tokens
 * the sign-in service issued, kept in memory. getAccessToken gives the access token only while it
 * has not expired; getStoredAccessToken gives it as stored.
 */
package com.navercorp.nid.oauth

object OAuthTokenStore {
    private var clientId: String? = null
    private var clientSecret: String? = null
    private var accessToken: String? = null
    private var refreshToken: String? = null
    private var expiresAt = 0L

    fun setClient(id: String?, secret: String?) {
        clientId = id
        clientSecret = secret
    }

    fun setTokens(access: String?, refresh: String?, expiresInSeconds: Long) {
        accessToken = access
        refreshToken = refresh
        expiresAt = System.currentTimeMillis() + expiresInSeconds * 1000
    }

    fun getClientId(): String? = clientId

    fun getClientSecret(): String? = clientSecret

    fun getAccessToken(): String? = if (System.currentTimeMillis() < expiresAt) accessToken else null

    fun getStoredAccessToken(): String? = accessToken

    fun getRefreshToken(): String? = refreshToken
}
