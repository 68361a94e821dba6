/*
 * The in-app purchase service of one store, as the Gamebase purchase module uses it.
 */
package com.pridalio.android.gamebase.purchase.toastiap.module

import android.app.Activity
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.purchase.toastiap.iap.GbIapServiceNotInitException
import com.pridalio.android.gamebase.purchase.toastiap.model.PurchaseParams

/**
 * A store's purchase service with a life cycle: initialize first, then setResultListener, purchase
 * and the queries, and dispose at the end. Each query answers through the listener passed to that
 * call.
 */
interface IapModule {
    fun initialize()

    fun isInitialized(): Boolean

    fun setResultListener(listener: PurchaseResultsListener)

    fun getStoreCode(): String

    /**
     * Returns nothing; a purchase's outcome arrives later through the PurchaseResultsListener
     * given to setResultListener. Throws GbIapServiceNotInitException when the service is not
     * running.
     */
    @Throws(GbIapServiceNotInitException::class)
    fun purchase(activity: Activity, params: PurchaseParams)

    @Throws(GbIapServiceNotInitException::class)
    fun queryPurchases(activity: Activity?, configuration: PurchasableConfiguration, listener: ReceiptsListener)

    @Throws(GbIapServiceNotInitException::class)
    fun queryPurchaseHistory(activity: Activity?, configuration: PurchasableConfiguration, listener: ReceiptsListener)

    @Throws(GbIapServiceNotInitException::class)
    fun queryProducts(activity: Activity?, listener: ProductsListener)

    @Throws(GbIapServiceNotInitException::class)
    fun querySubscriptionStatuses(activity: Activity?, includeHistory: Boolean, listener: SubscriptionStatusListener)

    fun dispose()
}
