/*
 * An item the store sells, with the Gamebase product id, name and active state joined from the
 * Gamebase server. Its string form is its JSON, which from reads back.
 */
package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

class PurchasableItem(
    val marketItemId: String?,
    val productType: String?,
    val price: Double,
    val currency: String?,
    var isActive: Boolean
) : ValueObject() {
    var gamebaseProductId: String? = null
    var itemName: String? = null

    override fun toString(): String = toJsonString()

    companion object {
        @JvmStatic
        fun from(json: String?): PurchasableItem? = try {
            fromJson(json, PurchasableItem::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
