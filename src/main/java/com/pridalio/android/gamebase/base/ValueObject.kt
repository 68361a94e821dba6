/*
 * Base of the SDK's JSON data types: Gson reads and writes them.
 */
package com.pridalio.android.gamebase.base

import com.google.gson.Gson

open class ValueObject {
    fun toJsonString(): String = gson.toJson(this)

    companion object {
        private val gson = Gson()

        @JvmStatic
        fun <T> fromJson(json: String?, cls: Class<T>): T? =
            if (json.isNullOrEmpty()) null else gson.fromJson(json, cls)
    }
}
