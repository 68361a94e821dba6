package com.pridalio.android.gamebase.purchase.toastiap.module

import com.pridalio.android.gamebase.purchase.toastiap.model.PurchaseResult

/**
 * The callback to deliver the purchasing results.
 */
interface PurchaseResultsListener {

    /**
     * Called when the transactions are completed.
     * @param purchaseResultList [PurchaseResult] objects of the transactions.
     */
    fun onPurchaseResults(storeCode: String, purchaseResultList: List<PurchaseResult>)
}
