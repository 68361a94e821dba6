/*
 * The session the game server issued at login: the user id and the access token, and the
 * identity providers mapped to the user. Its gamebase token is always there, empty for an empty
 * session, so a cleared session can be saved like any other.
 */
package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.ValueObject

open class AuthToken(
    var userId: String? = null,
    var accessToken: String? = null
) : ValueObject() {
    var authMappingList: List<AuthMappingInfo>? = null

    val gamebaseToken: AuthGamebaseToken?
        get() = AuthGamebaseToken(accessToken)

    val authMappingInfoKeyList: List<String>?
        get() = authMappingList?.mapNotNull { it.idPCode }

    class AuthMappingInfo(val idPCode: String? = null)
}
