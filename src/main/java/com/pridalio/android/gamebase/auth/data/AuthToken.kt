/*
 * The session the game server issued at login: the user id and the access token.
 */
package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.ValueObject

open class AuthToken(
    var userId: String? = null,
    var accessToken: String? = null
) : ValueObject()
