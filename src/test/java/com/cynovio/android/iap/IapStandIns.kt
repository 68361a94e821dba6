/*
 * Provides the fixtures IapServiceTest runs against. A MobillServer is loaded with a JSON
 * catalogue of four products. LocalStore gets store details for gold_100 and premium_month only.
 * Init stores the server's address in a system property before any service is built by newService.
 * Services built here append each purchase callback's results to updates. setUp and await block on
 * the main looper until a worker-thread callback delivers a value, and payEverything swaps the
 * local checkout for one that returns a paid Purchase.
 */
package com.cynovio.android.iap

import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.LocalStore
import com.android.billingclient.api.Purchase
import com.cynovio.android.ServiceZone
import com.cynovio.android.iap.mobill.MobillServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the store and server stand-ins with a fixed catalogue, and builds services over them. */
class IapStandIns {
    /**
     * gold_100 and gem_pack are active consumables, premium_month is auto-renewable and old_item
     * is inactive. Since gem_pack has no LocalStore entry, queries return one valid consumable,
     * one subscription and two invalid products.
     */
    val server = MobillServer(
        """[{"productId":"gold_100","productType":"CONSUMABLE","active":true},
            {"productId":"premium_month","productType":"AUTO_RENEWABLE","active":true},
            {"productId":"gem_pack","productType":"CONSUMABLE","active":true},
            {"productId":"old_item","productType":"CONSUMABLE","active":false}]"""
    )
    /**
     * Each entry is the list passed to one PurchasesUpdatedListener call.
     */
    val updates = mutableListOf<List<PurchaseResult>>()

    init {
        LocalStore.configure(
            listOf(
                """{"productId":"gold_100","type":"inapp","title":"Gold","price":"$1.99","price_amount_micros":1990000,"price_currency_code":"USD"}""",
                """{"productId":"premium_month","type":"subs","title":"Premium","price":"$4.99","price_amount_micros":4990000,"price_currency_code":"USD"}"""
            )
        )
        System.setProperty("cynovio.iap.server.real", server.start())
    }

    fun newService(): IapService = IapServices.newService(
        IapServiceConfiguration.newBuilder(RuntimeEnvironment.getApplication())
            .setAppKey("app-key").setStoreCode("GG").setServiceZone(ServiceZone.REAL)
            .setPurchasesUpdatedListener { updates.add(it) }
            .build()
    )

    /**
     * Blocks until startSetup's callback has delivered its result.
     */
    fun setUp(service: IapService): IapResult {
        var result: IapResult? = null
        service.startSetup { result = it }
        return await { result }
    }

    fun shutdown() = server.shutdown()

    companion object {
        /** Runs the main looper until the value arrives from the worker thread. */
        fun <T> await(value: () -> T?): T {
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                // The value is read after idling and before the deadline check, so a value that
                // lands on the last pass still returns. A null value keeps the loop going until
                // "timed out".
                value()?.let { return it }
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(5)
            }
        }

        /** Test-only checkout that pays: the store then owns the purchase the flow asked for. */
        fun payEverything(token: String, signature: String = "signature-$token") = LocalStore.setCheckout { params ->
            Purchase(
                JSONObject().put("orderId", "GPA.$token").put("productId", params.skuDetails.sku)
                    .put("purchaseToken", token).put("purchaseTime", 1_700_000_000_000L).put("quantity", 1)
                    .put("acknowledged", false).put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("obfuscatedProfileId", params.obfuscatedProfileId).toString(),
                signature
            )
        }

        // Encodes {"userSession":{"userId":...}} as Base64 without line breaks, for use as a
        // legacy developerPayload.
        fun legacyPayload(userId: String): String = Base64.encodeToString(
            JSONObject().put("userSession", JSONObject().put("userId", userId)).toString().toByteArray(), Base64.NO_WRAP
        )
    }
}
