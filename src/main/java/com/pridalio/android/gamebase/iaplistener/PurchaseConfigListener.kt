/*
 * Hears the purchase settings each time the purchasable items are listed.
 */
package com.pridalio.android.gamebase.iaplistener

import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject

fun interface PurchaseConfigListener : ToastIapListener {
    fun onPurchaseInitialized(appKey: String, settings: JSONObject?, error: GamebaseException?)
}
