/*
 * Declares the four transfer-account operations and a callback interface for each. Every operation
 * is asynchronous and reports through its callback with either onSuccess or onFailure. The failure
 * methods take a result argument before the exception.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential

interface TransferAccountApi {
    /**
     * Each callback interface pairs a success method with a failure method whose first argument
     * has the same result type.
     */
    interface TransferAccountIssueCallback {
        fun onSuccess(transferAccountInfo: TransferAccountInfo?)

        fun onFailure(transferAccountInfo: TransferAccountInfo?, exception: GamebaseException?)
    }

    interface TransferAccountQueryCallback {
        fun onSuccess(transferAccountInfo: TransferAccountInfo?)

        fun onFailure(transferAccountInfo: TransferAccountInfo?, exception: GamebaseException?)
    }

    interface TransferAccountRenewCallback {
        fun onSuccess(transferAccountInfo: TransferAccountInfo?)

        fun onFailure(transferAccountInfo: TransferAccountInfo?, exception: GamebaseException?)
    }

    /**
     * Used only by the IdP login transfer, whose success result is an AuthToken and not account
     * info.
     */
    interface AuthTokenCallback {
        fun onSuccess(authToken: AuthToken?)

        fun onFailure(authToken: AuthToken?, exception: GamebaseException?)
    }

    /**
     * userId is required here and in the query and renew operations, while password may be null.
     */
    fun requestIssueTransferAccount(
        userId: String,
        password: String?,
        callback: TransferAccountIssueCallback
    )

    fun queryTransferAccount(
        userId: String,
        password: String?,
        callback: TransferAccountQueryCallback
    )

    fun renewTransferAccount(
        userId: String,
        password: String?,
        configuration: TransferAccountRenewConfiguration,
        callback: TransferAccountRenewCallback
    )

    /**
     * The only operation whose userId may be null.
     */
    fun requestTransferAccountWithIdpLogin(
        userId: String?,
        password: String?,
        configuration: AuthProviderConfiguration,
        credential: AuthProviderCredential,
        callback: AuthTokenCallback
    )
}
