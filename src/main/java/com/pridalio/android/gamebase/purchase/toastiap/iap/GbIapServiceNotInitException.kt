/*
 * The purchase service was used before initialize or after dispose.
 */
package com.pridalio.android.gamebase.purchase.toastiap.iap

class GbIapServiceNotInitException(message: String) : Exception(message)
