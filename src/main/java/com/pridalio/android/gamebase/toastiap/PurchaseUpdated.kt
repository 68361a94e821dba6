/*
 * A purchase changed outside the game (the store's purchase-update broadcast): the unconsumed
 * purchases are read again and each one goes to the game as a "purchaseUpdated" event.
 */
package com.pridalio.android.gamebase.toastiap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage

internal fun handlePurchaseUpdated(toastIap: GamebaseToastIap, purchasable: GamebaseToastPurchasable) {
    purchasable.requestConsumablePurchases(
        null,
        toastIap.storeCode,
        PurchasableConfiguration.newBuilder().build(),
        GamebaseDataCallback { receipts, e ->
            if (e != null) {
                Logger.w("GamebaseToastIap", "handlePurchaseUpdated : $e")
            }
            receipts?.forEach {
                GamebaseEventHandlerManager.sendEvent(GamebaseEventMessage("purchaseUpdated", it.toJsonString()))
            }
        }
    )
}

/**
 * Declared in the manifest for the store's purchase-update broadcast.
 */
class PurchaseUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        GamebaseToastIap.onReceivedBroadcast(context, intent)
    }
}
