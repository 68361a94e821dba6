/*
 * Builds the store purchase SDK object from the purchase module, loaded by class name: without
 * the module there is none.
 */
package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.log.Logger

object PurchaseProvider {
    private const val TOAST_PURCHASABLE = "com.pridalio.android.gamebase.purchase.toastiap.IapModulePurchasable"

    @JvmStatic
    fun newToastPurchasable(): GamebaseToastPurchasable? = try {
        Class.forName(TOAST_PURCHASABLE).getDeclaredConstructor().newInstance() as GamebaseToastPurchasable
    } catch (e: ClassNotFoundException) {
        Logger.w("PurchaseProvider", "No purchase module: $e")
        null
    }
}
