/*
 * Builds the transferAccountWithIdPLogin request: the transfer account's id and password, and the
 * identity provider (guest) credential the new session is made for.
 */
package com.pridalio.android.gamebase.auth.request

import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential

class TransferAccountWithIdPLoginRequest(
    accountId: String?,
    accountPassword: String?,
    configuration: AuthProviderConfiguration,
    credential: AuthProviderCredential,
    serverApiVersion: String,
    appId: String
) : AuthRequest("transferAccountWithIdPLogin", null, serverApiVersion, appId) {
    init {
        addObjectParameter("account", hashMapOf("id" to accountId, "password" to accountPassword))
        addObjectParameter(
            "idPInfo",
            hashMapOf("idPCode" to configuration.getProviderName(), "accessToken" to credential.getAccessToken())
        )
    }
}
