/*
 * The server's access token for a Gamebase session; stored as JSON so the next start can log in
 * with it.
 */
package com.pridalio.android.gamebase.auth.data

import com.pridalio.android.gamebase.base.ValueObject

class AuthGamebaseToken(val accessToken: String? = null) : ValueObject()
