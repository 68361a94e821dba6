/*
 * The result of retrying unsettled transactions.
 */
package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

class PurchasableRetryTransactionResult : ValueObject()
