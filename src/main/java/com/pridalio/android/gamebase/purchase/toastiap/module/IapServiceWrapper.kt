/*
 * The IAP library's service as IapModuleImpl calls it: settings applied before each call, setup
 * with its listener, purchase, and queries whose answers come as (result, values). The service
 * reads no Activity for its queries; the products answer leaves out the invalid products.
 */
package com.pridalio.android.gamebase.purchase.toastiap.module

import android.app.Activity
import com.cynovio.android.IapSettings
import com.cynovio.android.iap.IapProductDetails
import com.cynovio.android.iap.IapPurchase
import com.cynovio.android.iap.IapResult
import com.cynovio.android.iap.IapService
import com.cynovio.android.iap.PurchaseFlowParams
import com.cynovio.android.iap.PurchasesQueryParams
import com.cynovio.android.iap.SubscriptionStatus

class IapServiceWrapper(private val service: IapService) {
    fun applySettings(settings: IapSettings) {
        settings.userId?.let { service.setUserId(it) }
    }

    fun setSetupListener(listener: (IapResult) -> Unit) {
        service.startSetup { listener(it) }
    }

    fun purchase(activity: Activity, params: PurchaseFlowParams) {
        service.purchase(activity, params)
    }

    fun queryPurchases(activity: Activity?, params: PurchasesQueryParams, listener: (IapResult, List<IapPurchase>?) -> Unit) {
        service.queryPurchases(params) { result, purchases -> listener(result, purchases) }
    }

    fun queryPurchaseHistory(activity: Activity?, params: PurchasesQueryParams, listener: (IapResult, List<IapPurchase>?) -> Unit) {
        service.queryActivatedPurchases(params) { result, purchases -> listener(result, purchases) }
    }

    fun queryProducts(activity: Activity?, listener: (IapResult, List<IapProductDetails>?, List<IapProductDetails>?) -> Unit) {
        service.queryProducts { result, products, subscriptions, _ -> listener(result, products, subscriptions) }
    }

    fun querySubscriptionStatuses(activity: Activity?, includeHistory: Boolean, listener: (IapResult, List<SubscriptionStatus>?) -> Unit) {
        service.querySubscriptionsStatus(includeHistory) { result, statuses -> listener(result, statuses) }
    }

    fun dispose() {
        service.dispose()
    }
}
