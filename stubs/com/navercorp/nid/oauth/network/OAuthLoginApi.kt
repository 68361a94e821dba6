/*
 * Stand-in for the sign-in library's token endpoint service. Its address is the setting
 * "nid.oauth.url" (the sign-in service, e.g. SignInServer on loopback); requests go through the
 * library's NoConnectivityInterceptor and UserAgentInterceptor.
 */
package com.navercorp.nid.oauth.network

import com.navercorp.nid.oauth.data.NidOAuthResponse
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Declares the token endpoint calls as Retrofit GETs, with the fixed grant type written into each
 * path and the rest sent as query parameters; create throws IllegalStateException when the address
 * setting is unset and appends the trailing slash Retrofit needs on a base URL.
 */
interface OAuthLoginApi {

    @GET("oauth2.0/authorize?response_type=code")
    suspend fun requestAuthorize(
        @Query("client_id") clientId: String,
        @Query("state") state: String
    ): Response<Map<String, String>>

    @GET("oauth2.0/token?grant_type=authorization_code&oauth_os=android")
    suspend fun requestAccessToken(
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String,
        @Query("code") code: String,
        @Query("state") state: String
    ): Response<NidOAuthResponse>

    @GET("oauth2.0/token?grant_type=refresh_token&oauth_os=android")
    suspend fun requestRefreshToken(
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String,
        @Query("access_token") accessToken: String,
        @Query("refresh_token") refreshToken: String,
        @Query("version") version: String,
        @Query("client_info") clientInfo: String
    ): Response<NidOAuthResponse>

    @GET("oauth2.0/token?grant_type=delete&oauth_os=android")
    suspend fun requestDeleteToken(
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String,
        @Query("access_token") accessToken: String,
        @Query("version") version: String,
        @Query("client_info") clientInfo: String
    ): Response<NidOAuthResponse>

    companion object {
        fun create(): OAuthLoginApi {
            val address = System.getProperty("nid.oauth.url")
                ?: throw IllegalStateException("No sign-in service address set")
            val client = OkHttpClient.Builder()
                .addInterceptor(NoConnectivityInterceptor())
                .addInterceptor(UserAgentInterceptor())
                .build()
            return Retrofit.Builder()
                .baseUrl(if (address.endsWith("/")) address else "$address/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(OAuthLoginApi::class.java)
        }
    }
}
