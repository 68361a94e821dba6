/*
 * The receipt of a purchase the store has settled; paymentSeq names it to the servers and
 * marketItemId to the store.
 */
package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.entity.PurchasableEntity

open class PurchasableReceipt(var paymentSeq: String, marketItemId: String? = null) : PurchasableEntity(marketItemId)
