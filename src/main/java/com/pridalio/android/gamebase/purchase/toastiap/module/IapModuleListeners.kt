/*
 * Answers of the IapModule queries, each with the store code and the service's result.
 */
package com.pridalio.android.gamebase.purchase.toastiap.module

import com.cynovio.android.iap.IapResult
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus

/**
 * Callbacks for the IapModule queries, each with the store code and the service's IapResult; the
 * lists may be null, so a reader checks result.isSuccess before relying on them.
 */
fun interface ReceiptsListener {
    fun onReceiptsResult(storeCode: String, result: IapResult, receipts: List<PurchasableReceipt>?)
}

fun interface ProductsListener {
    /**
     * Products and subscriptions come as two lists; the purchase module joins them, reading a null
     * list as empty.
     */
    fun onProductsResult(storeCode: String, result: IapResult, products: List<PurchasableItem>?, subscriptions: List<PurchasableItem>?)
}

fun interface SubscriptionStatusListener {
    fun onSubscriptionStatusResult(storeCode: String, result: IapResult, statuses: List<PurchasableSubscriptionStatus>?)
}
