/*
 * The receipt of a purchase the store has settled; paymentSeq names it to the servers.
 */
package com.pridalio.android.gamebase.base.purchase

open class PurchasableReceipt(var paymentSeq: String)
