/*
 * A request of the authentication API (login, logout, mapping, withdrawal, transfer): an API id
 * with the session's access token, the server API version and the app id.
 */
package com.pridalio.android.gamebase.auth.request

import com.pridalio.android.gamebase.protocol.AuthRequestData

open class AuthRequest(
    apiId: String, accessToken: String?, serverApiVersion: String, appId: String
) : AuthRequestData(apiId, accessToken, serverApiVersion, appId)
