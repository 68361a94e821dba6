/*
 * Hears receipt lists and the entities whose Gamebase product could not be found.
 */
package com.pridalio.android.gamebase.iaplistener

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.entity.PurchasableEntity
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

fun interface PurchaseListener : ToastIapListener {
    fun onPurchaseListResult(
        appKey: String,
        entity: PurchasableEntity?,
        receipts: List<PurchasableReceipt>?,
        error: GamebaseException?
    )
}
