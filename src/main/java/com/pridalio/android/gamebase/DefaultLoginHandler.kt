/*
 * LoginHandler over the game server's WebSocket API: idPLogin sends the provider's credential,
 * tokenLogin the stored gamebase token. A successful reply is the session (AuthToken). A failed
 * token login clears the stored token when the server refused it, and the last provider too when
 * the member no longer exists; transport errors clear nothing.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential

/**
 * Holds only its constructor values; each call builds a fresh AuthRequest carrying the same server
 * API version and app id.
 */
internal class DefaultLoginHandler(
    private val transport: WebSocketClient,
    private val serverApiVersion: String,
    private val appId: String
) : LoginHandler {
    override fun loginWithGamebaseToken(
        providerName: String?,
        currentAccessToken: String?,
        gamebaseAccessToken: String?,
        subCode: String?,
        extraParams: Map<String, Any?>?,
        callback: LoginHandler.LastLoggedInLoginCallback
    ) {
        // The current access token goes into the request itself, while idPLogin below passes null
        // there.
        val request = AuthRequest("tokenLogin", currentAccessToken, serverApiVersion, appId)
        // Provider code, gamebase token and subCode go as flat parameters, and extraParams as one
        // object parameter.
        request.addParameter("idPCode", providerName)
        request.addParameter("accessToken", gamebaseAccessToken)
        request.addParameter("subCode", subCode)
        request.addObjectParameter("extraParams", extraParams)
        transport.requestAuthApi(request, "tokenLogin") { data, exception ->
            if (exception == null) {
                // On success the reply's JSON text is read into an AuthToken through
                // ValueObject.fromJson.
                callback.onSuccess(ValueObject.fromJson(data, AuthToken::class.java))
            } else {
                // Counts as a refusal when the error's domain is AUTH_DOMAIN: server failures and
                // the 3999 missing-reply error built by requestAuthApi both are, while a transport
                // error passes through with its own domain.
                val refused = exception.domain == AUTH_DOMAIN
                // The first argument is null even when a failed reply carried data; the last flag
                // is true only for INVALID_MEMBER.
                callback.onFail(null, exception, refused, exception.code == GamebaseError.INVALID_MEMBER)
            }
        }
    }

    override fun loginWithIdPCredential(
        configuration: AuthProviderConfiguration,
        credential: AuthProviderCredential,
        callback: LoginHandler.IdPCredentialLoginCallback
    ) {
        val request = AuthRequest("idPLogin", null, serverApiVersion, appId)
        // The credential goes nested under idPInfo as one map, unlike tokenLogin's flat
        // parameters; any null values stay in the map as they are.
        request.addObjectParameter(
            "idPInfo", hashMapOf(
                "idPCode" to configuration.getProviderName(),
                "accessToken" to credential.getAccessToken(),
                "thirdIdPCode" to configuration.getThirdIdPCode(),
                "subCode" to credential.getSubCode(),
                "extraParams" to credential.getExtraParams()
            )
        )
        transport.requestAuthApi(request, "idPLogin") { data, exception ->
            if (exception == null) {
                callback.onSuccess(ValueObject.fromJson(data, AuthToken::class.java))
            } else {
                // Unlike the token login, a failure passes only the exception, with no refusal
                // flags and nothing cleared.
                callback.onFail(null, exception)
            }
        }
    }
}
