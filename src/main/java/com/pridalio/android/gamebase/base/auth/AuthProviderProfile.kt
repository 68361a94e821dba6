/*
 * A provider's view of the signed-in user, kept as named values.
 */
package com.pridalio.android.gamebase.base.auth

open class AuthProviderProfile {
    private val values = HashMap<String, String?>()

    fun put(key: String, value: String?) {
        values[key] = value
    }

    open fun getUserId(): String? = values["userID"]
}
