/*
 * The outcome of one purchase: the IAP library's result and, when it succeeded, the receipt.
 */
package com.pridalio.android.gamebase.purchase.toastiap.model

import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

class PurchaseResult(val result: com.cynovio.android.iap.PurchaseResult, val receipt: PurchasableReceipt?)
