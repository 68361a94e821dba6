/*
 * What to buy: the store product, the game's payload and the buying user.
 */
package com.pridalio.android.gamebase.purchase.toastiap.model

class PurchaseParams(private val productId: String, private val payload: String?, private val userId: String) {
    fun productId(): String = productId

    fun payload(): String? = payload

    fun userId(): String = userId
}
