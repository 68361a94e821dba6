/*
 * The managers behind the Gamebase facade, one nested object per feature. Each hands its calls to
 * the class that does the work, in one line, under the name and form the facade uses; the SDK
 * core itself (initialize, isInitialized, onActivityResult) is GamebaseCore, reached through
 * getInstance().
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import com.cynovio.android.logger.LogLevel
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.data.BanInfo
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.terms.GamebaseTermsConfiguration
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import com.pridalio.android.gamebase.toastlogger.GamebaseToastLogger
import com.pridalio.android.gamebase.toastlogger.LoggerConfiguration
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener
import com.pridalio.android.gamebase.toastpush.GamebaseToastPush
import com.pridalio.android.gamebase.AnalyticsManager as GamebaseAnalytics
import com.pridalio.android.gamebase.DebugManager as GamebaseDebug
import com.pridalio.android.gamebase.WebViewManager as GamebaseWebView
import com.pridalio.android.gamebase.contact.ContactManager as GamebaseContact
import com.pridalio.android.gamebase.terms.TermsManager as GamebaseTerms

class CoreManager private constructor() {
    companion object {
        /**
         * Returns GamebaseCore's own singleton, so CoreManager.getInstance() and
         * GamebaseCore.getInstance() give the same object.
         */
        @JvmStatic
        fun getInstance(): GamebaseCore = GamebaseCore.getInstance()
    }

    /**
     * Forwards each call to GamebaseAuthService under the facade's name; the only state it holds
     * is the three credential keys at its end.
     */
    object AuthManager {
        /**
         * A getter, not a stored value, so each use calls getInstance() again and this object
         * never keeps an instance of its own.
         */
        private val auth: GamebaseAuthService
            get() = GamebaseAuthService.getInstance()

        /**
         * Logs in through the named provider; the overload without a provider name (next) instead
         * treats the parameters as a ready credential.
         */
        @JvmStatic
        fun login(activity: Activity?, providerName: String?, parameters: Map<String, Any?>?, callback: GamebaseDataCallback<AuthToken>) =
            auth.loginWithProvider(activity, providerName, parameters, callback)

        /**
         * Wraps the whole parameter map as an AuthProviderCredential; a null map passes a null
         * credential on, not an empty one.
         */
        @JvmStatic
        fun login(activity: Activity?, parameters: Map<String, Any?>?, callback: GamebaseDataCallback<AuthToken>) =
            auth.loginWithIdPCredential(activity, parameters?.let { AuthProviderCredential(it) }, callback)

        /**
         * Takes no provider name and hands the parameters unchanged to loginWithLastToken.
         */
        @JvmStatic
        fun loginForLastLoggedInProvider(activity: Activity?, parameters: Map<String, Any?>?, callback: GamebaseDataCallback<AuthToken>) =
            auth.loginWithLastToken(activity, parameters, callback)

        /** The ticket's account logs in in place of the current one. */
        @JvmStatic
        fun changeLogin(activity: Activity?, ticket: ForcingMappingTicket?, callback: GamebaseDataCallback<AuthToken>) =
            auth.loginWithIdPCredential(activity, ticket?.let { AuthProviderCredential(hashMapOf<String, Any?>(KEY_PROVIDER_NAME to it.idPCode, KEY_ACCESS_TOKEN to it.accessToken, KEY_IGNORE_ALREADY_LOGGED_IN to true)) }, callback)

        /**
         * Passes null as logout's middle argument, so callers of the facade cannot supply it.
         */
        @JvmStatic
        fun logout(activity: Activity?, callback: GamebaseCallback?) = auth.logout(activity, null, callback)

        /**
         * These getters read the service's properties on each call; nothing is cached here, so
         * each call sees the service's latest values.
         */
        @JvmStatic
        fun getUserID(): String? = auth.userId

        @JvmStatic
        fun getAccessToken(): String? = auth.accessToken

        @JvmStatic
        fun getLastLoggedInProvider(): String? = auth.lastLoggedInProvider

        /**
         * Exposes the service's authMappingKeys under the facade's name; the list may be null.
         */
        @JvmStatic
        fun getAuthMappingList(): List<String>? = auth.authMappingKeys

        @JvmStatic
        fun getAuthProviderProfile(providerName: String?): AuthProviderProfile? = auth.getAuthProviderProfile(providerName)

        @JvmStatic
        fun getAuthProviderAccessToken(providerName: String?): String? = auth.getAuthProviderAccessToken(providerName)

        /**
         * Derived from the provider profile: null when getAuthProviderProfile returns null,
         * otherwise that profile's user id.
         */
        @JvmStatic
        fun getAuthProviderUserID(providerName: String?): String? = auth.getAuthProviderProfile(providerName)?.getUserId()

        @JvmStatic
        fun getBanInfo(): BanInfo? = auth.banInfo

        @JvmStatic
        fun addMapping(activity: Activity?, providerName: String?, parameters: Map<String, Any?>?, callback: GamebaseDataCallback<AuthToken>) =
            auth.addMappingWithIdPLogin(activity, providerName, parameters, callback)

        /**
         * Same wrapping as the credential login above: the map becomes an AuthProviderCredential
         * and a null map stays null.
         */
        @JvmStatic
        fun addMapping(activity: Activity?, parameters: Map<String, Any?>?, callback: GamebaseDataCallback<AuthToken>) =
            auth.addMappingWithIdPCredential(activity, parameters?.let { AuthProviderCredential(it) }, callback)

        /**
         * The three forcible-mapping overloads are told apart by their arguments: a ticket, a
         * provider name with key and parameters, or parameters with key.
         */
        @JvmStatic
        fun addMappingForcibly(activity: Activity?, ticket: ForcingMappingTicket?, callback: GamebaseDataCallback<AuthToken>) =
            auth.addMappingForciblyWithTicket(activity, ticket, callback)

        @JvmStatic
        fun addMappingForcibly(activity: Activity?, providerName: String?, forcingMappingKey: String?, parameters: Map<String, Any?>?, callback: GamebaseDataCallback<AuthToken>) =
            auth.addMappingForciblyWithIdPLogin(activity, providerName, forcingMappingKey, parameters, callback)

        /**
         * parameters is non-null here, so the credential is always built; the key comes after the
         * map, the reverse of the provider-name overload's order.
         */
        @JvmStatic
        fun addMappingForcibly(activity: Activity?, parameters: Map<String, Any?>, forcingMappingKey: String?, callback: GamebaseDataCallback<AuthToken>) =
            auth.addMappingForciblyWithIdPCredential(activity, AuthProviderCredential(parameters), forcingMappingKey, callback)

        @JvmStatic
        fun removeMapping(activity: Activity?, providerName: String?, callback: GamebaseCallback?) =
            auth.removeMapping(activity, providerName, callback)

        /**
         * withdraw goes to the service's withdraw, while the next two go to its
         * temporary-withdrawal calls.
         */
        @JvmStatic
        fun withdraw(activity: Activity?, callback: GamebaseCallback?) = auth.withdraw(activity, callback)

        /**
         * Maps to requestTemporaryWithdrawal, whose result cancelWithdrawal cancels through
         * cancelTemporaryWithdrawal; both callbacks may be null.
         */
        @JvmStatic
        fun requestWithdrawal(callback: GamebaseDataCallback<TemporaryWithdrawalInfo>?) = auth.requestTemporaryWithdrawal(callback)

        @JvmStatic
        fun cancelWithdrawal(callback: GamebaseCallback?) = auth.cancelTemporaryWithdrawal(callback)

        /**
         * Issuing maps to askTransferAccountForUser and querying (next) to askTransferAccountInfo;
         * both answer with TransferAccountInfo, but only the query's callback may be null.
         */
        @JvmStatic
        fun issueTransferAccount(callback: GamebaseDataCallback<TransferAccountInfo>) = auth.askTransferAccountForUser(callback)

        @JvmStatic
        fun queryTransferAccount(callback: GamebaseDataCallback<TransferAccountInfo>?) = auth.askTransferAccountInfo(callback)

        @JvmStatic
        fun renewTransferAccount(configuration: TransferAccountRenewConfiguration?, callback: GamebaseDataCallback<TransferAccountInfo>) =
            auth.renewTransferAccount(configuration, callback)

        /**
         * Logs in with a transfer account's id and password and answers with an AuthToken, like
         * the other logins.
         */
        @JvmStatic
        fun transferAccountWithIdPLogin(accountId: String?, accountPassword: String?, callback: GamebaseDataCallback<AuthToken>?) =
            auth.transferAccountWithIdPLogin(accountId, accountPassword, callback)

        /**
         * Keys of the credential map changeLogin builds from a ticket: the ticket's provider code
         * and access token, plus ignore_already_logged_in set to true.
         */
        private const val KEY_PROVIDER_NAME = "provider_name"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_IGNORE_ALREADY_LOGGED_IN = "ignore_already_logged_in"
    }

    /**
     * Keeps the display language choice in this object instead of forwarding it.
     */
    object LanguageManager {
        /** The code the game chose; until it chooses one, the device's language is shown. */
        @Volatile
        private var displayLanguageCode: String? = null

        /**
         * The fallback is taken on each read: after setting "en" this returns "en", after setting
         * null it returns the device's language code again.
         */
        @JvmStatic
        fun getDisplayLanguageCode(): String =
            displayLanguageCode ?: GamebaseSystemInfo.getInstance().deviceLanguageCode

        @JvmStatic
        fun setDisplayLanguageCode(languageCode: String?) {
            // Stored unchecked; null is the only value that makes the getter fall back.
            displayLanguageCode = languageCode
        }
    }

    /**
     * Forwards to the top-level DebugManager, imported as GamebaseDebug because this nested object
     * has the same name.
     */
    object DebugManager {
        @JvmStatic
        fun isDebugMode(): Boolean = GamebaseDebug.isDebugMode()

        @JvmStatic
        fun setDebugMode(debugMode: Boolean) = GamebaseDebug.setDebugMode(debugMode)
    }

    object AnalyticsManager {
        /**
         * Built lazily on first use over WebSocketClient's singleton and kept afterwards;
         * internal, so other code in the module reaches the same instance.
         */
        internal val manager: GamebaseAnalytics by lazy { GamebaseAnalytics(WebSocketClient.getInstance()) }

        @JvmStatic
        fun setGameUserData(gameUserData: GameUserData) = manager.setGameUserData(gameUserData)

        /**
         * traceLevelUp is the facade's name for setLevelUpData.
         */
        @JvmStatic
        fun traceLevelUp(levelUpData: LevelUpData) = manager.setLevelUpData(levelUpData)
    }

    object ImageNoticeManager {
        /**
         * Built lazily over WebSocketClient's singleton the same way, and kept for every later
         * call.
         */
        internal val requester: ImageNoticeRequester by lazy { ImageNoticeRequester(WebSocketClient.getInstance()) }

        /**
         * Two separate callbacks: callback for the request as a whole, eventCallback with String
         * data for events from the shown notices.
         */
        @JvmStatic
        fun showImageNotices(
            activity: Activity,
            configuration: ImageNoticeConfiguration?,
            callback: GamebaseCallback?,
            eventCallback: GamebaseDataCallback<String?>?
        ) = requester.requestImageNoticeInfo(activity, configuration, callback, eventCallback)

        @JvmStatic
        fun closeImageNotices(activity: Activity) = requester.closeImageNotice(activity)
    }

    /**
     * Holds no state; each call goes to the top-level WebViewManager's instance, imported as
     * GamebaseWebView because of the name clash.
     */
    object WebViewManager {
        @JvmStatic
        fun showWebView(
            activity: Activity,
            url: String?,
            configuration: GamebaseWebViewConfiguration?,
            callback: GamebaseCallback?,
            schemes: List<String>?,
            schemeCallback: GamebaseDataCallback<String>?
        ) = GamebaseWebView.instance.showWebView(activity, url, configuration, callback, schemes, schemeCallback)

        @JvmStatic
        fun closeWebView(activity: Activity) = GamebaseWebView.instance.closeWebView(activity)

        /**
         * Unlike the two calls above, activity may be null here.
         */
        @JvmStatic
        fun openWebBrowser(activity: Activity?, url: String?) = GamebaseWebView.instance.openWebBrowser(activity, url)
    }

    /**
     * Like the web view manager, it holds nothing and forwards to the top-level ContactManager,
     * imported as GamebaseContact.
     */
    object ContactManager {
        @JvmStatic
        fun openContact(activity: Activity, configuration: ContactConfiguration?, callback: GamebaseCallback?) =
            GamebaseContact.instance.openContact(activity, configuration, callback)

        /**
         * Takes no activity, unlike openContact; the URL comes back through the callback.
         */
        @JvmStatic
        fun requestContactURL(configuration: ContactConfiguration?, callback: GamebaseDataCallback<String>?) =
            GamebaseContact.instance.requestContactURL(configuration, callback)
    }

    /**
     * Forwards to the top-level TermsManager, imported as GamebaseTerms; only showTermsView
     * requires a non-null activity.
     */
    object TermsManager {
        @JvmStatic
        fun isShowingTermsView(): Boolean = GamebaseTerms.instance.isShowingTermsView()

        @JvmStatic
        fun queryTerms(activity: Activity?, callback: GamebaseDataCallback<GamebaseQueryTermsResult>?) =
            GamebaseTerms.instance.queryTerms(activity, callback)

        @JvmStatic
        fun updateTerms(activity: Activity?, configuration: GamebaseUpdateTermsConfiguration, callback: GamebaseCallback?) =
            GamebaseTerms.instance.updateTerms(activity, configuration, callback)

        @JvmStatic
        fun showTermsView(activity: Activity, configuration: GamebaseTermsConfiguration?, callback: GamebaseDataCallback<GamebaseDataContainer>?) =
            GamebaseTerms.instance.showTermsView(activity, configuration, callback)
    }

    object PurchaseManager {
        /**
         * The purchase module GamebaseCore builds once launching info is in; until then, one that
         * was never started answers with its own "not initialized" error.
         */
        private fun iap(activity: Activity): GamebaseToastIap = GamebaseCore.getInstance().getToastIap()
            ?: GamebaseToastIap(activity, null, GamebaseToastIapConfiguration(activity, "", "", ""))

        /**
         * Each call looks the module up through iap(activity) at call time, so a module built
         * later is used from then on; the same activity goes both to iap and to the call.
         */
        @JvmStatic
        fun requestItemListPurchasable(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>>) {
            iap(activity).requestItemListPurchasable(activity, callback)
        }

        @JvmStatic
        fun requestItemListAtIAPConsole(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>>) {
            iap(activity).requestItemListAtIAPConsole(activity, callback)
        }

        @JvmStatic
        fun requestPurchase(activity: Activity, gamebaseProductId: String, callback: GamebaseDataCallback<PurchasableReceipt?>) {
            // Passes null as the payload, so this overload acts as the next one with payload null.
            iap(activity).requestPurchase(activity, gamebaseProductId, null, callback)
        }

        @JvmStatic
        fun requestPurchase(activity: Activity, gamebaseProductId: String, payload: String?, callback: GamebaseDataCallback<PurchasableReceipt?>) {
            iap(activity).requestPurchase(activity, gamebaseProductId, payload, callback)
        }

        @JvmStatic
        fun requestPurchase(activity: Activity, itemSeq: Long, callback: GamebaseDataCallback<PurchasableReceipt?>) {
            // Names the item by its numeric itemSeq instead of a Gamebase product id; this form
            // has no payload.
            iap(activity).requestPurchase(activity, itemSeq, callback)
        }

        @JvmStatic
        fun requestRetryTransaction(activity: Activity, callback: GamebaseDataCallback<PurchasableRetryTransactionResult?>) {
            iap(activity).requestRetryTransaction(activity, callback)
        }

        @JvmStatic
        fun requestSubscriptionsStatus(activity: Activity, configuration: PurchasableConfiguration, callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>) {
            // This and the next two take a PurchasableConfiguration and answer with a list:
            // subscription statuses, unconsumed receipts or activated purchases.
            iap(activity).requestSubscriptionsStatus(activity, configuration, callback)
        }

        @JvmStatic
        fun requestItemListOfNotConsumed(activity: Activity, configuration: PurchasableConfiguration, callback: GamebaseDataCallback<List<PurchasableReceipt>>) {
            iap(activity).requestItemListOfNotConsumed(activity, configuration, callback)
        }

        @JvmStatic
        fun requestActivatedPurchases(activity: Activity, configuration: PurchasableConfiguration, callback: GamebaseDataCallback<List<PurchasableReceipt>>) {
            iap(activity).requestActivatedPurchases(activity, configuration, callback)
        }
    }

    /**
     * push is internal and mutable, so other code in the module assigns it; this object never sets
     * it itself.
     */
    object PushManager {
        /**
         * The push module GamebaseCore builds once launching info is in; until then, one that was
         * never started answers with its own "not initialized" error.
         */
        internal var push: GamebaseToastPush? = null

        /**
         * Builds a new placeholder on each call while push is null and never stores it, so the
         * real module is used as soon as push is set.
         */
        private fun push(context: Context): GamebaseToastPush =
            push ?: GamebaseToastPush(context as Activity, "", GamebaseToastPushInitSettings(""))

        @JvmStatic
        fun registerPush(activity: Activity, configuration: PushConfiguration, callback: GamebaseCallback?) =
            push(activity).registerPush(activity, configuration, null, callback)

        @JvmStatic
        fun registerPush(activity: Activity, configuration: PushConfiguration, options: GamebaseNotificationOptions?, callback: GamebaseCallback?) =
            push(activity).registerPush(activity, configuration, options, callback)

        @JvmStatic
        fun queryPush(activity: Activity, callback: GamebaseDataCallback<PushConfiguration>) = push(activity).queryPush(activity, callback)

        @JvmStatic
        fun queryTokenInfo(activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo>) = push(activity).queryTokenInfo(activity, callback)

        @JvmStatic
        fun getNotificationOptions(context: Context): GamebaseNotificationOptions? = push(context).getNotificationOptions(context)

        /**
         * queryNotificationAllowed is the facade's name for queryNotificationEnabled.
         */
        @JvmStatic
        fun queryNotificationAllowed(context: Context, callback: GamebaseDataCallback<Boolean>) = push(context).queryNotificationEnabled(context, callback)
    }

    /**
     * Unlike the lazy managers above, this one creates its single GamebaseToastLogger when the
     * object is first initialized, and every call below goes to it.
     */
    object LoggerManager {
        private val logger = GamebaseToastLogger()

        @JvmStatic
        fun initialize(context: Context, configuration: LoggerConfiguration) = logger.initialize(context, configuration)

        /**
         * Passes null params, the same as the three-argument form with null.
         */
        @JvmStatic
        fun log(level: LogLevel, message: String) = logger.log(level, message, null)

        @JvmStatic
        fun log(level: LogLevel, message: String, params: Map<String, String>?) = logger.log(level, message, params)

        @JvmStatic
        fun setLoggerListener(listener: LoggerListener?) = logger.setLoggerListener(listener)

        /**
         * value may be any object or null; it is handed over unchanged.
         */
        @JvmStatic
        fun setUserField(key: String, value: Any?) = logger.setUserField(key, value)

        /**
         * The throwable may be null, so a report can carry only a message and params.
         */
        @JvmStatic
        fun report(message: String, throwable: Throwable?, params: Map<String, String>?) = logger.report(message, throwable, params)
    }
}
