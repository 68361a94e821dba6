/*
 * String checks shared by the managers.
 */
package com.pridalio.android.gamebase.base.util

object StringUtil {
    @JvmStatic
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value.isNullOrEmpty()

    /** The items of [list] joined by ", " in brackets; "null" for no list. */
    @JvmStatic
    fun toText(list: Any?): String = if (list is Iterable<*>) list.joinToString(", ", "[", "]") else list.toString()
}
