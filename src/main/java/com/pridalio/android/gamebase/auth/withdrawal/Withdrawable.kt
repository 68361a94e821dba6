/*
 * Deletes a user on the server.
 */
package com.pridalio.android.gamebase.auth.withdrawal

import com.pridalio.android.gamebase.base.GamebaseException

interface Withdrawable {
    fun withdraw(userId: String?, accessToken: String?, callback: (GamebaseException?) -> Unit)
}
