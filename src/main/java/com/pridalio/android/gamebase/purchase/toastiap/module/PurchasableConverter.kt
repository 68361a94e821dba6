/*
 * Turns the IAP library's purchases, products and subscription statuses into the SDK's receipts,
 * items and statuses; one without a product id gives null.
 */
package com.pridalio.android.gamebase.purchase.toastiap.module

import com.cynovio.android.iap.IapProductDetails
import com.cynovio.android.iap.IapPurchase
import com.cynovio.android.iap.SubscriptionStatus
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus

/**
 * Maps IAP library objects one at a time into SDK objects. Receipts and subscription statuses give
 * null for an empty product id, and items give null for a null product id.
 */
object PurchasableConverter {
    fun toReceipt(purchase: IapPurchase): PurchasableReceipt? =
        purchase.productId.takeIf { it.isNotEmpty() }?.let { PurchasableReceipt(purchase.transactionId, it) }

    /**
     * toProduct and toSubscription share one mapping; the item's kind comes only from
     * product.productType.
     */
    fun toProduct(product: IapProductDetails): PurchasableItem? = toItem(product)

    fun toSubscription(product: IapProductDetails): PurchasableItem? = toItem(product)

    fun toSubscriptionStatus(status: SubscriptionStatus): PurchasableSubscriptionStatus? =
        status.productId.takeIf { it.isNotEmpty() }?.let { PurchasableSubscriptionStatus(it, status.status) }

    private fun toItem(product: IapProductDetails): PurchasableItem? = product.productId?.let {
        // Micros become a decimal price, so 4_990_000 micros gives 4.99. Every item is built with
        // its last flag set to true.
        PurchasableItem(it, product.productType, product.priceAmountMicros / 1_000_000.0, product.priceCurrencyCode, true)
    }
}
