/*
 * The purchase module could not be built for the configured store.
 */
package com.pridalio.android.gamebase.base.exception

class ToastPurchaseException(message: String?, cause: Throwable?) : Exception(message, cause)
