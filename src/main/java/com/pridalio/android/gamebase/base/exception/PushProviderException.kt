/*
 * A push adapter could not be built.
 */
package com.pridalio.android.gamebase.base.exception

class PushProviderException(message: String?, cause: Throwable?) : Exception(message, cause)
