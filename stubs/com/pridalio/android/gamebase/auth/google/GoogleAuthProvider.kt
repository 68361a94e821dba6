/*
 * Stand-in for an identity provider's sign-in service and its adapter (provider "google"): a
 * plain sign-in that keeps one account per device. The first sign-in creates the account (a
 * random id, kept in this stand-in's preferences); each sign-in hands back the account's access
 * token; logout ends the sign-in; unlink forgets the account, so the next sign-in makes a new one.
 */
package com.pridalio.android.gamebase.auth.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential
import java.util.UUID

class GoogleAuthProvider : AuthProvider {
    private var preferences: SharedPreferences? = null
    private var signedIn = false

    override fun isAvailable(): Boolean = preferences != null

    override fun getProviderName(): String = "google"

    override fun getError(): GamebaseException? = null

    override fun getAccessToken(): String? = if (signedIn) account() else null

    override fun initialize(applicationContext: Context, configuration: AuthProviderConfiguration) {
        preferences = applicationContext.getSharedPreferences("signin-standin", Context.MODE_PRIVATE)
    }

    override fun login(
        activity: Activity,
        authProviderConfiguration: AuthProviderConfiguration,
        callback: AuthProvider.LoginCallback?
    ) {
        val account = account() ?: UUID.randomUUID().toString().also { preferences!!.edit().putString(KEY, it).apply() }
        signedIn = true
        callback?.onResult(AuthProviderCredential(getProviderName(), account, null), null)
    }

    override fun logout(activity: Activity?, callback: AuthProvider.LogoutCallback?) {
        signedIn = false
        callback?.onLogout()
    }

    override fun unlink(activity: Activity, callback: AuthProvider.UnlinkCallback?) {
        signedIn = false
        preferences!!.edit().remove(KEY).apply()
        callback?.onUnlink()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun getProfile(): AuthProviderProfile? =
        if (signedIn) AuthProviderProfile().apply { put("userID", account()) } else null

    override fun getAdapterVersion(): String = "1.0.0"

    override fun getUserId(): String? = getProfile()?.getUserId()

    private fun account(): String? = preferences?.getString(KEY, null)

    private companion object {
        const val KEY = "account"
    }
}
