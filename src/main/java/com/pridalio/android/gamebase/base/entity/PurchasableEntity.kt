/*
 * A store entity tied to a market item: receipts and subscription statuses. The Gamebase product
 * id is filled in from the Gamebase server.
 */
package com.pridalio.android.gamebase.base.entity

import com.pridalio.android.gamebase.base.ValueObject

open class PurchasableEntity(val marketItemId: String?) : ValueObject() {
    var gamebaseProductId: String? = null

    override fun toString(): String = toJsonString()
}
