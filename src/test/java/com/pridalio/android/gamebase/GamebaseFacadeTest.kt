/*
 * Drives each feature through Gamebase's static facade, as a game would, against a local backend,
 * payment server, log collector and terms content. Each test first calls initialize, which
 * registers the app, initializes the SDK and waits for the socket. Then it runs one job through
 * its callbacks. The data and done helpers block until a callback fires and return its value and
 * error. Event handlers, observers and server push listeners are static, so tearDown removes them
 * along with the socket and the server.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.app.AlertDialog
import androidkeystore.AndroidKeyStoreStandIn
import com.android.billingclient.api.LocalStore
import com.cynovio.android.iap.mobill.MobillServer
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.transfer.data.RenewalModeType
import com.pridalio.android.gamebase.auth.transfer.data.RenewalTargetType
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.event.GamebaseEventHandler
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.Observer
import com.pridalio.android.gamebase.observer.ObserverMessage
import com.pridalio.android.gamebase.server.GameBackendStandIn
import com.pridalio.android.gamebase.server.LogCollectorStandIn
import com.pridalio.android.gamebase.server.TermsAndNoticesStandIn
import com.pridalio.android.gamebase.serverpush.ServerPushEvent
import com.pridalio.android.gamebase.serverpush.ServerPushEventMessage
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration.Content
import com.pridalio.android.gamebase.toastlogger.LoggerConfiguration
import com.pridalio.android.gamebase.toastlogger.data.LogEntry
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** Each job as a game calls it: through Gamebase's static methods, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class GamebaseFacadeTest {
    private val server = GameBackendStandIn()
    /**
     * The controller is kept so a test can pause, stop and restart the activity.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = controller.get()

    init {
        // Installs the keystore before any Gamebase call in the test.
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun tearDown() {
        // Handlers registered through the static facade would otherwise outlive this test instance
        // and hear events from the next test.
        Gamebase.removeAllEventHandler()
        Gamebase.removeAllObserver()
        Gamebase.removeAllServerPushEvent()
        WebSocketClient.getInstance().disconnect()
        server.close()
    }

    /**
     * Blocks until the callback has stored a pair. The pair is non-null even when both of its
     * parts are null.
     */
    private fun <T> data(call: (GamebaseDataCallback<T>) -> Unit): Pair<T?, GamebaseException?> {
        val result = AtomicReference<Pair<T?, GamebaseException?>>()
        call(GamebaseDataCallback { value, e -> result.set(value to e) })
        awaitMain { result.get() != null }
        return result.get()
    }

    /**
     * Turns the callback into a data callback whose value is always null, then keeps only the
     * error. A null result from done therefore means success.
     */
    private fun done(call: (GamebaseCallback) -> Unit): GamebaseException? = data<Unit> { cb -> call(GamebaseCallback { cb.onCallback(null, it) }) }.second

    /**
     * Defaults to launchingJson(). Tests that need a different launching status or extra fields
     * pass their own JSON.
     */
    private fun initialize(launching: JSONObject = launchingJson()): LaunchingInfo {
        // Only guest and google are configured as identity providers.
        val idpInfo = JSONObject().put("guest", JSONObject()).put("google", JSONObject())
        server.registerApp(APP_ID, launching.put("idpInfo", idpInfo))
        // The fifth argument lists the WebSocket address. Without it, initialization fails (see
        // the end of the first test).
        val configuration = GamebaseConfiguration(APP_ID, "1.0.0", "v1", server.launchingUrl, listOf(server.webSocketUrl))
        val (info, e) = data<LaunchingInfo> { Gamebase.initialize(activity, configuration, it) }
        assertNull(e)
        // Returns only once the socket client reports connected, so the next step begins with the
        // connection up.
        awaitMain { WebSocketClient.getInstance().isConnected }
        return info!!
    }

    private fun login(provider: String): AuthToken = data<AuthToken> { Gamebase.login(activity, provider, it) }.first!!

    @Test
    fun initializeBringsLaunchingInfoAndTheSettingsAndDeviceReadersWork() {
        // The telephony values are set before initialize, so the carrier and USIM readers see
        // them.
        val telephony = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setNetworkOperator("45005")
        telephony.setNetworkOperatorName("Carrier")
        telephony.setSimCountryIso("kr")

        val info = initialize()
        assertTrue(Gamebase.isInitialized())
        assertTrue(Gamebase.isSandbox())
        // The app key for "ko" comes from the launching JSON.
        assertEquals("key-ko", info.getAppKey("ko"))
        assertEquals(info.appTypeCode, Gamebase.Launching.getLaunchingInformations()!!.appTypeCode)
        // The launching status is 200, the value launchingJson() gives when no status is passed.
        assertEquals(200, Gamebase.Launching.getLaunchingStatus())

        Gamebase.setDebugMode(true)
        assertTrue(Gamebase.isDebugMode())
        Gamebase.setDebugMode(false)
        assertFalse(Gamebase.isDebugMode())

        // Until a display language is set, it follows the device language.
        assertEquals(Gamebase.getDeviceLanguageCode(), Gamebase.getDisplayLanguageCode())
        Gamebase.setDisplayLanguageCode("ja")
        assertEquals("ja", Gamebase.getDisplayLanguageCode())
        // Setting null goes back to following the device language.
        Gamebase.setDisplayLanguageCode(null)

        assertEquals("45005", Gamebase.getCarrierCode())
        assertEquals("Carrier", Gamebase.getCarrierName())
        // The USIM country is set in lowercase, "kr", and is read back in uppercase.
        assertEquals("KR", Gamebase.getCountryCodeOfUSIM())
        // getCountryCode gives the USIM country, "KR", rather than the device's "US".
        assertEquals("KR", Gamebase.getCountryCode())
        // The device country comes from the locale the test runs under.
        assertEquals("US", Gamebase.getCountryCodeOfDevice())
        assertEquals(GamebaseSystemInfo.getInstance().sdkVersion, Gamebase.getSDKVersion())

        // Without the API's address the SDK cannot start.
        val noServer = GamebaseConfiguration(APP_ID, "1.0.0", "v1", server.launchingUrl)
        // Initializing without the WebSocket address list answers 1.
        assertEquals(1, data<LaunchingInfo> { Gamebase.initialize(activity, noServer, it) }.second!!.code)
    }

    @Test
    fun loginWithEachKindLogoutAndSessionGetters() {
        initialize()
        val guest = login("guest")
        assertEquals(guest.userId, Gamebase.getUserID())
        assertEquals(guest.accessToken, Gamebase.getAccessToken())
        assertEquals("guest", Gamebase.getLastLoggedInProvider())
        assertEquals(listOf("guest"), Gamebase.getAuthMappingList())
        assertNull(Gamebase.getBanInfo())

        // The next start logs in again with the stored session.
        initialize()
        // A fresh initialize leaves no user logged in until a login runs.
        assertNull(Gamebase.getUserID())
        // Logging in with the last provider restores the user ID from the earlier guest login.
        assertEquals(guest.userId, data<AuthToken> { Gamebase.loginForLastLoggedInProvider(activity, it) }.first!!.userId)
        assertNull(done { Gamebase.logout(activity, it) })
        assertNull(Gamebase.getUserID())

        val google = login("google")
        assertEquals("google", Gamebase.getLastLoggedInProvider())
        // Once logged in with google, the getters give its provider user ID, profile and access
        // token.
        assertNotNull(Gamebase.getAuthProviderUserID("google"))
        assertNotNull(Gamebase.getAuthProviderProfile("google"))
        assertNotNull(Gamebase.getAuthProviderAccessToken("google"))
        assertNull(done { Gamebase.logout(activity, it) })

        // The credential map uses account token acct-b, which becomes a user distinct from both
        // the google and guest logins.
        val byCredential = hashMapOf<String, Any>("provider_name" to "google", "access_token" to "acct-b")
        val other = data<AuthToken> { Gamebase.login(activity, byCredential, it) }.first!!
        assertTrue(other.userId != google.userId && other.userId != guest.userId)
        // A login while another session is live answers 3201.
        assertEquals(3201, data<AuthToken> { Gamebase.login(activity, "guest", it) }.second!!.code)
        assertNull(done { Gamebase.logout(activity, it) })

        // A mapping conflict's ticket changes the login to the account it names.
        login("guest")
        // The acct-b credential already belongs to `other`, so mapping it onto the guest session
        // fails. The error carries a forcing-mapping ticket as JSON in its extra.
        val conflict = data<AuthToken> { Gamebase.addMapping(activity, byCredential, it) }.second!!
        val ticket = ValueObject.fromJson(conflict.getExtra("forcingMappingTicket"), ForcingMappingTicket::class.java)!!
        // changeLogin with that ticket logs in as the account the ticket names, `other`, and the
        // session getters switch to it.
        assertEquals(other.userId, data<AuthToken> { Gamebase.changeLogin(activity, ticket, it) }.first!!.userId)
        assertEquals(other.userId, Gamebase.getUserID())
        assertNull(done { Gamebase.logout(activity, it) })
    }

    @Test
    fun launchingStatusPopupAndBanDialogShowOnlyWhenTurnedOn() {
        initialize()
        val userId = login("guest").userId!!
        assertNull(done { Gamebase.logout(activity, it) })
        // The ban is set after logout, so the next login is the first to see it.
        server.banMember(userId, "TEMPORARY", "Banned for abuse.")
        // Initializing with launching status 303 and popups left off.
        initialize(launchingJson(303))
        // Without popupEnabled, the ban fails the login with 7 at once and no dialog is shown.
        assertEquals(7, data<AuthToken> { Gamebase.login(activity, "guest", it) }.second!!.code)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Same configuration, but with popupEnabled turned on.
        val configuration = GamebaseConfiguration(APP_ID, "1.0.0", "v1", server.launchingUrl, listOf(server.webSocketUrl), popupEnabled = true)
        var launched: LaunchingInfo? = null
        Gamebase.initialize(activity, configuration) { info, _ -> launched = info }
        // With popups on, initialize shows the launching status popup.
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val statusPopup = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("status 303", shadowOf(statusPopup).message.toString())
        // The initialize callback waits until the popup is dismissed.
        assertNull(launched)
        statusPopup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { launched != null }
        // The socket connects only after the popup is closed and launching finishes, so the test
        // waits for it as well.
        awaitMain { WebSocketClient.getInstance().isConnected }

        var banned: GamebaseException? = null
        Gamebase.login(activity, "guest") { _, e -> banned = e }
        // Maintenance puts the status popup up again once it is closed, so the ban dialog is found by its message.
        fun banDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .firstOrNull { it.isShowing && shadowOf(it).message.toString() == "Banned for abuse." }
        awaitMain { banDialog() != null }
        // The login error waits for the ban dialog, just as initialize waited for the status
        // popup.
        assertNull(banned)
        banDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { banned != null }
        // After the dialog is dismissed, the login fails with the same code 7 as when popups were
        // off.
        assertEquals(7, banned!!.code)
    }

    @Test
    fun purchaseAndPushCallsBeforeTheirModulesStartAnswerWithTheModulesErrors() {
        // As before the first initialize: no modules, and the core not started.
        GamebaseCore.getInstance().setToastIap(null)
        CoreManager.PushManager.push = null
        GamebaseCore::class.java.getDeclaredField("launchingConfig").apply { isAccessible = true }.set(GamebaseCore.getInstance(), null)
        // Before the core starts, purchase answers 4001 and push answers 1.
        assertEquals(4001, data<List<PurchasableItem>> { Gamebase.Purchase.requestItemListPurchasable(activity, it) }.second!!.code)
        assertEquals(1, data<PushConfiguration> { Gamebase.Push.queryPush(activity, it) }.second!!.code)

        // Launching that gives no app key starts neither module.
        initialize(launchingJson().apply { remove("appKeys") })
        assertEquals(4001, data<List<PurchasableItem>> { Gamebase.Purchase.requestItemListPurchasable(activity, it) }.second!!.code)
        // Push now answers 10 instead of 1, because the core has started. Purchase still answers
        // 4001.
        assertEquals(10, data<PushConfiguration> { Gamebase.Push.queryPush(activity, it) }.second!!.code)
    }

    @Test
    fun mappingWithdrawalsAndTransferAccount() {
        initialize()
        // The acct-b user is created first so that the later credential mapping collides with it.
        val other = data<AuthToken> { Gamebase.login(activity, hashMapOf<String, Any>("provider_name" to "google", "access_token" to "acct-b"), it) }.first!!
        assertNull(done { Gamebase.logout(activity, it) })
        val guest = login("guest")

        // Mapping google goes through the provider sign-in flow and succeeds.
        assertNull(data<AuthToken> { Gamebase.addMapping(activity, "google", it) }.second)
        // The list is sorted, since the test does not rely on the order of mapping keys.
        assertEquals(listOf("google", "guest"), Gamebase.getAuthMappingList().sorted())
        assertNull(done { Gamebase.removeMapping(activity, "google", it) })
        assertEquals(listOf("guest"), Gamebase.getAuthMappingList())

        val conflict = data<AuthToken> { Gamebase.addMapping(activity, hashMapOf<String, Any>("provider_name" to "google", "access_token" to "acct-b"), it) }.second
        // The acct-b credential is already mapped to `other`, so the mapping answers 3302. The
        // error's extra carries a ticket.
        assertEquals(3302, conflict!!.code)
        val ticket = ValueObject.fromJson(conflict.getExtra("forcingMappingTicket"), ForcingMappingTicket::class.java)!!
        // The ticket names the user that currently owns the credential.
        assertEquals(other.userId, ticket.mappedUserId)
        // A forced mapping with the ticket moves the google credential onto the guest user.
        assertNull(data<AuthToken> { Gamebase.addMappingForcibly(activity, ticket, it) }.second)
        assertEquals(listOf("google", "guest"), Gamebase.getAuthMappingList().sorted())

        val withdrawal = data<TemporaryWithdrawalInfo> { Gamebase.TemporaryWithdrawal.requestWithdrawal(activity, it) }
        assertNull(withdrawal.second)
        // The grace period is returned as a positive timestamp.
        assertTrue(withdrawal.first!!.gracePeriodDate > 0)
        assertNull(done { Gamebase.TemporaryWithdrawal.cancelWithdrawal(activity, it) })

        // Query gives back the same transfer account ID that issue created.
        val issued = data<TransferAccountInfo> { Gamebase.issueTransferAccount(it) }.first!!.account!!
        assertEquals(issued.id, data<TransferAccountInfo> { Gamebase.queryTransferAccount(it) }.first!!.account!!.id)
        // Renewal in AUTO mode for PASSWORD, with null ID and password values, lets the server
        // choose them. The renewed credentials are used below.
        val renew = TransferAccountRenewConfiguration(RenewalModeType.AUTO, RenewalTargetType.PASSWORD, null, null)
        val renewed = data<TransferAccountInfo> { Gamebase.renewTransferAccount(renew, it) }.first!!.account!!
        assertNull(done { Gamebase.logout(activity, it) })
        // After logout, the renewed ID and password log back into the original guest user.
        val transferred = data<AuthToken> { Gamebase.transferAccountWithIdPLogin(renewed.id, renewed.password, it) }
        assertNull(transferred.second)
        assertEquals(guest.userId, Gamebase.getUserID())

        // Immediate withdrawal ends the session, and the next guest login gets a new user ID.
        assertNull(done { Gamebase.TemporaryWithdrawal.withdrawImmediately(activity, it) })
        assertNull(Gamebase.getUserID())
        assertTrue(login("guest").userId != guest.userId)
    }

    @Test
    fun everyPurchaseCallEndsUnpaidAndEveryPushCallWorks() {
        // The local store offers two products. Only gold_100 is registered with the server below.
        LocalStore.configure(listOf(
            """{"productId":"gold_100","type":"inapp","title":"Gold","price":"$1.99","price_amount_micros":1990000,"price_currency_code":"USD"}""",
            """{"productId":"1001","type":"inapp","title":"Item","price":"$0.99","price_amount_micros":990000,"price_currency_code":"USD"}"""
        ))
        val payments = MobillServer("""[{"productId":"gold_100","productType":"CONSUMABLE","active":true},
            {"productId":"1001","productType":"CONSUMABLE","active":true}]""")
        // The payment server's address is passed through a system property that the IAP library
        // reads. The finally block shuts the server down even if an assertion fails.
        System.setProperty("cynovio.iap.server.real", payments.start())
        try {
            // The server maps the product ID gold to store product gold_100. The item lists show
            // only that product.
            server.registerProduct("gold", "gold_100", "Gold coins")
            initialize()
            val user = login("guest")

            val items = data<List<PurchasableItem>> { Gamebase.Purchase.requestItemListPurchasable(activity, it) }.first!!
            assertEquals(listOf("gold"), items.map { it.gamebaseProductId })
            // The configured store, then one the IAP library does not serve, then back.
            assertEquals("GG", Gamebase.Purchase.getStoreCode())
            Gamebase.Purchase.setStoreCode("ONESTORE")
            assertEquals(4001, data<List<PurchasableItem>> { Gamebase.Purchase.requestItemListPurchasable(activity, it) }.second!!.code)
            Gamebase.Purchase.setStoreCode("GG")
            assertEquals(listOf("gold"), data<List<PurchasableItem>> { Gamebase.Purchase.requestItemListAtIAPConsole(activity, it) }.first!!.map { it.gamebaseProductId })
            // Each requestPurchase overload answers 4999 and gives no receipt: by product ID, with
            // a payload, and by item number.
            for (purchase in listOf<(GamebaseDataCallback<PurchasableReceipt>) -> Unit>(
                { Gamebase.Purchase.requestPurchase(activity, "gold", it) },
                { Gamebase.Purchase.requestPurchase(activity, "gold", "payload", it) },
                { Gamebase.Purchase.requestPurchase(activity, 1001L, it) }
            )) {
                val (receipt, e) = data(purchase)
                assertNull(receipt)
                assertEquals(4999, e!!.code)
            }
            // A configuration covering all stores, used for the unconsumed items and subscription
            // queries.
            val all = PurchasableConfiguration.newBuilder().setAllStores(true).build()
            // With nothing bought, both receipt lists come back empty rather than null.
            assertEquals(emptyList<PurchasableReceipt>(), data<List<PurchasableReceipt>> { Gamebase.Purchase.requestItemListOfNotConsumed(activity, all, it) }.first)
            assertEquals(emptyList<PurchasableReceipt>(), data<List<PurchasableReceipt>> { Gamebase.Purchase.requestActivatedPurchases(activity, it) }.first)
            assertNull(data<List<PurchasableSubscriptionStatus>> { Gamebase.Purchase.requestSubscriptionsStatus(activity, all, it) }.second)
            assertNull(data<PurchasableRetryTransactionResult> { Gamebase.Purchase.requestRetryTransaction(activity, it) }.second)

            // Notifications are enabled so that queryNotificationAllowed returns true.
            shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(true)
            val config = PushConfiguration(true, false)
            val options = GamebaseNotificationOptions(true, false, true)
            assertNull(done { Gamebase.Push.registerPush(activity, config, it) })
            // The second registration also stores the notification options.
            assertNull(done { Gamebase.Push.registerPush(activity, config, options, it) })
            // assertSame shows that the getter returns the same options instance that was passed
            // in.
            assertSame(options, Gamebase.Push.getNotificationOptions(activity))
            // queryPush also returns the same configuration instance that was registered.
            assertSame(config, data<PushConfiguration> { Gamebase.Push.queryPush(activity, it) }.first)
            // The push token info is tied to the logged-in user.
            assertEquals(user.userId, data<GamebasePushTokenInfo> { Gamebase.Push.queryTokenInfo(activity, it) }.first!!.userId)
            assertEquals(true, data<Boolean> { Gamebase.Push.queryNotificationAllowed(activity, it) }.first)
        } finally {
            payments.shutdown()
        }
    }

    @Test
    fun termsImageNoticesAndWebViewsOpenAndClose() {
        initialize()
        login("guest")
        val content = TermsAndNoticesStandIn(server)
        // Publishes terms with sequence 5 and version 1.1 and two items: item 1 required, item 2
        // optional.
        content.publishTerms(5, "1.1", Triple(1, "Service", true), Triple(2, "Marketing", false))
        assertEquals("1.1", data<GamebaseQueryTermsResult> { Gamebase.Terms.queryTerms(activity, it) }.first!!.termsVersion)
        val agreement = GamebaseUpdateTermsConfiguration(5, "1.1", listOf(Content(1, true), Content(2, false)))
        assertNull(done { Gamebase.Terms.updateTerms(activity, agreement, it) })
        // The query repeats the agreed flags in the order they were sent.
        assertEquals(listOf(true, false), data<GamebaseQueryTermsResult> { Gamebase.Terms.queryTerms(activity, it) }.first!!.contents!!.map { it.agreed })

        val termsView = AtomicReference<Pair<GamebaseDataContainer?, GamebaseException?>>()
        Gamebase.Terms.showTermsView(activity) { container, e -> termsView.set(container to e) }
        // The terms view counts as showing once it has started a web view.
        awaitMain { Gamebase.Terms.isShowingTermsView() }
        val web = startedWebView(activity)
        Gamebase.WebView.closeWebView(activity)
        returnResult(web)
        // Closing the web view ends the terms view with neither a container nor an error.
        assertEquals(null to null, termsView.get())
        assertFalse(Gamebase.Terms.isShowingTermsView())

        val dismissed = AtomicReference<Array<GamebaseException?>>()
        // The URL is the only argument given. The close callback records its error in a
        // one-element array so a null error still counts as a call.
        Gamebase.WebView.showWebView(activity, "https://example.com/news", null, { dismissed.set(arrayOf(it)) }, null, null)
        val news = startedWebView(activity)
        assertEquals("https://example.com/news", shadowOf(news.webView).lastLoadedUrl)
        Gamebase.WebView.closeWebView(activity)
        returnResult(news)
        // The web view's close callback fires exactly once, with no error.
        assertNull(dismissed.get().single())

        content.addImageNotice("https://img.example/1.png", "game://event-1")
        val closed = AtomicReference<Array<GamebaseException?>>()
        Gamebase.ImageNotice.showImageNotices(activity, null, { closed.set(arrayOf(it)) }, null)
        // The image notice shows as a dialog, not as a started activity.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        Gamebase.ImageNotice.closeImageNotices(activity)
        awaitMain { closed.get() != null }
        // Closing the image notices calls the close callback once, with a null error.
        assertNull(closed.get().single())
    }

    @Test
    fun webViewContactAnalyticsNetworkLoggerAndUtil() {
        // The customer service entry in launching is of type CUSTOM, with the URL the contact
        // request returns.
        val contact = JSONObject().put("type", "CUSTOM").put("url", "https://help.example/cs")
        initialize(launchingJson().put("customerService", contact))

        Gamebase.WebView.openWebBrowser(activity, "https://example.com/page")
        // openWebBrowser starts an ACTION_VIEW intent for the page rather than an in-app view.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/page", browser.dataString)
        // An address that is not a URL fails showWebView with 7001 through its close callback.
        assertEquals(7001, done { Gamebase.WebView.showWebView(activity, "not a url", null, it, null, null) }!!.code)

        // Only the part before '?' is compared, so any query string added to the contact URL is
        // ignored.
        assertEquals("https://help.example/cs", data<String> { Gamebase.Contact.requestContactURL(it) }.first!!.substringBefore('?'))

        val user = login("guest")
        Gamebase.Analytics.setGameUserData(GameUserData(3))
        Gamebase.Analytics.traceLevelUp(LevelUpData(4))
        // Checks that some request to the named API carries the logged-in user ID.
        val sent = { api: String -> server.requests.any { it.getJSONObject("header").getString("apiId") == api && it.getJSONObject("parameter").optString("userId") == user.userId } }
        // The analytics calls send their data in the background, so the test waits until the
        // server has recorded both requests.
        awaitMain { sent("setGameUserData") && sent("setLevelUpData") }

        val network = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With an active Wi-Fi network, the type and connected state come from that network.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals(listOf(ConnectivityManager.TYPE_WIFI, true), listOf(Gamebase.Network.getType(), Gamebase.Network.isConnected()))
        network.setActiveNetworkInfo(null)
        // With no active network, the readers give -1, "NOT" and false.
        assertEquals(listOf(-1, "NOT", false), listOf(Gamebase.Network.getType(), Gamebase.Network.getTypeName(), Gamebase.Network.isConnected()))

        val collector = LogCollectorStandIn()
        try {
            val heard = CopyOnWriteArrayList<LogEntry>()
            Gamebase.Logger.initialize(activity, LoggerConfiguration("log-key", collector.url))
            Gamebase.Logger.setLoggerListener(object : LoggerListener {
                override fun onSuccess(log: LogEntry) { heard.add(log) }
                // A failed send throws, so the listener only collects successful logs.
                override fun onError(log: LogEntry, e: Exception) = throw AssertionError(e)
            })
            Gamebase.Logger.setUserField("stage", 7)
            Gamebase.Logger.info("level %d", 3)
            Gamebase.Logger.report("crash", IllegalStateException("boom"), mapOf("where" to "menu"))
            // Two sends are expected: one from the info call and one from the report.
            awaitMain { heard.size == 2 }
            // Sorting by level puts FATAL first, so the last entry is the info log and the first
            // is the report.
            val (info, report) = collector.logs.sortedBy { it.getString("level") }.let { it.last() to it.first() }
            assertEquals("level 3", info.getString("message"))
            // The user field set earlier is attached to later logs, here to the info log.
            assertEquals(7, info.getJSONObject("fields").getInt("stage"))
            assertEquals("FATAL", report.getString("level"))
            assertEquals("menu", report.getJSONObject("fields").getString("where"))
            // The report adds the exception's stack, which contains its message, to the fields
            // along with the caller's own entries.
            assertTrue(report.getJSONObject("fields").getString("errorStack").contains("boom"))
        } finally {
            collector.close()
        }

        Gamebase.Util.showAlert(activity, "Title", "Body")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        Gamebase.Util.showToast(activity, "Saved", 0)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        shadowOf(activity.application).denyPermissions(android.Manifest.permission.CAMERA)
        // With the camera permission denied, checkPermissions returns false.
        assertFalse(Gamebase.Util.checkPermissions(activity, listOf(android.Manifest.permission.CAMERA)))
    }

    @Test
    fun observersHandlersAndServerPushEventsHearTheServer() {
        initialize()
        val events = CopyOnWriteArrayList<GamebaseEventMessage>()
        val observed = CopyOnWriteArrayList<ObserverMessage?>()
        val pushes = CopyOnWriteArrayList<ServerPushEventMessage?>()
        Gamebase.addEventHandler(GamebaseEventHandler { events.add(it) })
        Gamebase.addObserver(Observer { observed.add(it) })
        Gamebase.addServerPushEvent(ServerPushEvent { pushes.add(it) })

        // A notice pushed over the socket reaches the server push listener with its body
        // unchanged. It also raises an event in the serverPushNotice category.
        server.push("notice", body = "{\"text\":\"hello\"}")
        awaitMain { pushes.size == 1 }
        assertEquals("{\"text\":\"hello\"}", pushes.single()!!.data)
        assertTrue(events.any { it.category == "serverPushNotice" })

        // The status change waits in the server until the SDK next asks for it.
        server.setStatus(APP_ID, 300, "maintenance")
        controller.pause().stop()
        // Stopping the activity and starting it again makes the SDK check launching status, and it
        // then reports the new status to observers.
        controller.start()
        // The observer message has type launching, with code 300 in its data.
        awaitMain { observed.any { it!!.type == "launching" && it.data!!["code"] == 300 } }
        assertTrue(events.any { it.category == "observerLaunching" })

        // A kickout that ends the session logs the user out.
        login("guest")
        server.push("appKickout", logout = true)
        // The user ID becomes null once the pushed kickout, sent with logout set, has ended the
        // session.
        awaitMain { Gamebase.getUserID() == null }
    }
}
