/*
 * Asks the server to delete a user after a grace period, or to cancel that request.
 */
package com.pridalio.android.gamebase.auth.withdrawal

import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.base.GamebaseException

interface TemporaryWithdrawable {
    fun requestTemporaryWithdrawal(
        userId: String?, accessToken: String?, callback: (TemporaryWithdrawalInfo?, GamebaseException?) -> Unit
    )

    fun cancelTemporaryWithdrawal(userId: String?, accessToken: String?, callback: (GamebaseException?) -> Unit)
}
