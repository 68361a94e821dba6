/*
 * The store purchase SDK object: the Gamebase purchase manager's calls run through IapModuleImpl
 * on the IAP library. Queries read the purchases of the logged-in user; a purchase's outcome
 * comes back through the module's result stream and answers the purchase calls in the order they
 * were made. A failed store call becomes an error with the store's code and message. An item
 * number names the store product whose id is that number.
 */
package com.pridalio.android.gamebase.purchase.toastiap

import android.app.Activity
import com.cynovio.android.IapSettings
import com.cynovio.android.iap.IapResult
import com.cynovio.android.util.MainThread
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.LaunchingManager
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.exception.ToastPurchaseException
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.purchase.toastiap.iap.GbIapServiceNotInitException
import com.pridalio.android.gamebase.purchase.toastiap.model.PurchaseParams
import com.pridalio.android.gamebase.purchase.toastiap.model.PurchaseResult
import com.pridalio.android.gamebase.purchase.toastiap.module.IapModuleImpl
import com.pridalio.android.gamebase.purchase.toastiap.module.PurchaseResultsListener
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

internal class IapModulePurchasable : GamebaseToastPurchasable, PurchaseResultsListener {
    private var module: IapModuleImpl? = null
    private var configuration: GamebaseToastIapConfiguration? = null
    private val pendingPurchases = ConcurrentLinkedQueue<Pair<String?, GamebaseDataCallback<PurchasableReceipt>>>()

    /**
     * Runs on the main thread. A store the IAP library does not serve throws
     * ToastPurchaseException; a module that cannot start gives the error.
     */
    override fun init(configuration: GamebaseToastIapConfiguration): GamebaseException? {
        this.configuration = configuration
        val newModule = IapModuleImpl(configuration.context, configuration.appKey, configuration.storeCode, configuration.serviceZone)
        module = newModule
        newModule.setResultListener(this)
        return try {
            newModule.initialize()
            null
        } catch (e: IllegalArgumentException) {
            throw ToastPurchaseException(e.message, e)
        } catch (e: IllegalStateException) {
            GamebaseError.newError(DOMAIN, UNKNOWN_ERROR, e)
        }
    }

    override fun requestProductDetails(activity: Activity?, storeCode: String, callback: GamebaseDataCallback<List<PurchasableItem>>) {
        call(storeCode, callback) {
            it.queryProducts(activity) { _, result, products, subscriptions ->
                callback.onCallback(if (result.isSuccess) products.orEmpty() + subscriptions.orEmpty() else null, toError(result))
            }
        }
    }

    override fun requestPurchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        userInfo: JSONObject,
        callback: GamebaseDataCallback<PurchasableReceipt>
    ) {
        purchase(activity, storeCode, itemSeq.toString(), null, null, userInfo, callback)
    }

    override fun requestPurchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        userInfo: JSONObject,
        payload: String?,
        callback: GamebaseDataCallback<PurchasableReceipt>
    ) {
        purchase(activity, storeCode, marketItemId, gamebaseProductId, payload, userInfo, callback)
    }

    override fun requestActivatedPurchases(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    ) {
        call(storeCode, callback) {
            it.queryPurchaseHistory(activity, configuration) { _, result, receipts -> callback.onCallback(receipts, toError(result)) }
        }
    }

    override fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    ) {
        call(storeCode, callback) {
            it.queryPurchases(activity, configuration) { _, result, receipts -> callback.onCallback(receipts, toError(result)) }
        }
    }

    override fun requestSubscriptionsStatus(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>>
    ) {
        call(storeCode, callback) {
            it.querySubscriptionStatuses(activity, false) { _, result, statuses -> callback.onCallback(statuses, toError(result)) }
        }
    }

    /**
     * Each outcome answers the oldest purchase still waiting; the receipt of a product-id purchase
     * carries that Gamebase product id.
     */
    override fun onPurchaseResults(storeCode: String, purchaseResultList: List<PurchaseResult>) {
        purchaseResultList.forEach { purchaseResult ->
            val (gamebaseProductId, callback) = pendingPurchases.poll() ?: return
            val receipt = purchaseResult.receipt?.also { it.gamebaseProductId = gamebaseProductId }
            val error = if (purchaseResult.result.isSuccess && receipt != null) null else
                GamebaseError.newErrorWithAppendMessage(DOMAIN, UNKNOWN_ERROR, "(${purchaseResult.result.code}) ${purchaseResult.result.message}")
            callback.onCallback(receipt, error)
        }
    }

    private fun purchase(
        activity: Activity,
        storeCode: String,
        productId: String,
        gamebaseProductId: String?,
        payload: String?,
        userInfo: JSONObject,
        callback: GamebaseDataCallback<PurchasableReceipt>
    ) {
        call(storeCode, callback) {
            it.purchase(activity, PurchaseParams(productId, payload, userInfo.optString("userId")))
            pendingPurchases.add(gamebaseProductId to callback)
        }
    }

    /**
     * Runs a module call as the logged-in user, on the main thread, on the module of [storeCode]: a
     * store the game changed to gets a module of its own in place of the last one. A module that is
     * not running answers the callback with the error.
     */
    private fun <T> call(storeCode: String, callback: GamebaseDataCallback<T>, block: (IapModuleImpl) -> Unit) = MainThread.post {
        IapSettings.getInstance().userId = LaunchingManager.instance.getUserId()
        try {
            val started = module
            val configuration = configuration
            if (started != null && configuration != null && started.getStoreCode() != storeCode) {
                started.dispose()
                init(GamebaseToastIapConfiguration(configuration.context, configuration.appKey, storeCode, configuration.serviceZone))
            }
            block(module ?: throw GbIapServiceNotInitException("The purchase module is not initialized."))
        } catch (e: GbIapServiceNotInitException) {
            callback.onCallback(null, GamebaseError.newError(DOMAIN, NOT_INITIALIZED, e))
        } catch (e: ToastPurchaseException) {
            callback.onCallback(null, GamebaseError.newError(DOMAIN, NOT_INITIALIZED, e))
        }
    }

    private fun toError(result: IapResult): GamebaseException? = if (result.isSuccess) null else
        GamebaseError.newErrorWithAppendMessage(DOMAIN, UNKNOWN_ERROR, "(${result.code}) ${result.message}")

    private companion object {
        const val DOMAIN = "com.pridalio.android.gamebase.purchase.toastiap.IapModulePurchasable"
        const val NOT_INITIALIZED = 4001
        const val UNKNOWN_ERROR = 4999
    }
}
