/*
 * Results the purchase module answers itself, with the store library's codes: a failed call, or
 * a feature the store does not offer.
 */
package com.pridalio.android.gamebase.purchase.toastiap.result

import com.cynovio.android.iap.IapResult

object ResultFactory {
    private const val ERROR = 6
    private const val FEATURE_NOT_SUPPORTED = -2

    fun failure(message: String): IapResult = IapResult(ERROR, message)

    fun notSupported(message: String): IapResult = IapResult(FEATURE_NOT_SUPPORTED, message)
}
