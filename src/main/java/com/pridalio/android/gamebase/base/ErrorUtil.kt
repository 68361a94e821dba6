/*
 * Tells a failed result from a successful one: an error is any non-null exception.
 */
package com.pridalio.android.gamebase.base

object ErrorUtil {
    @JvmStatic
    fun isError(exception: GamebaseException?): Boolean = exception != null

    @JvmStatic
    fun isSuccess(exception: GamebaseException?): Boolean = !isError(exception)
}
