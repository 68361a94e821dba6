/*
 * Holds the identity providers the launching settings configure and drives them: login, logout,
 * withdrawal (unlink) and profiles. The guest provider is built in, with a guest id made once per
 * device and kept in preferences; any other provider <name> is the adapter class
 * com.pridalio.android.gamebase.auth.<name>.<Name>AuthProvider, and a provider whose adapter is
 * absent is not configured. Entries of forceRemoteSettings.idP named after a provider override its
 * launching settings.
 */
package com.pridalio.android.gamebase.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.HeartbeatManager
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import java.util.UUID

internal class AuthProviderManager {
    private val providers = LinkedHashMap<String, AuthProvider>()
    private val configurations = HashMap<String, AuthProviderConfiguration>()

    @Suppress("UNCHECKED_CAST")
    fun initialize(
        context: Context?,
        idpInfo: Map<String, Any?>?,
        forceRemoteSettings: Map<String, Any?>?,
        autoLogin: Boolean
    ): GamebaseException? {
        if (context == null) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "context is null")
        }
        providers.clear()
        configurations.clear()
        val names = LinkedHashSet<String>()
        names.add(GUEST)
        idpInfo?.keys?.let { names.addAll(it) }
        for (name in names) {
            val provider = loadProvider(name) ?: continue
            val info = HashMap<String, Any?>()
            (idpInfo?.get(name) as Map<String, Any?>?)?.let { info.putAll(it) }
            ((forceRemoteSettings?.get("idP") as Map<String, Any?>?)?.get(name) as Map<String, Any?>?)?.let { info.putAll(it) }
            val configuration = AuthProviderConfiguration(name, info, if (name == GUEST) guestId() else null)
            provider.initialize(context.applicationContext, configuration)
            providers[name] = provider
            configurations[name] = configuration
        }
        Logger.d(TAG, "initialize(autoLogin=$autoLogin): $names")
        return null
    }

    @Suppress("UNCHECKED_CAST")
    fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        val idpInfo = launchingInfo.idpInfo ?: return
        for ((name, configuration) in configurations) {
            val info = idpInfo[name] as Map<String, Any?>? ?: continue
            configurations[name] = AuthProviderConfiguration(name, info, configuration.getGuestId())
        }
    }

    fun getConfiguration(providerName: String?): AuthProviderConfiguration? = configurations[providerName]

    fun getProviderProfile(providerName: String?): AuthProviderProfile? = providers[providerName]?.getProfile()

    fun getProviderDisplayName(providerName: String?): String? = providers[providerName]?.getProviderName()

    fun getProviderCode(providerName: String?): String? = configurations[providerName]?.getProviderName()

    /**
     * A stored gamebase token can be used again only with a provider that is still configured.
     */
    fun supportsLoginForLastLoggedIn(providerName: String?): Boolean = providers.containsKey(providerName)

    fun getProviderNames(): List<String> = ArrayList(providers.keys)

    fun login(
        activity: Activity?,
        providerName: String?,
        options: Map<String, Any?>?,
        callback: (AuthProviderCredential?, GamebaseException?) -> Unit
    ) {
        val provider = providers[providerName]
        val configuration = configurations[providerName]
        if (provider == null || configuration == null) {
            callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 3202, providerName))
            return
        }
        if (activity == null) {
            callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "activity is null"))
            return
        }
        provider.login(activity, configuration) { credential, exception -> callback(credential, exception) }
    }

    fun logoutProvider(activity: Activity?, providerName: String?, callback: GamebaseCallback?) {
        val provider = providers[providerName]
        if (provider == null) {
            callback?.onCallback(GamebaseError.newErrorWithAppendMessage(DOMAIN, 3202, providerName))
            return
        }
        provider.logout(activity) { callback?.onCallback(null) }
    }

    /**
     * Logs the providers out one after another, then calls back once.
     */
    fun logoutProviders(activity: Activity?, providerNames: List<String>, callback: GamebaseCallback) {
        if (providerNames.isEmpty()) {
            callback.onCallback(null)
            return
        }
        logoutProvider(activity, providerNames[0]) { logoutProviders(activity, providerNames.drop(1), callback) }
    }

    /**
     * Unlinks the providers from this device one after another (logs them out when there is no
     * activity to unlink with), then calls back once.
     */
    fun withdrawProviders(activity: Activity?, providerNames: List<String>, callback: GamebaseCallback) {
        if (providerNames.isEmpty()) {
            callback.onCallback(null)
            return
        }
        val next = { withdrawProviders(activity, providerNames.drop(1), callback) }
        val provider = providers[providerNames[0]]
        when {
            provider == null -> next()
            activity == null -> provider.logout(null) { next() }
            else -> provider.unlink(activity) { next() }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (provider in providers.values) {
            provider.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun loadProvider(name: String): AuthProvider? {
        if (name == GUEST) {
            return HeartbeatManager.GuestAuthProvider()
        }
        val className = "com.pridalio.android.gamebase.auth.$name.${name.replaceFirstChar { it.uppercaseChar() }}AuthProvider"
        return try {
            Class.forName(className).getDeclaredConstructor().newInstance() as AuthProvider
        } catch (e: ReflectiveOperationException) {
            Logger.w(TAG, "No adapter for the provider '$name' ($className)")
            null
        }
    }

    companion object {
        private const val TAG = "AuthProviderManager"
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseAuth"
        private const val GUEST = "guest"
        private const val PREF_KEY_GUEST_ID = "auth_guest_idp_access_token"

        /**
         * The device's guest id, the guest provider's access token; made on first use.
         */
        @JvmStatic
        fun getGuestIdPAccessToken(): String? = PreferencesUtil.getString(PREF_KEY_GUEST_ID, null)

        private fun guestId(): String = getGuestIdPAccessToken()
            ?: UUID.randomUUID().toString().also { PreferencesUtil.putString(PREF_KEY_GUEST_ID, it) }
    }
}
