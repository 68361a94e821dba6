/*
 * Walks a host app through two SDKs on local servers and prints each result instead of asserting
 * it. The in-app purchase service, pointed at a MobillServer through a system property, goes
 * through setup, product query, one purchase and dispose. Gamebase then initializes from a local
 * game backend, logs in as guest, lists and buys an item and logs out. Each call answers through a
 * callback that fills a local variable, and await drives the main looper until that variable is
 * set, so every step finishes before the next starts.
 */
package example

import android.app.Activity
import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import com.android.billingclient.api.LocalStore
import com.cynovio.android.ServiceZone
import com.cynovio.android.iap.IapResult
import com.cynovio.android.iap.IapServiceConfiguration
import com.cynovio.android.iap.IapServices
import com.cynovio.android.iap.PurchaseFlowParams
import com.cynovio.android.iap.PurchaseResult
import com.cynovio.android.iap.mobill.MobillServer
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.server.GameBackendStandIn
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What a host app does with the SDKs, one section per part, over the stand-ins in stubs/.
 * Run: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /** Runs the main looper until an answer arrives. */
    private fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs what has been posted to the main looper so far, which is where the callbacks
            // fill the awaited value; more may be posted later, hence the loop.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            // Checked only after a poll, so an answer found on the last pass still counts; past 10
            // seconds this throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // --- IAP library (com.cynovio): store and payment server stand-ins, then the service.
        LocalStore.configure(listOf(
            """{"productId":"gold_100","type":"inapp","title":"Gold","price":"$1.99","price_amount_micros":1990000,"price_currency_code":"USD"}"""
        ))
        // gem_pack is known to this server but absent from the store listing above, which offers
        // only gold_100 at 1990000 micros, that is $1.99.
        val server = MobillServer("""[{"productId":"gold_100","productType":"CONSUMABLE","active":true},
            {"productId":"gem_pack","productType":"CONSUMABLE","active":true}]""")
        // The property key ends in real, matching the ServiceZone.REAL set on the service below.
        System.setProperty("cynovio.iap.server.real", server.start())

        // Stays null until the purchases-updated listener fires, so awaiting it waits for the
        // purchase's outcome.
        var updates: List<PurchaseResult>? = null
        val service = IapServices.newService(
            IapServiceConfiguration.newBuilder(app).setAppKey("example-app").setStoreCode("GG")
                .setServiceZone(ServiceZone.REAL).setPurchasesUpdatedListener { updates = it }.build()
        )
        service.setUserId("player-1")

        var setup: IapResult? = null
        service.startSetup { setup = it }
        println("IAP startSetup -> ${await { setup }}")

        var products: String? = null
        service.queryProducts { result, inApp, subscriptions, invalid ->
            products = "$result\n  products: $inApp\n  subscriptions: $subscriptions\n  invalid: $invalid"
        }
        println("IAP queryProducts -> ${await { products }}")

        service.purchase(activity, PurchaseFlowParams.newBuilder().setProductId("gold_100").setUserId("player-1").build())
        println("IAP purchase(gold_100) -> ${await { updates }}")

        service.dispose()
        println("IAP dispose")

        // --- Gamebase: the game's backend stand-in (launching, WebSocket API), then the facade.
        AndroidKeyStoreStandIn.install()
        val backend = GameBackendStandIn()
        // Launching answer: status 200, a SANDBOX app, the same app key the IAP service uses, and
        // guest as the only identity provider.
        backend.registerApp("example-game", JSONObject()
            .put("status", JSONObject().put("code", 200).put("message", "in service"))
            .put("appTypeCode", "SANDBOX")
            .put("appKeys", JSONObject().put("default", "example-app"))
            .put("idpInfo", JSONObject().put("guest", JSONObject())))
        backend.registerProduct("gold", "gold_100", "Gold coins")
        val configuration = GamebaseConfiguration("example-game", "1.0.0", "v1", backend.launchingUrl, listOf(backend.webSocketUrl))

        var launching: String? = null
        // The string is built even when initialize fails, so await still returns and the error
        // gets printed.
        Gamebase.initialize(activity, configuration) { info, e -> launching = "status=${info?.status?.code} sandbox=${info?.appTypeCode} error=$e" }
        println("Gamebase initialize -> ${await { launching }}")

        var login: String? = null
        Gamebase.login(activity, "guest") { token, e -> login = "userId=${token?.userId} error=$e" }
        println("Gamebase login(guest) -> ${await { login }}")

        var items: String? = null
        Gamebase.Purchase.requestItemListPurchasable(activity) { list, e -> items = "$list error=$e" }
        println("Gamebase requestItemListPurchasable -> ${await { items }}")

        var purchase: String? = null
        Gamebase.Purchase.requestPurchase(activity, "gold") { receipt, e -> purchase = "receipt=$receipt error=$e" }
        println("Gamebase requestPurchase(gold) -> ${await { purchase }}")

        var logout: String? = null
        Gamebase.logout(activity) { e -> logout = "error=$e" }
        println("Gamebase logout -> ${await { logout }}")
        backend.close()
        server.shutdown()
    }
}
