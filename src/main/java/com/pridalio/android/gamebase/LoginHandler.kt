/*
 * Logs a user in on the server, with an identity provider's credential or with the gamebase
 * token of the last session.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential

/**
 * Declares the two login paths and their callbacks; each callback reports a token on success, or a
 * token and an exception on failure. loginWithGamebaseToken reuses a stored session's token with a
 * provider name, an optional sub code and extra parameters. Its failure also tells the caller
 * whether to clear the stored token and whether to forget the last provider.
 */
internal interface LoginHandler {
    interface LastLoggedInLoginCallback {
        fun onSuccess(authToken: AuthToken?)

        fun onFail(
            authToken: AuthToken?,
            exception: GamebaseException?,
            shouldClearAuthToken: Boolean,
            shouldResetLastLoggedInProvider: Boolean
        )
    }

    interface IdPCredentialLoginCallback {
        fun onSuccess(authToken: AuthToken?)

        fun onFail(authToken: AuthToken?, exception: GamebaseException?)
    }

    fun loginWithGamebaseToken(
        providerName: String?,
        currentAccessToken: String?,
        gamebaseAccessToken: String?,
        subCode: String?,
        extraParams: Map<String, Any?>?,
        callback: LastLoggedInLoginCallback
    )

    fun loginWithIdPCredential(
        configuration: AuthProviderConfiguration,
        credential: AuthProviderCredential,
        callback: IdPCredentialLoginCallback
    )
}
