/*
 * An identity provider the SDK can log in with.
 */
package com.pridalio.android.gamebase.base.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential

interface AuthProvider {
    fun isAvailable(): Boolean
    fun getProviderName(): String
    fun getError(): GamebaseException?
    fun getAccessToken(): String?
    fun login(activity: Activity, authProviderConfiguration: AuthProviderConfiguration, callback: LoginCallback?)
    fun logout(activity: Activity?, callback: LogoutCallback?)
    fun unlink(activity: Activity, callback: UnlinkCallback?)
    fun initialize(applicationContext: Context, configuration: AuthProviderConfiguration)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun getProfile(): AuthProviderProfile?
    fun getAdapterVersion(): String
    fun getUserId(): String?

    fun interface LoginCallback {
        fun onResult(credential: AuthProviderCredential, exception: GamebaseException?)
    }

    fun interface LogoutCallback {
        fun onLogout()
    }

    fun interface UnlinkCallback {
        fun onUnlink()
    }
}
