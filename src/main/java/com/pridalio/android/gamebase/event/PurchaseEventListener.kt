/*
 * Hears the purchase module's results.
 */
package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.iaplistener.ToastIapListener

interface PurchaseEventListener : ToastIapListener {
    /**
     * Both the receipt and the exception are nullable, so a single call can carry a result, an
     * error or both; purchaseTime, currency and value may also be null.
     */
    fun onPurchaseSuccess(
        iapAppKey: String,
        storeCode: String,
        purchaseTime: Long?,
        currency: String?,
        value: String?,
        purchasableReceipt: PurchasableReceipt?,
        e: GamebaseException?
    )

    /**
     * Unlike onPurchaseSuccess, both the store code and the receipt here are non-null.
     */
    fun onPurchaseRecorded(storeCode: String, purchasableReceipt: PurchasableReceipt)
}
