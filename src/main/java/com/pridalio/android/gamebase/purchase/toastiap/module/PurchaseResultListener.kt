package com.pridalio.android.gamebase.purchase.toastiap.module

import com.pridalio.android.gamebase.purchase.toastiap.model.PurchaseResult

/**
 * The callback to deliver the purchasing result.
 */
interface PurchaseResultListener {

    /**
     * Called when the transaction is completed.
     */
    fun onPurchaseResult(storeCode: String, result: PurchaseResult)
}
