/*
 * Exposes every public operation as a static method on one final class and a set of nested static
 * classes, with no fields or state of its own. Each method either forwards its arguments to a
 * manager reached through CoreManager or a getInstance() singleton, or first fills omitted
 * arguments with null or a default and then forwards. Shorter overloads call longer ones, so each
 * feature family ends in a single manager call. State such as login, language, debug flag,
 * observers and push events lives in those shared managers, so a value written through one method
 * is read back through the same manager by its paired getter. initialize and onActivityResult are
 * the only calls made on the CoreManager instance itself; all other calls go to nested managers or
 * to separate singletons.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cynovio.android.IapSettings;
import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer;
import com.pridalio.android.gamebase.base.permission.PermissionHelper;
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions;
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo;
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog;
import com.pridalio.android.gamebase.base.ui.SimpleToast;
import com.pridalio.android.gamebase.contact.ContactConfiguration;
import com.pridalio.android.gamebase.event.GamebaseEventHandler;
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager;
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.observer.Observer;
import com.pridalio.android.gamebase.serverpush.ServerPushEvent;
import com.pridalio.android.gamebase.terms.GamebaseTermsConfiguration;
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult;
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration;
import com.pridalio.android.gamebase.toastlogger.LoggerConfiguration;
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener;

import java.util.List;
import java.util.Map;

/**
 * Class that provides interface to Gamebase functions.
 */
public final class Gamebase {

    /**
     * Adds the event handler.
     *
     * @param handler The event handler to add
     */
    public static void addEventHandler(GamebaseEventHandler handler) {
        // Handlers are held by GamebaseEventHandlerManager through static methods, not a
        // getInstance() singleton; removeEventHandler and removeAllEventHandler go to the same
        // manager, so a handler added here stays registered until one of those is called.
        // Duplicate or null handlers are not checked in this class, so how they are treated is
        // left to the manager.
        GamebaseEventHandlerManager.addHandler(handler);
    }

    /**
     * Adds a new identity provider accounts mapping.
     *
     * @param activity An activity to be used
     * @param provider Identity provider to add
     * @param callback The callback to run after adding the mapping
     */
    public static void addMapping(Activity activity, String provider, GamebaseDataCallback<AuthToken> callback) {
        // Passes a null parameters map, so addMapping(activity, "guest", cb) becomes
        // addMapping(activity, "guest", null, cb) and then AuthManager.addMapping(activity,
        // "guest", null, cb). A caller with extra parameters uses the four-argument overload
        // directly and reaches the same AuthManager method.
        addMapping(activity, provider, null, callback);
    }

    /**
     * Force adds a new identity provider accounts mapping.
     *
     * @param activity An activity to be used
     * @param forcingMappingTicket A ticket to force mapping
     * @param callback The callback to run after adding the mapping
     */
    public static void addMappingForcibly(Activity activity, ForcingMappingTicket forcingMappingTicket, GamebaseDataCallback<AuthToken> callback) {
        // This ticket overload goes straight to AuthManager and takes no provider or token
        // strings, unlike the provider/token overloads further down, which reach a separate
        // AuthManager method with a parameters map.
        CoreManager.AuthManager.addMappingForcibly(activity, forcingMappingTicket, callback);
    }

    /**
     * Adds the observes.
     *
     * @param observer The observer to add
     */
    public static void addObserver(Observer observer) {
        // Observers are stored by the ObserverManager singleton; removeObserver and
        // removeAllObserver (which calls clear()) act on that same instance, so observers added
        // here persist across calls until removed.
        ObserverManagerImpl.getInstance().addObserver(observer);
    }

    /**
     * Adds the event.
     *
     * @param serverPushEvent The event to add
     */
    public static void addServerPushEvent(ServerPushEvent serverPushEvent) {
        // Push events are held by the ServerPushEventManager singleton, the same instance used by
        // removeServerPushEvent and removeAllServerPushEvent; nothing here checks for null or
        // duplicate events.
        ServerPushManager.getInstance().addPushEvent(serverPushEvent);
    }

    /**
     * Changes the logged in account by using a forcing mapping ticket.
     *
     * @param activity An activity to be used
     * @param forcingMappingTicket A ticket to force mapping
     * @param callback The callback to run after changing
     */
    public static void changeLogin(Activity activity, ForcingMappingTicket forcingMappingTicket, GamebaseDataCallback<AuthToken> callback) {
        // Takes the same ForcingMappingTicket type as addMappingForcibly(Activity,
        // ForcingMappingTicket, ...), but calls a different AuthManager method, so which operation
        // a ticket triggers depends only on which of the two entry points the caller uses.
        CoreManager.AuthManager.changeLogin(activity, forcingMappingTicket, callback);
    }

    /**
     * Returns the access token.
     *
     * @return The access token
     */
    public static String getAccessToken() {
        // Nothing is cached in this class; each call asks AuthManager again, so the returned token
        // is whatever AuthManager holds at that moment.
        return CoreManager.AuthManager.getAccessToken();
    }

    /**
     * Returns a list of identity provider mapped with the currently logged in account.
     *
     * @return The list of identity provider mapped with the currently logged in account
     */
    public static List<String> getAuthMappingList() {
        // The list object is returned exactly as AuthManager provides it; whether it may be
        // modified, or is empty or null when no one is logged in, is decided there.
        return CoreManager.AuthManager.getAuthMappingList();
    }

    /**
     * Returns an access token of an mapping identity provider.
     *
     * @param provider Identity provider
     * @return The access token
     */
    public static String getAuthProviderAccessToken(String provider) {
        // The provider string is passed on unchanged, with no trimming or case folding here; the
        // same holds for getAuthProviderProfile and getAuthProviderUserID, so all three match
        // providers by AuthManager's rules.
        return CoreManager.AuthManager.getAuthProviderAccessToken(provider);
    }

    /**
     * Returns an profile of an mapping identity provider.
     *
     * @param provider Identity provider
     * @return The profile of identity provider
     */
    public static AuthProviderProfile getAuthProviderProfile(String provider) {
        return CoreManager.AuthManager.getAuthProviderProfile(provider);
    }

    /**
     * Returns an user ID that an mapping identity provider issued.
     *
     * @param provider Identity provider
     * @return The user ID
     */
    public static String getAuthProviderUserID(String provider) {
        return CoreManager.AuthManager.getAuthProviderUserID(provider);
    }

    /**
     * Returns a ban information.
     *
     * @return The ban information
     */
    public static BanInfo getBanInfo() {
        // Returned directly from AuthManager with no transformation, so the caller receives
        // whatever ban state it currently records.
        return CoreManager.AuthManager.getBanInfo();
    }

    /**
     * Returns a carrier code for device carrier.
     *
     * @return The carrier code
     */
    public static String getCarrierCode() {
        // Device and locale getters in this group all read from the GamebaseSystemInfo singleton;
        // carrier code and carrier name are fetched by two separate calls, not derived from each
        // other here.
        return GamebaseSystemInfo.getInstance().getCarrierCode();
    }

    /**
     * Returns a carrier name for device carrier.
     *
     * @return The carrier name
     */
    public static String getCarrierName() {
        return GamebaseSystemInfo.getInstance().getCarrierName();
    }

    /**
     * Returns a country code.
     *
     * @return The country code
     */
    public static String getCountryCode() {
        // getCountryCode, getCountryCodeOfDevice and getCountryCodeOfUSIM each call their own
        // GamebaseSystemInfo method; this class does not combine them or choose one as a fallback
        // for another.
        return GamebaseSystemInfo.getInstance().getCountryCode();
    }

    /**
     * Returns a country code of the device.
     *
     * @return The device's country code
     */
    public static String getCountryCodeOfDevice() {
        return GamebaseSystemInfo.getInstance().getCountryCodeOfDevice();
    }

    /**
     * Returns a country code of the USIM.
     *
     * @return The country code of USIM
     */
    public static String getCountryCodeOfUSIM() {
        return GamebaseSystemInfo.getInstance().getCountryCodeOfUSIM();
    }

    /**
     * Returns a device's language code.
     *
     * @return The device's language code
     */
    public static String getDeviceLanguageCode() {
        // The device language comes from GamebaseSystemInfo, while getDisplayLanguageCode below
        // reads LanguageManager, so the two can return different codes after
        // setDisplayLanguageCode is used.
        return GamebaseSystemInfo.getInstance().getDeviceLanguageCode();
    }

    /**
     * Returns a display language code which is used by Gamebase.
     *
     * @return The display language code
     */
    public static String getDisplayLanguageCode() {
        // Reads from the same LanguageManager that setDisplayLanguageCode writes to, so the value
        // set there is what this getter asks for.
        return CoreManager.LanguageManager.getDisplayLanguageCode();
    }

    /**
     * Returns a last logged in identity provider name.
     *
     * @return The last logged in identity provider name
     */
    public static String getLastLoggedInProvider() {
        // Shares AuthManager with loginForLastLoggedInProvider, which logs in with the provider
        // this getter reports, so both reflect the same stored provider.
        return CoreManager.AuthManager.getLastLoggedInProvider();
    }

    /**
     * Returns the version of Gamebase.
     *
     * @return The version of Gamebase
     */
    public static String getSDKVersion() {
        // The version string is obtained from GamebaseSystemInfo at call time rather than held as
        // a constant in this class.
        return GamebaseSystemInfo.getInstance().getSDKVersion();
    }

    /**
     * Returns a user ID.
     *
     * @return The user ID
     */
    public static String getUserID() {
        return CoreManager.AuthManager.getUserID();
    }

    /**
     * Initializes Gamebase.
     *
     * @param activity An activity to be used
     * @param configuration Configuration for Gamebase
     * @param callback The callback to run after initialization
     */
    public static void initialize(Activity activity, GamebaseConfiguration configuration, GamebaseDataCallback<LaunchingInfo> callback) {
        // One of only two methods that call the CoreManager instance itself; isInitialized reads
        // the same instance, and the result reaches the caller asynchronously as a LaunchingInfo
        // through the callback.
        CoreManager.getInstance().initialize(activity, configuration, callback);
    }

    /**
     * Returns a debug mode.
     *
     * @return The debug mode
     */
    public static boolean isDebugMode() {
        // Reads only DebugManager; the flag that setDebugMode also hands to IapSettings is never read
        // back through this method.
        return CoreManager.DebugManager.isDebugMode();
    }

    /**
     * Returns whether Gamebase is initialized.
     *
     * @return {@code true} if Gamebase is initialized, {@code false} otherwise
     */
    public static boolean isInitialized() {
        // Asks the same CoreManager instance that initialize configures, so callers can use it to
        // check whether initialize has completed before making other calls.
        return CoreManager.getInstance().isInitialized();
    }

    /**
     * Returns whether sandbox mode is on.
     *
     * @return The sandbox mode
     */
    public static boolean isSandbox() {
        // Reads the LaunchingManager singleton, the same source used by
        // Launching.getLaunchingInformations and getLaunchingStatus.
        return LaunchingManager.getInstance().isSandbox();
    }

    /**
     * Returns whether the result is success.
     *
     * @param e A cause of failure
     * @return {@code true} if the given exception indicates success, {@code false} otherwise
     */
    public static boolean isSuccess(GamebaseException e) {
        // Meant for the exception a callback receives; what counts as success, including how a
        // null exception is treated, is decided entirely by GamebaseError.isSuccess.
        return GamebaseError.isSuccess(e);
    }

    /**
     * Initiates account transfer.
     *
     * @param callback The callback to run after issuing transfer account
     */
    public static void issueTransferAccount(GamebaseDataCallback<TransferAccountInfo> callback) {
        // issueTransferAccount, queryTransferAccount and renewTransferAccount all report a
        // TransferAccountInfo, whereas transferAccountWithIdPLogin reports an AuthToken; none of
        // the four takes an Activity.
        CoreManager.AuthManager.issueTransferAccount(callback);
    }

    /**
     * Logs in to the Gamebase with the identity provider.
     *
     * @param activity An activity to be used
     * @param provider Identity provider to login
     * @param callback The callback to run after logging in
     */
    public static void login(Activity activity, String provider, GamebaseDataCallback<AuthToken> callback) {
        // Passes a null parameters map: login(activity, "guest", cb) becomes login(activity,
        // "guest", null, cb) and then AuthManager.login(activity, "guest", null, cb).
        login(activity, provider, null, callback);
    }

    /**
     * Logs in Gamebase using last logged in Provider.
     *
     * @param activity An activity to be used
     * @param callback The callback to run after logging in
     */
    public static void loginForLastLoggedInProvider(Activity activity, GamebaseDataCallback<AuthToken> callback) {
        // Passes null to AuthManager directly instead of going through the three-argument
        // overload, but both overloads end at the same AuthManager.loginForLastLoggedInProvider
        // call.
        CoreManager.AuthManager.loginForLastLoggedInProvider(activity, null, callback);
    }

    /**
     * Logs out the currently logged in account.
     *
     * @param activity An activity to be used
     * @param callback The callback to run after logging out
     */
    public static void logout(Activity activity, GamebaseCallback callback) {
        // The callback is a plain GamebaseCallback, so it carries only an error or success and no
        // data, unlike the AuthToken-returning login callbacks.
        CoreManager.AuthManager.logout(activity, callback);
    }

    /**
     * Called on the ActivityResult(int, int, Intent) method of the Activity.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from
     * @param resultCode The integer result code returned by the child activity through its setResult()
     * @param data An Intent, which can return result data to the caller
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host Activity passes its own onActivityResult arguments here unchanged; this class
        // does not filter request codes before forwarding them to CoreManager.
        CoreManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries the account transfer information.
     *
     * @param callback The callback to run after the query is completed
     */
    public static void queryTransferAccount(GamebaseDataCallback<TransferAccountInfo> callback) {
        // Read-only counterpart to issueTransferAccount; both deliver a TransferAccountInfo
        // through the callback.
        CoreManager.AuthManager.queryTransferAccount(callback);
    }

    /**
     Removes all event handler.
     */
    public static void removeAllEventHandler() {
        // Clears every handler in GamebaseEventHandlerManager, including any added outside the
        // caller's own code.
        GamebaseEventHandlerManager.removeAllHandlers();
    }

    /**
     * Removes all of the observer.
     */
    public static void removeAllObserver() {
        // Calls clear() on the shared ObserverManager, removing every observer added through
        // addObserver.
        ObserverManagerImpl.getInstance().clear();
    }

    /**
     * Removes the all of the serverPushEvent.
     */
    public static void removeAllServerPushEvent() {
        // Empties the shared ServerPushEventManager, so no previously added server push event
        // remains registered.
        ServerPushManager.getInstance().clearPushEvents();
    }

    /**
     * Removes the event handler.
     *
     * @param handler The event handler to remove
     */
    public static void removeEventHandler(GamebaseEventHandler handler) {
        // Removes from the same static manager that addEventHandler adds to; the caller must pass
        // the same handler reference it added.
        GamebaseEventHandlerManager.removeHandler(handler);
    }

    /**
     * Removes an identity provider accounts mapping.
     *
     * @param activity An activity to be used
     * @param provider Identity provider to remove
     * @param callback The callback to run after removing the mapping
     */
    public static void removeMapping(Activity activity, String provider, GamebaseCallback callback) {
        // Unlike addMapping, removeMapping has no overload that takes a parameters map; only the
        // provider string identifies the mapping to remove.
        CoreManager.AuthManager.removeMapping(activity, provider, callback);
    }

    /**
     * Removes the observers.
     *
     * @param observer The observer to remove
     */
    public static void removeObserver(Observer observer) {
        // Acts on the shared ObserverManager, so the observer passed must be the instance given to
        // addObserver.
        ObserverManagerImpl.getInstance().removeObserver(observer);
    }

    /**
     * Removes the server push event.
     *
     * @param serverPushEvent The server push event to remove
     */
    public static void removeServerPushEvent(ServerPushEvent serverPushEvent) {
        // Acts on the shared ServerPushEventManager, so the event passed must be one previously
        // given to addServerPushEvent.
        ServerPushManager.getInstance().removePushEvent(serverPushEvent);
    }

    /**
     * Renews account transfer information.
     *
     * @param transferAccountRenewConfiguration Configuration for TransferAccountRenew
     * @param callback The callback to run after the renewing is completed
     */
    public static void renewTransferAccount(TransferAccountRenewConfiguration transferAccountRenewConfiguration, GamebaseDataCallback<TransferAccountInfo> callback) {
        // Takes no Activity; the renew configuration and callback are handed to AuthManager as-is.
        CoreManager.AuthManager.renewTransferAccount(transferAccountRenewConfiguration, callback);
    }

    /**
     * Sets a debug mode (debugMode = {true|false}).
     *
     * @param debugMode Whether to enable debug mode
     */
    public static void setDebugMode(boolean debugMode) {
        // DebugManager is updated first and IapSettings second; isDebugMode reads only DebugManager, so
        // it reflects the first of these two steps.
        CoreManager.DebugManager.setDebugMode(debugMode);

        IapSettings.setDebugMode(debugMode); // forward the flag to the underlying SDK as well
    }

    /**
     * Sets a display language code.
     *
     * @param displayLanguageCode The language code supported by Gamebase
     */
    public static void setDisplayLanguageCode(String displayLanguageCode) {
        // Writes to LanguageManager, the source read by getDisplayLanguageCode; the code is passed
        // on without validation here.
        CoreManager.LanguageManager.setDisplayLanguageCode(displayLanguageCode);
    }

    /**
     * Transfers an account by using the given account credentials.
     *
     * @param accountKey The account key
     * @param transferCode An account transfer code
     * @param callback The callback to run after account transfer is completed
     */
    public static void transferAccountWithIdPLogin(String accountKey, String transferCode, GamebaseDataCallback<AuthToken> callback) {
        // Needs no Activity; the account key and transfer code pair is the only input AuthManager
        // receives.
        CoreManager.AuthManager.transferAccountWithIdPLogin(accountKey, transferCode, callback);
    }

    /**
     * Withdraws Gamebase account.
     *
     * @param activity An activity to be used
     * @param callback The callback to run after withdrawing account
     */
    public static void withdraw(Activity activity, GamebaseCallback callback) {
        // Also reached through TemporaryWithdrawal.withdrawImmediately, so both paths end at the
        // same AuthManager.withdraw call.
        CoreManager.AuthManager.withdraw(activity, callback);
    }

    /**
     * Adds a new identity provider accounts mapping.
     *
     * @param activity An activity to be used
     * @param provider Identity provider to add
     * @param parameters Parameters for adding mapping
     * @param callback The callback to run adding the mapping
     */
    public static void addMapping(Activity activity, String provider, Map<String, Object> parameters, GamebaseDataCallback<AuthToken> callback) {
        // Target of the three-argument addMapping overload, which reaches it with a null map.
        CoreManager.AuthManager.addMapping(activity, provider, parameters, callback);
    }

    /**
     * Force adds a new identity provider accounts mapping.
     *
     * @param activity An activity to be used
     * @param provider Identity provider to add
     * @param providerToken An access token value of identity provider
     * @param callback The callback to run adding the mapping
     */
    public static void addMappingForcibly(Activity activity, String provider, String providerToken, GamebaseDataCallback<AuthToken> callback) {
        // Fills a null parameters map: addMappingForcibly(activity, "guest", "tok", cb) becomes
        // the five-argument overload with null, then AuthManager.addMappingForcibly(activity,
        // "guest", "tok", null, cb).
        addMappingForcibly(activity, provider, providerToken, null, callback);
    }

    /**
     * Logs in to the Gamebase with the identity provider.
     *
     * @param activity An activity to be used
     * @param provider Identity provider to login
     * @param parameters Parameters for logging in
     * @param callback The callback to run after logging in
     */
    public static void login(Activity activity, String provider, Map<String, Object> parameters, GamebaseDataCallback<AuthToken> callback) {
        // Target of the three-argument login overload; the parameters map is passed to AuthManager
        // as given.
        CoreManager.AuthManager.login(activity, provider, parameters, callback);
    }

    /**
     * Logs in to the Gamebase using last logged in Provider.
     *
     * @param activity An activity to be used
     * @param parameters Parameters for logging in
     * @param callback The callback to run after logging in
     */
    public static void loginForLastLoggedInProvider(Activity activity, Map<String, Object> parameters, GamebaseDataCallback<AuthToken> callback) {
        // Same AuthManager method as the two-argument overload, which reaches it with a null map.
        CoreManager.AuthManager.loginForLastLoggedInProvider(activity, parameters, callback);
    }

    /**
     * Adds a new identity provider accounts mapping.
     *
     * @param activity An activity to be used
     * @param parameters Parameters for adding mapping
     * @param callback The callback to run adding the mapping
     */
    public static void addMapping(Activity activity, Map<String, Object> parameters, GamebaseDataCallback<AuthToken> callback) {
        // No provider argument; the parameters map alone goes to a separate AuthManager.addMapping
        // method.
        CoreManager.AuthManager.addMapping(activity, parameters, callback);
    }

    /**
     * Force adds a new identity provider accounts mapping.
     *
     * @param activity An activity to be used
     * @param provider Identity provider to add
     * @param providerToken An access token value of identity provider
     * @param parameters Parameters for adding mapping
     * @param callback The callback to run adding the mapping
     */
    public static void addMappingForcibly(Activity activity, String provider, String providerToken, Map<String, Object> parameters, GamebaseDataCallback<AuthToken> callback) {
        // Target of the four-argument provider/token overload, which reaches it with a null map.
        CoreManager.AuthManager.addMappingForcibly(activity, provider, providerToken, parameters, callback);
    }

    /**
     * Logs in to the Gamebase.
     *
     * @param activity An activity to be used
     * @param parameters Parameters for logging in
     * @param callback The callback to run after logging in
     */
    public static void login(Activity activity, Map<String, Object> parameters, GamebaseDataCallback<AuthToken> callback) {
        // No provider argument; this reaches a different AuthManager.login method from the
        // provider overloads.
        CoreManager.AuthManager.login(activity, parameters, callback);
    }

    /**
     * Force adds a new identity provider accounts mapping.
     *
     * @param activity An activity to be used
     * @param parameters Parameters for adding mapping
     * @param provider Identity provider to add
     * @param callback The callback to run after adding the mapping
     */
    public static void addMappingForcibly(Activity activity, Map<String, Object> parameters, String provider, GamebaseDataCallback<AuthToken> callback) {
        // The map comes before the provider here, the reverse of the five-argument overload; a
        // call written as (activity, "guest", map, cb) matches no overload and fails to compile,
        // since the four-argument token overload needs two Strings.
        CoreManager.AuthManager.addMappingForcibly(activity, parameters, provider, callback);
    }

    /**
     * Has no effect.
     *
     * @param context The context to be used
     * @deprecated 더 이상 사용되지 않습니다.
     */
    @Deprecated
    public static void activeApp(Context context) {
    }

    /**
     * This class provides interface to Gamebase displaying function to the contact url. Display the contact url for the user.
     */
    public final static class Contact {

        /**
         * Open the contact url.
         *
         * @param activity An activity to be used
         * @param callback The callback to open the contact url
         */
        public static void openContact(Activity activity, GamebaseCallback callback) {
            // Passes a null ContactConfiguration, so openContact(activity, cb) ends as
            // ContactManager.openContact(activity, null, cb).
            CoreManager.ContactManager.openContact(activity, null, callback);
        }

        /**
         * Request the contact url.
         *
         * @param callback The callback to request the contact url
         */
        public static void requestContactURL(GamebaseDataCallback<String> callback) {
            // Passes a null configuration; the URL reaches the caller only through the callback.
            CoreManager.ContactManager.requestContactURL(null, callback);
        }

        /**
         * Open the contact url.
         *
         * @param activity An activity to be used
         * @param configuration Configuration for the contact page
         * @param callback The callback to open the contact url
         */
        public static void openContact(Activity activity, ContactConfiguration configuration, GamebaseCallback callback) {
            // Target path for configured contact pages; the two-argument overload reaches the same
            // ContactManager method with null.
            CoreManager.ContactManager.openContact(activity, configuration, callback);
        }

        /**
         * Request the contact url.
         *
         * @param configuration Configuration for the contact page
         * @param callback The callback to request the contact url
         */
        public static void requestContactURL(ContactConfiguration configuration, GamebaseDataCallback<String> callback) {
            // Same ContactManager.requestContactURL as the one-argument overload, with the
            // caller's configuration instead of null.
            CoreManager.ContactManager.requestContactURL(configuration, callback);
        }

    }

    /**
     * This class provides interface to Gamebase controlling function for GamebaseAnalytics.
     */
    public final static class Analytics {

        /**
         * Sets GameUserData info.
         *
         * @param gameUserData This is the GameUserData info.
         */
        public static void setGameUserData(GameUserData gameUserData) {
            // Passes the data object through unchanged; AnalyticsManager decides what is stored
            // and when it is sent.
            CoreManager.AnalyticsManager.setGameUserData(gameUserData);
        }

        /**
         * Sets LevelUp info.
         *
         * @param levelUpData This is the LevelUp info.
         */
        public static void traceLevelUp(LevelUpData levelUpData) {
            // Forwards each call to AnalyticsManager with no batching or filtering in this class.
            CoreManager.AnalyticsManager.traceLevelUp(levelUpData);
        }

    }

    /**
     * This class provides interface to Network function. Get Network status.
     */
    public final static class Network {

        /**
         * Return network status.
         *
         * @return int type of network status
         */
        public static int getType() {
            // The int code is whatever NetworkManager reports; getTypeName asks the same singleton
            // for a string form.
            return NetworkManager.getInstance().getType();
        }

        /**
         * Return network type in string.
         *
         * @return String network type.
         */
        public static String getTypeName() {
            // Separate call to NetworkManager, so the name and the int from getType are read at
            // different moments and may not match if the network changes in between.
            return NetworkManager.getInstance().getTypeName();
        }

        /**
         * Whether network is connected.
         *
         * @return {@code true} when network is connected, {@code false} otherwise
         */
        public static boolean isConnected() {
            // Read at call time from the NetworkManager singleton, with no caching here.
            return NetworkManager.getInstance().isConnected();
        }

    }

    /**
     * This class provides interface to Gamebase displaying function to the Image Notices.
     */
    public final static class ImageNotice {

        /**
         * Closes currently shown Image Notices.
         *
         * @param activity An activity to be used
         */
        public static void closeImageNotices(Activity activity) {
            // Needs the Activity showing the notices; it does not take a callback, so the caller
            // gets no result through this method.
            CoreManager.ImageNoticeManager.closeImageNotices(activity);
        }

        /**
         * Shows Image Notices.
         *
         * @param activity An activity to be used
         * @param callback The callback to open Image Notices
         */
        public static void showImageNotices(Activity activity, GamebaseCallback callback) {
            // Fills nulls: showImageNotices(activity, cb) becomes showImageNotices(activity, null,
            // cb, null) and then ImageNoticeManager.showImageNotices with no configuration and no
            // server callback.
            showImageNotices(activity, null, callback, null);
        }

        /**
         * Shows Image Notices.
         *
         * @param activity An activity to be used
         * @param configuration Configuration for Image Notices
         * @param callback The callback to open Image Notices
         * @param serverCallback The callback to run result received from server
         */
        public static void showImageNotices(Activity activity, ImageNoticeConfiguration configuration, GamebaseCallback callback, GamebaseDataCallback<String> serverCallback) {
            // The display callback and the server callback are distinct; serverCallback receives a
            // String from the server, while callback reports only success or failure.
            CoreManager.ImageNoticeManager.showImageNotices(activity, configuration, callback, serverCallback);
        }

    }

    /**
     * This class provides interface to control purchase functions.
     */
    public final static class Purchase {

        /**
         * Queries all stores for the items that the user has purchased.
         *
         * @param activity An activity to be used
         * @param callback The callback to run after querying to store that the user has purchased the item is completed
         * @deprecated Use {@link #requestActivatedPurchases(Activity, PurchasableConfiguration, GamebaseDataCallback)}
         */
        @Deprecated
        public static void requestActivatedPurchases(Activity activity, GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            // Builds a fresh configuration with setAllStores(true) on every call, then uses the
            // configured overload, so this shim always queries all stores.
            requestActivatedPurchases(activity, PurchasableConfiguration.newBuilder().setAllStores(true).build(), callback);
        }

        /**
         * Queries selected stores for the items that the user has purchased.
         *
         * @param activity An activity to be used
         * @param configuration Configuration for Purchase
         * @param callback The callback to run after querying to selected store that the user has purchased the item is completed
         */
        public static void requestActivatedPurchases(Activity activity, PurchasableConfiguration configuration, GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            // Target of the deprecated overload; the configuration chooses which stores are
            // queried.
            CoreManager.PurchaseManager.requestActivatedPurchases(activity, configuration, callback);
        }

        /**
         * Queries the full list of items registered in IAP Console.
         *
         * @param activity An activity to be used
         * @param callback The callback to run after querying the full item list is completed
         */
        public static void requestItemListAtIAPConsole(Activity activity, GamebaseDataCallback<List<PurchasableItem>> callback) {
            // No configuration parameter; the Activity and callback are the only inputs
            // PurchaseManager receives.
            CoreManager.PurchaseManager.requestItemListAtIAPConsole(activity, callback);
        }

        /**
         * Queries items that have not been consumed.
         *
         * @param activity An activity to be used
         * @param callback The callback to run after querying items which is never consumed is completed
         * @deprecated Use {@link #requestItemListOfNotConsumed(Activity, PurchasableConfiguration, GamebaseDataCallback)}
         */
        @Deprecated
        public static void requestItemListOfNotConsumed(Activity activity, GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            // Builds a default configuration without setAllStores, so this shim is not equivalent
            // to the deprecated requestActivatedPurchases; the stores a default configuration
            // covers are decided by PurchasableConfiguration.
            requestItemListOfNotConsumed(activity, PurchasableConfiguration.newBuilder().build(), callback);
        }

        /**
         * Queries items that have not been consumed.
         *
         * @param activity An activity to be used
         * @param configuration Configuration for Purchase
         * @param callback The callback to run after querying items which is never consumed is completed
         */
        public static void requestItemListOfNotConsumed(Activity activity, PurchasableConfiguration configuration, GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            // Target of the deprecated overload; the caller's configuration is passed unchanged.
            CoreManager.PurchaseManager.requestItemListOfNotConsumed(activity, configuration, callback);
        }

        /**
         * Queries a list of purchasable items.
         *
         * @param activity An activity to be used
         * @param callback The callback to run after querying purchasable item list is completed
         */
        public static void requestItemListPurchasable(Activity activity, GamebaseDataCallback<List<PurchasableItem>> callback) {
            // Takes no configuration; PurchaseManager decides which items count as purchasable.
            CoreManager.PurchaseManager.requestItemListPurchasable(activity, callback);
        }

        /**
         * Executes purchase with the product ID for the corresponding item.
         *
         * @param activity An activity to be used
         * @param productId The product ID of the item for which a purchase is requested
         * @param callback The callback to run after the purchase is completed
         */
        public static void requestPurchase(Activity activity, String productId, GamebaseDataCallback<PurchasableReceipt> callback) {
            // Overloads are chosen by static type: requestPurchase(a, "1001", cb) takes this
            // productId path, while requestPurchase(a, 1001L, cb) takes the long itemId path
            // below.
            CoreManager.PurchaseManager.requestPurchase(activity, productId, callback);
        }

        /**
         * Make a purchase with developerPayload.
         *
         * @param activity An activity to be used
         * @param productId The product ID to be purchased
         * @param developerPayload The developerPayload value
         * @param callback The callback to run after the purchase is completed
         */
        public static void requestPurchase(Activity activity, String productId, String developerPayload, GamebaseDataCallback<PurchasableReceipt> callback) {
            // Adds a developerPayload string; because productId and payload are both Strings,
            // swapping them still compiles, so argument order must be checked by the caller.
            CoreManager.PurchaseManager.requestPurchase(activity, productId, developerPayload, callback);
        }

        /**
         * Executes purchase with the item ID for the corresponding item.
         *
         * @param activity An activity to be used
         * @param itemId The unique item ID of items configured in IAP Console
         * @param callback The callback to run after the purchase is completed
         */
        public static void requestPurchase(Activity activity, long itemId, GamebaseDataCallback<PurchasableReceipt> callback) {
            // Chosen when the second argument is a long or an int, which widens to long; a numeric
            // id held in a String goes to the productId overload instead.
            CoreManager.PurchaseManager.requestPurchase(activity, itemId, callback);
        }

        /**
         * Retries the transaction with requestPurchase in case of failure.
         *
         * @param activity An activity to be used
         * @param callback The callback to run after retrying to request item list is completed
         */
        @Deprecated
        public static void requestRetryTransaction(Activity activity, GamebaseDataCallback<PurchasableRetryTransactionResult> callback) {
            // Takes no product argument; PurchaseManager works out which transactions to retry.
            CoreManager.PurchaseManager.requestRetryTransaction(activity, callback);
        }

        /**
         * Query Subscription Information.
         *
         * @param activity An activity to be used
         * @param configuration Configuration for Purchase
         * @param callback The callback to run after query subscription is completed
         */
        public static void requestSubscriptionsStatus(Activity activity, PurchasableConfiguration configuration, GamebaseDataCallback<List<PurchasableSubscriptionStatus>> callback) {
            // Results arrive as a list of PurchasableSubscriptionStatus; the configuration chooses
            // the query scope as in the other configured queries.
            CoreManager.PurchaseManager.requestSubscriptionsStatus(activity, configuration, callback);
        }

        /**
         * Gets selected store.
         *
         * @return selected store code
         */
        @Deprecated
        public static String getStoreCode() {
            // Reads from GamebaseSystemInfo, the same singleton setStoreCode writes to.
            return GamebaseSystemInfo.getInstance().getStoreCode();
        }

        /**
         * Sets selected store.
         *
         * @param storeCode Store code to use
         */
        @Deprecated
        public static void setStoreCode(String storeCode) {
            // Writes the store code to GamebaseSystemInfo; the value is not validated in this
            // class.
            GamebaseSystemInfo.getInstance().setStoreCode(storeCode);
        }

    }

    /**
     * This class provides interface to Gamebase push functions.
     */
    public final static class Push {

        /**
         * Gets push notification options.
         *
         * @param context The context to be used
         * @return The notification options
         */
        public static GamebaseNotificationOptions getNotificationOptions(Context context) {
            // Synchronous, unlike the other push calls, and needs only a Context rather than an
            // Activity.
            return CoreManager.PushManager.getNotificationOptions(context);
        }

        /**
         * Is used to find out user's approval for GamebasePush's notification display to the system or not.
         *
         * @param context An instance of the current object.
         * @param callback The callback to query the notification allow
         */
        public static void queryNotificationAllowed(Context context, GamebaseDataCallback<Boolean> callback) {
            // The Boolean result comes asynchronously through the callback rather than as a return
            // value.
            CoreManager.PushManager.queryNotificationAllowed(context, callback);
        }

        /**
         * Queries the push settings.
         *
         * @param activity An activity to be used
         * @param callback The callback to query push
         */
        public static void queryPush(Activity activity, GamebaseDataCallback<PushConfiguration> callback) {
            // The current push configuration is delivered through the callback as a
            // PushConfiguration, the same type registerPush accepts.
            CoreManager.PushManager.queryPush(activity, callback);
        }

        /**
         * Queries token info from push server.
         *
         * @param activity An activity to be used
         * @param callback The callback to query Token Info
         */
        public static void queryTokenInfo(Activity activity, GamebaseDataCallback<GamebasePushTokenInfo> callback) {
            // Token info is delivered asynchronously; the Activity and callback are passed
            // unchanged.
            CoreManager.PushManager.queryTokenInfo(activity, callback);
        }

        /**
         * Registers for push.
         *
         * @param activity An activity to be used
         * @param configuration The configuration of Push
         * @param callback The callback to register push
         */
        public static void registerPush(Activity activity, PushConfiguration configuration, GamebaseCallback callback) {
            // Calls a separate three-argument PushManager.registerPush rather than passing null
            // options to the four-argument form.
            CoreManager.PushManager.registerPush(activity, configuration, callback);
        }

        /**
         * Registers for push.
         *
         * @param activity An activity to be used
         * @param configuration The configuration of Push
         * @param options The notification options
         * @param callback The callback to register push
         */
        public static void registerPush(Activity activity, PushConfiguration configuration, GamebaseNotificationOptions options, GamebaseCallback callback) {
            // Passes both configuration and options; getNotificationOptions returns the same
            // options type.
            CoreManager.PushManager.registerPush(activity, configuration, options, callback);
        }

    }

    /**
     * This class provides interface to Gamebase displaying function to the temporary withdrawal.
     */
    public final static class TemporaryWithdrawal {

        /**
         * Cancels a requested withdrawal.
         *
         * @param activity An activity to be used
         * @param callback The callback to cancel requested withdrawal
         */
        public static void cancelWithdrawal(Activity activity, GamebaseCallback callback) {
            // Handled by AuthManager, the same manager that processes requestWithdrawal and
            // withdraw.
            CoreManager.AuthManager.cancelWithdrawal(callback);
        }

        /**
         * Request account deletion to the server.
         *
         * @param activity An activity to be used
         * @param callback The callback to request withdrawal
         */
        public static void requestWithdrawal(Activity activity, GamebaseDataCallback<TemporaryWithdrawalInfo> callback) {
            // The result is a TemporaryWithdrawalInfo delivered through the callback;
            // cancelWithdrawal works through the same AuthManager.
            CoreManager.AuthManager.requestWithdrawal(callback);
        }

        /**
         * Withdraws the account immediately.
         *
         * @param activity An activity to be used
         * @param callback The callback to run after withdrawing account
         */
        public static void withdrawImmediately(Activity activity, GamebaseCallback callback) {
            // Delegates to the top-level Gamebase.withdraw, so immediate withdrawal and plain
            // withdraw follow one code path.
            Gamebase.withdraw(activity, callback);
        }

    }

    /**
     * This class provides interface to Gamebase displaying function to the terms.
     */
    public final static class Terms {
        
        /**
         * Return whether terms dialog is being shown.
         *
         * @return whether terms dialog is being shown
         */
        public static boolean isShowingTermsView() {
            // Synchronous check against TermsManager, the same manager that showTermsView drives.
            return CoreManager.TermsManager.isShowingTermsView();
        }

        /**
         * Queries the terms status.
         *
         * @param activity An activity to be used
         * @param callback The callback to run after requsting terms information is completed
         */
        public static void queryTerms(Activity activity, GamebaseDataCallback<GamebaseQueryTermsResult> callback) {
            // Delivers a GamebaseQueryTermsResult through the callback; no terms UI is shown by
            // this call.
            CoreManager.TermsManager.queryTerms(activity, callback);
        }

        /**
         * Updates the terms agreement.
         *
         * @param activity An activity to be used
         * @param termsConfiguration Configuration for Terms
         * @param callback The callback to run after update terms is completed
         */
        public static void updateTerms(Activity activity, GamebaseUpdateTermsConfiguration termsConfiguration, GamebaseCallback callback) {
            // The update configuration is passed unchanged; the callback reports only success or
            // failure.
            CoreManager.TermsManager.updateTerms(activity, termsConfiguration, callback);
        }

        /**
         * Shows the terms view.
         *
         * @param activity An activity to be used
         * @param callback The callback to run after showing terms is completed
         */
        public static void showTermsView(Activity activity, GamebaseDataCallback<GamebaseDataContainer> callback) {
            // Passes a null configuration, so this overload ends as
            // TermsManager.showTermsView(activity, null, callback).
            CoreManager.TermsManager.showTermsView(activity, null, callback);
        }

        /**
         * Shows the terms view.
         *
         * @param activity An activity to be used
         * @param termsConfiguration Configuration for Terms
         * @param callback The callback to run after showing terms is completed
         */
        public static void showTermsView(Activity activity, GamebaseTermsConfiguration termsConfiguration, GamebaseDataCallback<GamebaseDataContainer> callback) {
            // Same TermsManager method as the two-argument overload, with the caller's
            // configuration instead of null.
            CoreManager.TermsManager.showTermsView(activity, termsConfiguration, callback);
        }
        
    }

    /**
     * This class provides interface to Gamebase displaying function to the WebView.
     */
    public final static class WebView {

        /**
         * Closes the WebView.
         *
         * @param activity An activity to be used
         */
        public static void closeWebView(Activity activity) {
            // Takes only the Activity; there is no callback, so closing is not reported back to
            // the caller.
            CoreManager.WebViewManager.closeWebView(activity);
        }

        /**
         * Opens web browser.
         *
         * @param activity An activity to be used
         * @param url The url to open web browser with
         */
        public static void openWebBrowser(Activity activity, String url) {
            // Goes to openWebBrowser, a different WebViewManager method from showWebView, and
            // takes neither configuration nor callbacks.
            CoreManager.WebViewManager.openWebBrowser(activity, url);
        }

        /**
         * Shows WebView.
         *
         * @param activity An activity to be used
         * @param webViewUrl The url to display on the WebView
         */
        public static void showWebView(Activity activity, String webViewUrl) {
            // Fills four nulls: showWebView(a, url) becomes showWebView(a, url, null, null, null,
            // null) and then WebViewManager.showWebView with no configuration, dismiss callback,
            // patterns or watch callback.
            showWebView(activity, webViewUrl, null, null, null, null);
        }

        /**
         * Shows WebView.
         *
         * @param activity An activity to be used
         * @param webViewUrl The url to display on the WebView
         * @param configuration Configuration for WebView
         */
        public static void showWebView(Activity activity, String webViewUrl, GamebaseWebViewConfiguration configuration) {
            // Supplies a configuration but leaves the dismiss callback, pattern list and watch
            // callback null.
            showWebView(activity, webViewUrl, configuration, null, null, null);
        }

        /**
         * Shows WebView.
         *
         * @param activity An activity to be used
         * @param webViewUrl The url to display on the WebView
         * @param configuration Configuration for WebView
         * @param dismissCallback The callback to run after showing WebView is dismissed
         * @param watchingUrlPatternList The list of patten to watch url
         * @param watchCallback The callback to run url result when url matched
         */
        public static void showWebView(Activity activity, String webViewUrl, GamebaseWebViewConfiguration configuration, GamebaseCallback dismissCallback, List<String> watchingUrlPatternList, GamebaseDataCallback<String> watchCallback) {
            // The pattern list and watchCallback are passed as a pair; the dismissCallback is
            // separate and reports only how the view closed.
            CoreManager.WebViewManager.showWebView(activity, webViewUrl, configuration, dismissCallback, watchingUrlPatternList, watchCallback);
        }

    }

    /**
     * This class provides interface to Gamebase controlling log functions.
     */
    public final static class Logger {

        /**
         * Initializes the logger.
         *
         * @param context An instance of the current Activity object
         * @param configuration Configuration for Logger
         */
        public static void initialize(Context context, LoggerConfiguration configuration) {
            // Sets up LoggerManager, which every level method and report below writes to.
            CoreManager.LoggerManager.initialize(context, configuration);
        }
 
        /**
         * Has no effect; the callback is never called.
         *
         * @param context An instance of the current Activity object
         * @param callback The callback to run after initializing logger
         * @deprecated Use {@link #initialize(Context, LoggerConfiguration)}
         */
        @Deprecated
        public static void initialize(Context context, GamebaseCallback callback) {

        }

        /**
         * Generates the logs with debugging log level.
         *
         * @param message The message to be displayed on the log
         */
        public static void debug(String message) {
            // With a single String argument Java picks this overload over the varargs one, so a
            // message such as "100%" is passed on unchanged and never parsed as a format.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.DEBUG, message);
        }

        /**
         * Generates the logs with debugging log level.
         *
         * @param format The format of message to be displayed on the log
         * @param args The list of arguments of format
         */
        public static void debug(String format, Object... args) {
            // String.format runs here, before LoggerManager is reached: debug("level %d", 3) logs
            // "level 3", and a malformed format throws IllegalFormatException to the caller
            // without logging anything.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.DEBUG, String.format(format, args));
        }

        /**
         * Generates the logs with error log level.
         *
         * @param message The message to be displayed on the log
         */
        public static void error(String message) {
            // Same pattern as debug but with the LogLevel.ERROR constant; the message is passed on without
            // formatting.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.ERROR, message);
        }

        /**
         * Generates the logs with error log level.
         *
         * @param format The format of message to be displayed on the log
         * @param args The list of arguments of format
         */
        public static void error(String format, Object... args) {
            // Formatted in the caller's thread before delegation, so format errors surface here
            // exactly as in the debug variant.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.ERROR, String.format(format, args));
        }

        /**
         * Generates the logs with fatal log level.
         *
         * @param message The message to be displayed on the log
         */
        public static void fatal(String message) {
            // Uses LogLevel.FATAL; each level method passes a distinct constant from LogLevel
            // to the same LoggerManager.log.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.FATAL, message);
        }

        /**
         * Generates the logs with fatal log level.
         *
         * @param format The format of message to be displayed on the log
         * @param args The list of arguments of format
         */
        public static void fatal(String format, Object... args) {
            // Formatting happens here even if LoggerManager later drops the message.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.FATAL, String.format(format, args));
        }

        /**
         * Generates the logs with information log level.
         *
         * @param message The message to be displayed on the log
         */
        public static void info(String message) {
            // Uses LogLevel.INFO and passes the message unchanged, as in the other single-message
            // variants.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.INFO, message);
        }

        /**
         * Generates the logs with information log level.
         *
         * @param format The format of message to be displayed on the log
         * @param args The list of arguments of format
         */
        public static void info(String format, Object... args) {
            // Same format-then-log order as the other varargs variants, with the LogLevel.INFO constant.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.INFO, String.format(format, args));
        }

        /**
         * Sets Listener.
         *
         * @param listener Logger Listener.
         */
        public static void setLoggerListener(LoggerListener listener) {
            // Passes the listener to LoggerManager; this class keeps no reference to it.
            CoreManager.LoggerManager.setLoggerListener(listener);
        }

        /**
         * Sets additional information to be added to the logs.
         *
         * @param key The key for storing information
         * @param value The information to add to the logs
         */
        public static void setUserField(String key, Object value) {
            // The key/value pair is handed to LoggerManager unchanged; whether a repeated key
            // replaces the earlier value is decided there.
            CoreManager.LoggerManager.setUserField(key, value);
        }

        /**
         * Generates the logs with warning log level.
         *
         * @param message The message to be displayed on the log
         */
        public static void warn(String message) {
            // Uses LogLevel.WARN with the message unchanged.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.WARN, message);
        }

        /**
         * Generates the logs with warning log level.
         *
         * @param format The format of message to be displayed on the log
         * @param args The list of arguments of format
         */
        public static void warn(String format, Object... args) {
            // Formats before delegating, like the other varargs variants, using the LogLevel.WARN
            // constant.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.WARN, String.format(format, args));
        }

        /**
         * Generates the logs with debugging log level.
         *
         * @param message The message to be displayed on the log
         * @param params Collection of data for log
         */
        public static void debug(String message, Map<String, String> params) {
            // A call whose second argument is a Map<String, String> picks this non-varargs
            // overload over debug(String, Object...), so the map goes to LoggerManager as params
            // rather than into String.format.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.DEBUG, message, params);
        }

        /**
         * Generates the logs with error log level.
         *
         * @param message The message to be displayed on the log
         * @param params Collection of data for log
         */
        public static void error(String message, Map<String, String> params) {
            // The three-argument LoggerManager.log carries the params map; the message is not
            // formatted.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.ERROR, message, params);
        }

        /**
         * Generates the logs with fatal log level.
         *
         * @param message The message to be displayed on the log
         * @param params Collection of data for log
         */
        public static void fatal(String message, Map<String, String> params) {
            // Same params path as the other map overloads, using the LogLevel.FATAL constant.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.FATAL, message, params);
        }

        /**
         * Generates the logs with information log level.
         *
         * @param message The message to be displayed on the log
         * @param params Collection of data for log
         */
        public static void info(String message, Map<String, String> params) {
            // Same params path as the other map overloads, using the LogLevel.INFO constant.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.INFO, message, params);
        }

        /**
         * Generates the logs with warning log level.
         *
         * @param message The message to be displayed on the log
         * @param params Collection of data for log
         */
        public static void warn(String message, Map<String, String> params) {
            // Same params path as the other map overloads, using the LogLevel.WARN constant.
            CoreManager.LoggerManager.log(com.cynovio.android.logger.LogLevel.WARN, message, params);
        }

        /**
         * Reports an exception to the log.
         *
         * @param message The message to be displayed on the log
         * @param e The exception to log
         */
        public static void report(String message, Throwable e) {
            // Passes null for params, so report(msg, e) ends as LoggerManager.report(msg, e,
            // null).
            CoreManager.LoggerManager.report(message, e, null);
        }

        /**
         * Reports an exception to the log.
         *
         * @param message The message to be displayed on the log
         * @param e The exception to log
         * @param params Collection of data for log
         */
        public static void report(String message, Throwable e, Map<String, String> params) {
            // Target form of report; the two-argument overload differs only by sending null
            // params.
            CoreManager.LoggerManager.report(message, e, params);
        }

    }

    /**
     * This class provides interface to starting Gamebase.
     */
    public static final class Launching {

        /**
         * @return the whole launching information
         */
        public static LaunchingInfo getLaunchingInformations() {
            // Reads LaunchingManager, the same singleton isSandbox uses; the object returned is
            // whatever that manager currently holds.
            return LaunchingManager.getInstance().getLaunchingInfo();
        }

        /**
         * @return The launching state code
         */
        public static int getLaunchingStatus() {
            // The int status code is returned as LaunchingManager reports it; this class does not
            // interpret it.
            return LaunchingManager.getInstance().getLaunchingStatusCode();
        }

    }

    /**
     * This class provides interface to Gamebase's miscellaneous functions.
     */
    public final static class Util {

        /**
         * Checks whether all permissions are granted as OS.
         *
         * @param context An instance of an Activity object
         * @param permissions The permission list
         * @return {@code true} when all permissions are granted, {@code false} otherwise
         */
        public static boolean checkPermissions(Context context, List<String> permissions) {
            // Synchronous check through PermissionHelper; the list is passed as given, so an empty
            // or null list is handled there.
            return PermissionHelper.checkPermissions(context, permissions);
        }

        /**
         * Request permissions.
         *
         * @param context An instance of an Activity object
         * @param permissions The permission list
         * @param callback The callback to run with the result of the request
         */
        public static void requestPermissions(Context context, List<String> permissions, PermissionHelper.PermissionCallback callback) {
            // The grant result comes back through PermissionHelper.PermissionCallback rather than
            // as a return value.
            PermissionHelper.requestPermissions(context, permissions, callback);
        }

        /**
         * Shows a simple alert dialog which has title and message.
         *
         * @param context An instance of an Activity object
         * @param title The title of the AlertDialog to show
         * @param message The description of the AlertDialog to show
         */
        public static void showAlert(Context context, String title, String message) {
            // Passes a null button handler and false as the last argument, so this overload
            // differs from the four-argument one only by having no handler.
            SimpleAlertDialog.show(context, title, message, null, false);
        }

        /**
         * Shows a simple alert dialog which has title and message. You can provide your handler for button clicking.
         *
         * @param context An instance of an Activity object
         * @param title The title of the AlertDialog to show
         * @param message The description of the AlertDialog to show
         * @param buttonHandler The handler of the AlertDialog to show, which will be performed on button click
         */
        public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener buttonHandler) {
            // Same call as the three-argument showAlert, but with the caller's handler in place of
            // null; the final false argument is identical in both.
            SimpleAlertDialog.show(context, title, message, buttonHandler, false);
        }

        /**
         * Show a Toast which has given message and duration.
         *
         * @param context An instance of an Activity object
         * @param message The description of Toast to show
         * @param duration The display duration of the Toast
         */
        public static void showToast(Context context, String message, int duration) {
            // The duration int is passed unchanged to SimpleToast, which decides which values it
            // accepts.
            SimpleToast.showToast(context, message, duration);
        }

    }

}
