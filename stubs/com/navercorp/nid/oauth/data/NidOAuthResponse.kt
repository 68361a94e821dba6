/*
 * Stand-in for the sign-in library's token endpoint answer: tokens, or an error.
 */
package com.navercorp.nid.oauth.data

import com.google.gson.annotations.SerializedName

data class NidOAuthResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("expires_in") val expiresIn: String?,
    @SerializedName("result") val result: String?,
    @SerializedName("error") val error: String?,
    @SerializedName("error_description") val errorDescription: String?
)
