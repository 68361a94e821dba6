/*
 * Tests GamebaseToastIap from start to finish. GameBackendStandIn supplies launching data, the
 * member and the Gamebase products. MobillServer and LocalStore supply the IAP library's product
 * registry and store details, and IapStandIns.payEverything makes later purchases paid. setUp
 * configures the store and payments, registers everything on the backend, starts the core and
 * socket, launches and logs in, and only then builds the module on the socket and attaches a
 * listener. Calls answer asynchronously, so await turns each call into a data/error pair, while
 * heard records in order what purchase listeners were told.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.LocalStore
import com.cynovio.android.iap.IapStandIns
import com.cynovio.android.iap.mobill.MobillServer
import com.pridalio.android.gamebase.APP_ID
import com.pridalio.android.gamebase.AnalyticsManager
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.WebSocketClient
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.awaitMain
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.entity.PurchasableEntity
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.connectSocket
import com.pridalio.android.gamebase.event.GamebaseEventHandler
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.PurchaseEventListener
import com.pridalio.android.gamebase.iaplistener.PurchaseConfigListener
import com.pridalio.android.gamebase.iaplistener.PurchaseListener
import com.pridalio.android.gamebase.launchingJson
import com.pridalio.android.gamebase.purchase.toastiap.module.IapModuleImpl
import com.pridalio.android.gamebase.server.GameBackendStandIn
import com.pridalio.android.gamebase.signIn
import com.pridalio.android.gamebase.startCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GamebaseToastIapTest {
    private val server = GameBackendStandIn()
    /**
     * The payment registry's products. 1001 is a numeric id, used by the requestPurchase overload
     * that takes a Long.
     */
    private val payments = MobillServer(
        """[{"productId":"gold_100","productType":"CONSUMABLE","active":true},
            {"productId":"premium_month","productType":"AUTO_RENEWABLE","active":true},
            {"productId":"1001","productType":"CONSUMABLE","active":true}]"""
    )
    /**
     * Built on first use inside each test, after Robolectric is running.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Each entry starts with a tag, "result", "recorded" or "list", followed by that notice's
     * fields.
     */
    private val heard = CopyOnWriteArrayList<List<Any?>>()
    private lateinit var iap: GamebaseToastIap

    /** Hears purchase outcomes (the analytics manager's interface) and receipt lists. */
    private val listener = object : PurchaseEventListener, PurchaseListener {
        override fun onPurchaseSuccess(iapAppKey: String, storeCode: String, purchaseTime: Long?, currency: String?,
                                       value: String?, purchasableReceipt: PurchasableReceipt?, e: GamebaseException?) {
            // The tests expect the currency slot to carry the Gamebase product id and the value
            // slot to carry the payload.
            heard.add(listOf("result", purchaseTime, currency, value, purchasableReceipt?.marketItemId, e?.code))
        }

        override fun onPurchaseRecorded(storeCode: String, purchasableReceipt: PurchasableReceipt) {
            heard.add(listOf("recorded", purchasableReceipt.gamebaseProductId))
        }

        override fun onPurchaseListResult(appKey: String, entity: PurchasableEntity?, receipts: List<PurchasableReceipt>?, error: GamebaseException?) {
            heard.add(listOf("list", entity?.marketItemId, receipts?.map { it.gamebaseProductId }, error?.code))
        }
    }

    @Before
    fun setUp() {
        // Store details per market item; price_amount_micros 1990000 becomes the 1.99 checked
        // later.
        LocalStore.configure(listOf(
            """{"productId":"gold_100","type":"inapp","title":"Gold","price":"$1.99","price_amount_micros":1990000,"price_currency_code":"USD"}""",
            """{"productId":"premium_month","type":"subs","title":"Premium","price":"$4.99","price_amount_micros":4990000,"price_currency_code":"USD"}""",
            """{"productId":"1001","type":"inapp","title":"Item","price":"$0.99","price_amount_micros":990000,"price_currency_code":"USD"}"""
        ))
        // Publishes the address that payments.start returns under this property before any module
        // is created.
        System.setProperty("cynovio.iap.server.real", payments.start())
        server.registerApp(APP_ID, launchingJson())
        server.registerMember("alice", "t-a")
        // "gold" sells gold_100. "premium" sells premium_month but is registered as neither active
        // nor valid.
        server.registerProduct("gold", "gold_100", "Gold coins")
        server.registerProduct("premium", "premium_month", "Premium", active = false, valid = false)
        startCore(server)
        connectSocket(server)
        LaunchingManager.instance.initialize(false)
        login("alice", "t-a")
        // Built on the client connected above, after login.
        iap = newIap(WebSocketClient.getInstance())
        iap.addListener(listener)
    }

    @After
    fun tearDown() {
        WebSocketClient.getInstance().disconnect()
        server.close()
        payments.shutdown()
        // Removes the module set on the core by the broadcast test and any added event handlers.
        GamebaseCore.getInstance().setToastIap(null)
        GamebaseEventHandlerManager.removeAllHandlers()
    }

    /**
     * A null userId signs in a null token, leaving no user.
     */
    private fun login(userId: String?, token: String?) =
        signIn(userId?.let { AuthToken(it, token) })

    /**
     * Store "GG" in zone "real"; a null socket is allowed here so the guard test can check the
     * error it causes.
     */
    private fun newIap(socket: WebSocketClient?) =
        GamebaseToastIap(activity, socket, GamebaseToastIapConfiguration(activity, "app-key", "GG", "real"))

    /**
     * Wraps a callback-taking call. answer is set by the callback, polled for up to 10_000, and
     * the !! throws if no answer came.
     */
    private fun <T> await(call: (GamebaseDataCallback<T>) -> Unit): Pair<T?, GamebaseException?> {
        var answer: Pair<T?, GamebaseException?>? = null
        call(GamebaseDataCallback { data, e -> answer = data to e })
        awaitMain(10_000) { answer != null }
        return answer!!
    }

    private fun buyGold(payload: String?) = await<PurchasableReceipt?> { iap.requestPurchase(activity, "gold", payload, it) }

    @Test
    fun initializeSetsUpTheStore() {
        val all = PurchasableConfiguration.newBuilder().build()
        // initialize returns null on success; with nothing bought, the subscription status list is
        // empty and has no error.
        assertNull(iap.initialize())
        assertEquals(emptyList<Any>() to null, await<List<PurchasableSubscriptionStatus>> { iap.requestSubscriptionsStatus(activity, all, it) })

        // The IAP library serves no other store: the module stays down and answers with an error.
        val other = GamebaseToastIap(activity, WebSocketClient.getInstance(), GamebaseToastIapConfiguration(activity, "app-key", "ONESTORE", "real"))
        // Another store code makes initialize fail with 4001, and later requests fail with the
        // same code.
        assertEquals(4001, other.initialize()!!.code)
        assertEquals(4001, await<List<PurchasableReceipt>> { other.requestItemListOfNotConsumed(activity, all, it) }.second!!.code)

        // A disposed module is no longer initialized, so its owner knows to initialize it again.
        val module = IapModuleImpl(activity, "app-key", "GG", "real").apply { initialize(); dispose() }
        assertFalse(module.isInitialized())
    }

    @Test
    fun itemListsJoinServerProductsWithStoreDetails() {
        iap.initialize()
        val settings = CopyOnWriteArrayList<String>()
        // Two item-list requests below produce a single settings notice carrying the app key and
        // store code.
        iap.addListener(PurchaseConfigListener { appKey, json, _ -> settings.add("$appKey ${json?.getString("storeCode")}") })

        val (valid, _) = await<List<PurchasableItem>> { iap.requestItemListPurchasable(activity, it) }
        val (all, _) = await<List<PurchasableItem>> { iap.requestItemListAtIAPConsole(activity, it) }

        // The purchasable list drops the invalid product and takes the item name from the server.
        assertEquals(listOf(Triple("gold", "Gold coins", true)), valid!!.map { Triple(it.gamebaseProductId, it.itemName, it.isActive) })
        assertEquals(1.99, valid[0].price, 0.0)
        // The invalid server product joins too; the server's inactive flag wins over the store.
        assertEquals(listOf("gold" to true, "premium" to false), all!!.map { it.gamebaseProductId to it.isActive })
        assertEquals(listOf("app-key GG"), settings)
    }

    @Test
    fun purchasesEndUnpaidOverTheStandIns() {
        iap.initialize()
        // Without payEverything, neither purchase is paid.
        val (byItem, itemError) = await<PurchasableReceipt?> { iap.requestPurchase(activity, 1001L, it) }
        val (byId, idError) = buyGold("payload-1")

        assertNull(byItem)
        assertEquals(4999, itemError!!.code)
        // The error message includes the library's own code and text.
        assertTrue(itemError.message!!.contains("(1) The purchase was not paid."))
        assertNull(byId)
        assertEquals(4999, idError!!.code)
        // Only the product-id purchase is told to the listeners when no receipt came back.
        assertEquals(listOf(listOf("result", null, "gold", "payload-1", null, 4999)), heard)
    }

    @Test
    fun paidPurchaseGivesAReceiptTheListenersHear() {
        iap.initialize()
        // The analytics manager shares the socket and has a user, so it can complete purchases
        // when it hears them.
        val analytics = AnalyticsManager(WebSocketClient.getInstance())
        analytics.initialize(GamebaseConfiguration(APP_ID, "1.0.0", "v1", server.launchingUrl))
        analytics.onAuthTokenUpdate(AuthToken("alice", "t-a"), "guest", null)
        iap.addListener(analytics)
        // Later purchases are paid and carry this token.
        IapStandIns.payEverything("token-1")
        val (receipt, e) = buyGold("payload-1")

        assertNull(e)
        // The receipt carries both the market item and the Gamebase product that sells it.
        assertEquals("gold_100" to "gold", receipt!!.marketItemId to receipt.gamebaseProductId)
        assertEquals(listOf(listOf("result", null, "gold", "payload-1", "gold_100", null)), heard)
        // The analytics manager hears it too and completes the purchase on the server.
        awaitMain { server.requests.any { it.getJSONObject("header").getString("apiId") == "completePurchase" } }
    }

    @Test
    fun purchaseQueriesFillGamebaseProductIds() {
        iap.initialize()
        // A second product selling premium_month, registered after "premium".
        server.registerProduct("premium-current", "premium_month", "Premium")
        IapStandIns.payEverything("token-2")
        buyGold(null)
        IapStandIns.payEverything("token-2b")
        await<PurchasableReceipt?> { iap.requestPurchase(activity, "premium-current", null, it) }
        // Drops the purchase notices so that only the queries' notices remain.
        heard.clear()

        val (unconsumed, e1) = await<List<PurchasableReceipt>> { iap.requestItemListOfNotConsumed(activity, PurchasableConfiguration.newBuilder().build(), it) }
        assertNull(e1)
        // Only the consumable appears among unconsumed purchases; the subscription does not.
        assertEquals(listOf("gold"), unconsumed!!.map { it.gamebaseProductId })
        // Each receipt is recorded first, then the whole list is reported.
        assertEquals(listOf(listOf("recorded", "gold"), listOf("list", null, listOf("gold"), null)), heard)

        // Two server products sell premium_month: the first the server lists is taken.
        val (activated, e2) = await<List<PurchasableReceipt>> { iap.requestActivatedPurchases(activity, PurchasableConfiguration.newBuilder().build(), it) }
        assertNull(e2)
        // "premium" is chosen even though it was registered inactive and invalid.
        assertEquals(listOf("premium_month" to "premium"), activated!!.map { it.marketItemId to it.gamebaseProductId })

        val (statuses, e3) = await<List<PurchasableSubscriptionStatus>> {
            iap.requestSubscriptionsStatus(activity, PurchasableConfiguration.newBuilder().build(), it)
        }
        assertNull(e3)
        // The status keeps both ids and reads "ACTIVE".
        assertEquals(listOf(Triple("premium_month", "premium", "ACTIVE")), statuses!!.map { Triple(it.marketItemId, it.gamebaseProductId, it.statusDescription) })

        // Adapts the two-argument retry callback to await; the retry answers with no data and no
        // error.
        assertEquals(null to null, await<Any?> { cb -> iap.requestRetryTransaction(activity) { r, e -> cb.onCallback(r, e) } })
    }

    @Test
    fun guardsNeedSocketPurchasableAndUser() {
        // A null socket fails with 4001 before initialize is even called.
        val (_, noSocket) = await<PurchasableReceipt?> { newIap(null).requestPurchase(activity, 1L, it) }
        // An uninitialized module fails with 4001 and a message saying 'purchasable' is null.
        val (_, noPurchasable) = buyGold(null)
        iap.initialize()
        login(null, null)
        // Once signed out, the purchase fails with code 2.
        val (_, noUser) = buyGold(null)

        assertEquals(4001 to 4001, noSocket!!.code to noPurchasable!!.code)
        assertTrue(noSocket.message!!.contains("'webSocket' is null."))
        assertTrue(noPurchasable.message!!.contains("'purchasable' is null."))
        assertEquals(2, noUser!!.code)
    }

    @Test
    fun purchaseUpdateBroadcastSendsUnconsumedPurchasesAsEvents() {
        val events = CopyOnWriteArrayList<String>()
        // Records each event as category:data.
        GamebaseEventHandlerManager.addHandler(GamebaseEventHandler { events.add(it.category + ":" + it.data) })
        iap.initialize()
        // The module is set on the core for the receiver to use; tearDown clears it.
        GamebaseCore.getInstance().setToastIap(iap)
        IapStandIns.payEverything("token-3")
        buyGold(null)

        // The broadcast turns the unconsumed gold_100 purchase into an event whose data is JSON.
        PurchaseUpdatedReceiver().onReceive(activity, Intent("com.android.vending.billing.PURCHASES_UPDATED"))
        awaitMain(10_000) { events.isNotEmpty() }
        login(null, null)
        // Signed out, even an empty intent yields a purchaseUpdated event, but with no data.
        PurchaseUpdatedReceiver().onReceive(activity, Intent())

        assertTrue(events[0], events[0].startsWith("purchaseUpdated:{") && events[0].contains("gold_100"))
        assertEquals("purchaseUpdated:", events[1])
    }

    @Test
    fun lookupErrorsAndServerRefusals() {
        iap.initialize()
        // An unknown product id fails on the server and is not told to purchase listeners.
        val (_, unknown) = await<PurchasableReceipt?> { iap.requestPurchase(activity, "nothing", null, it) }
        // The server rejects an unknown product with 8999 before any purchase listener is told.
        assertEquals(8999, unknown!!.code)
        assertEquals(emptyList<Any>(), heard)

        // A receipt whose market item the server does not know is dropped with 4006.
        IapStandIns.payEverything("token-4")
        // Pays for market item 1001, which no server product sells.
        await<PurchasableReceipt?> { iap.requestPurchase(activity, 1001L, it) }
        heard.clear()
        val (receipts, e) = await<List<PurchasableReceipt>> { iap.requestItemListOfNotConsumed(activity, PurchasableConfiguration.newBuilder().build(), it) }
        assertNull(receipts)
        // One unknown market item fails the whole list with 4006, and the listener hears the same
        // error.
        assertEquals(4006, e!!.code)
        assertEquals(listOf(listOf("list", null, null, 4006)), heard)

        // A refused session: the server's error reaches the item list before the store's answer.
        login("alice", "stale")
        val (items, refused) = await<List<PurchasableItem>> { iap.requestItemListAtIAPConsole(activity, it) }
        assertNull(items)
        // The stale token leads to code 6 instead of a list.
        assertEquals(6, refused!!.code)
    }
}
