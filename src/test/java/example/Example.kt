package example

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.LocalStore
import com.cynovio.android.ServiceZone
import com.cynovio.android.iap.IapResult
import com.cynovio.android.iap.IapServiceConfiguration
import com.cynovio.android.iap.IapServices
import com.cynovio.android.iap.PurchaseFlowParams
import com.cynovio.android.iap.PurchaseResult
import com.cynovio.android.iap.mobill.MobillServer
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
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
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
        val server = MobillServer("""[{"productId":"gold_100","productType":"CONSUMABLE","active":true},
            {"productId":"gem_pack","productType":"CONSUMABLE","active":true}]""")
        System.setProperty("cynovio.iap.server.real", server.start())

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
        server.shutdown()
    }
}
