/*
 * Reads client credentials and tokens from OAuthTokenStore and passes them to a newly created
 * OAuthLoginApi to refresh or delete a token. It returns the raw Retrofit Response, so callers
 * check the status and body themselves.
 */
package com.navercorp.nid.oauth.network

import com.navercorp.nid.oauth.OAuthTokenStore
import com.navercorp.nid.oauth.data.NidOAuthResponse
import retrofit2.Response
import sdk.oauth.common.util.ClientInfo

/**
 * 저장된 정보로 OAuth API를 호출합니다.
 */
public class OAuthApiRequester {

    /**
     * 저장된 토큰 정보로 토큰 갱신 API를 호출합니다.
     *
     * @return [Response]<[NidOAuthResponse]>
     */
    suspend fun refreshToken(): Response<NidOAuthResponse> {

        // A missing stored value becomes an empty string, so the request is still sent instead of
        // failing locally.
        val clientId = OAuthTokenStore.getClientId() ?: ""
        val clientSecret = OAuthTokenStore.getClientSecret() ?: ""
        val accessToken = OAuthTokenStore.getAccessToken() ?: ""
        val refreshToken = OAuthTokenStore.getRefreshToken() ?: ""

        return OAuthLoginApi.create().requestRefreshToken(
            clientId = clientId,
            clientSecret = clientSecret,
            accessToken = accessToken,
            refreshToken = refreshToken,
            version = "android-5.8.0",
            clientInfo = ClientInfo.get()
        )
    }

    /**
     * 저장된 토큰 정보로 토큰 삭제 API를 호출합니다.
     *
     * @return [Response]<[NidOAuthResponse]>
     */
    suspend fun deleteToken(): Response<NidOAuthResponse> {

        val clientId = OAuthTokenStore.getClientId() ?: ""
        val clientSecret = OAuthTokenStore.getClientSecret() ?: ""
        // Deletion reads getStoredAccessToken, not the getAccessToken used by refresh, and sends
        // no refresh token.
        val accessToken = OAuthTokenStore.getStoredAccessToken() ?: ""

        return OAuthLoginApi.create().requestDeleteToken(
            clientId = clientId,
            clientSecret = clientSecret,
            accessToken = accessToken,
            version = "android-5.8.0",
            clientInfo = ClientInfo.get()
        )
    }
}
