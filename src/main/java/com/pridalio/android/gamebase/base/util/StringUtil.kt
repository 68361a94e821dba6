/*
 * String checks shared by the managers.
 */
package com.pridalio.android.gamebase.base.util

object StringUtil {
    @JvmStatic
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
