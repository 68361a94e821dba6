/*
 * A transfer account as the server issues, reports or renews it: the account id and password a
 * user types on another device, and when it expires.
 */
package com.pridalio.android.gamebase.auth.transfer.data

import com.pridalio.android.gamebase.base.ValueObject

data class TransferAccountInfo(val account: Account? = null, val condition: Condition? = null) : ValueObject() {
    data class Account(val id: String? = null, val password: String? = null)

    data class Condition(val expirationDate: Long = 0)
}
