package com.cynovio.android.iap

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import com.android.billingclient.api.LocalStore
import com.cynovio.android.iap.IapStandIns.Companion.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IapServiceTest {
    private lateinit var standIns: IapStandIns
    private lateinit var service: IapService
    /**
     * Lazy, so only tests that buy build an activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun start() {
        standIns = IapStandIns()
        service = standIns.newService()
        service.setUserId("user-1")
    }

    @After
    fun stop() = standIns.shutdown()

    /**
     * Gathers every argument of the queryProducts callback into one object, since await waits on a
     * single non-null value.
     */
    private class Products(val result: IapResult, val products: List<IapProductDetails>?,
                           val subscriptions: List<IapProductDetails>?, val invalid: List<IapProduct>?)

    private fun queryProducts(): Products {
        var products: Products? = null
        service.queryProducts { result, valid, subs, invalid -> products = Products(result, valid, subs, invalid) }
        return await { products }
    }

    private fun queryPurchases(activated: Boolean): Pair<IapResult, List<IapPurchase>?> {
        var answer: Pair<IapResult, List<IapPurchase>?>? = null
        val params = PurchasesQueryParams.newBuilder().build()
        val listener = IapService.PurchasesResponseListener { result, purchases -> answer = result to purchases }
        if (activated) service.queryActivatedPurchases(params, listener) else service.queryPurchases(params, listener)
        return await { answer }
    }

    private fun buy(productId: String): List<PurchaseResult> {
        // Clearing first means firstOrNull can only return the results of this purchase.
        standIns.updates.clear()
        service.purchase(activity, PurchaseFlowParams.newBuilder().setProductId(productId).setUserId("user-1").build())
        return await { standIns.updates.firstOrNull() }
    }

    @Test
    fun setsUpAndDisposes() {
        // Products query with code 0 after setup and code 5 after dispose.
        assertTrue(standIns.setUp(service).isSuccess)
        assertEquals(0, queryProducts().result.code)

        service.dispose()
        assertEquals(5, queryProducts().result.code)
    }

    @Test
    fun queriesProductsWithStoreDetailsAndInvalidRequests() {
        standIns.setUp(service)
        val answer = queryProducts()

        assertTrue(answer.result.isSuccess)
        // gold_100 is the only active consumable with store details. Its 1990000 micros come from
        // the LocalStore configuration.
        assertEquals(listOf("gold_100"), answer.products!!.map { it.productId })
        assertEquals(1_990_000L, answer.products[0].priceAmountMicros)
        assertEquals(listOf("premium_month"), answer.subscriptions!!.map { it.productId })
        // gem_pack has no store details, old_item is inactive.
        assertEquals(listOf("gem_pack", "old_item"), answer.invalid!!.map { it.productId })
    }

    @Test
    fun purchaseOverTheStandInsEndsUnpaid() {
        standIns.setUp(service)
        val results = buy("gold_100")

        assertEquals(1, results.size)
        assertFalse(results[0].isSuccess)
        assertEquals(1, results[0].code)
        assertEquals(emptyList<IapPurchase>(), queryPurchases(false).second)
    }

    @Test
    fun paidConsumableIsVerifiedAndConsumed() {
        standIns.setUp(service)
        // The paid consumable is listed for user-1. The store no longer owns token-1, yet the
        // purchase query still returns gold_100.
        IapStandIns.payEverything("token-1")
        val results = buy("gold_100")

        assertTrue(results.single().isSuccess)
        assertEquals("gold_100", results[0].purchase.productId)
        assertEquals("user-1", results[0].purchase.accountId)
        assertFalse(LocalStore.owns("token-1"))
        assertEquals(listOf("gold_100"), queryPurchases(false).second!!.map { it.productId })
    }

    @Test
    fun paidSubscriptionIsActivatedAndReported() {
        standIns.setUp(service)
        // A paid subscription stays owned by the store, appears in the activated query and reports
        // status ACTIVE.
        IapStandIns.payEverything("token-2")
        assertTrue(buy("premium_month").single().isSuccess)
        assertTrue(LocalStore.owns("token-2"))

        assertEquals(listOf("premium_month"), queryPurchases(true).second!!.map { it.productId })
        var statuses: List<SubscriptionStatus>? = null
        service.querySubscriptionsStatus(true) { _, list -> statuses = list }
        assertEquals(listOf("premium_month" to "ACTIVE"), await { statuses }.map { it.productId to it.status })
    }

    @Test
    fun consumableQueryReprocessesTheLegacyStore() {
        // Builds the legacy database mobill.db, version 3, with a purchaseLog table before setup.
        // The following purchase query then reprocesses its two rows.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("mobill.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE purchaseLog(receipt TEXT, paymentseq TEXT, signature TEXT)")
            db.version = 3
            fun row(seq: String, receipt: JSONObject) =
                db.execSQL("INSERT INTO purchaseLog VALUES(?, ?, ?)", arrayOf(receipt.toString(), seq, "sig"))
            // Legacy consumable the store no longer owns: the server answers 8 and the row goes.
            row("1", JSONObject().put("orderId", "GPA.old-1").put("productId", "gold_100").put("purchaseToken", "old-1")
                .put("developerPayload", IapStandIns.legacyPayload("user-1")))
            // No legacy payload and no server record of the order: it fails and the row stays.
            row("2", JSONObject().put("orderId", "GPA.old-2").put("productId", "gold_100").put("purchaseToken", "old-2"))
        }
        standIns.setUp(service)

        // Neither legacy row becomes a purchase, and only the row with paymentseq 2 is left in the
        // table.
        val (result, purchases) = queryPurchases(false)

        assertTrue(result.isSuccess)
        assertEquals(emptyList<IapPurchase>(), purchases)
        SQLiteDatabase.openDatabase(file.path, null, 0).use { db ->
            db.rawQuery("SELECT paymentseq FROM purchaseLog", null).use { c ->
                assertEquals(listOf("2"), generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList())
            }
        }
    }

    @Test
    fun paidPurchaseThatFailsIsReported() {
        standIns.setUp(service)
        // An empty signature makes the paid purchase end with code 203.
        IapStandIns.payEverything("token-4", signature = "")

        assertEquals(203, buy("gold_100").single().code)
    }

    @Test
    fun productWithoutStoreDetailsCannotBeBought() {
        standIns.setUp(service)
        IapStandIns.payEverything("token-3")
        // gem_pack exists on the server but has no store details, so buying it ends with 207 and
        // the store owns nothing.
        val results = buy("gem_pack")

        assertEquals(207, results.single().code)
        assertFalse(LocalStore.owns("token-3"))
    }

    @Test
    fun queriesFailBeforeSetup() {
        // The store client does not exist yet, and the purchase queries check setup first.
        assertEquals(5, queryProducts().result.code)
        assertEquals(205, queryPurchases(false).first.code)
        assertEquals(205, queryPurchases(true).first.code)
    }
}
