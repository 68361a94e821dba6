/*
 * Withdrawable and TemporaryWithdrawable over the game server's WebSocket API (WithdrawRequest,
 * TemporaryWithdrawalRequest, CancelTemporaryWithdrawalRequest).
 */
package com.pridalio.android.gamebase.auth.withdrawal

import com.pridalio.android.gamebase.CancelTemporaryWithdrawalRequest
import com.pridalio.android.gamebase.TemporaryWithdrawalRequest
import com.pridalio.android.gamebase.WebSocketClient
import com.pridalio.android.gamebase.WithdrawRequest
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.requestAuthApi

internal class WithdrawalHandler(
    private val transport: WebSocketClient,
    private val serverApiVersion: String,
    private val appId: String
) : Withdrawable, TemporaryWithdrawable {
    override fun withdraw(userId: String?, accessToken: String?, callback: (GamebaseException?) -> Unit) {
        val request = WithdrawRequest(userId.orEmpty(), accessToken, serverApiVersion, appId)
        transport.requestAuthApi(request, "withdraw") { _, exception -> callback(exception) }
    }

    override fun requestTemporaryWithdrawal(
        userId: String?,
        accessToken: String?,
        callback: (TemporaryWithdrawalInfo?, GamebaseException?) -> Unit
    ) {
        val request = TemporaryWithdrawalRequest(userId.orEmpty(), accessToken.orEmpty(), serverApiVersion, appId)
        transport.requestAuthApi(request, "temporaryWithdrawal") { data, exception ->
            callback(if (exception == null) ValueObject.fromJson(data, TemporaryWithdrawalInfo::class.java) else null, exception)
        }
    }

    override fun cancelTemporaryWithdrawal(userId: String?, accessToken: String?, callback: (GamebaseException?) -> Unit) {
        val request = CancelTemporaryWithdrawalRequest(userId.orEmpty(), accessToken.orEmpty(), serverApiVersion, appId)
        transport.requestAuthApi(request, "cancelTemporaryWithdrawal") { _, exception -> callback(exception) }
    }
}
