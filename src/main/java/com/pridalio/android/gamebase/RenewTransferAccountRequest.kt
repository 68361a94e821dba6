/*
 * Builds the renewTransferAccount request, sending userId, the renewal mode and target as enum
 * names, and an account object holding an ID and a password.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.request.AuthRequest
import com.pridalio.android.gamebase.auth.transfer.data.RenewalModeType
import com.pridalio.android.gamebase.auth.transfer.data.RenewalTargetType
import com.pridalio.android.gamebase.base.ArgumentValidator
import com.pridalio.android.gamebase.base.util.StringUtil

/**
 * The request class for the renewTransferAccount API.
 * 
 */
internal class RenewTransferAccountRequest(
    userId: String?,
    accessToken: String?,
    renewalModeType: RenewalModeType,
    renewalTargetType: RenewalTargetType,
    accountId: String?,
    accountPassword: String?,
    serverApiVersion: String,
    appId: String) :
    AuthRequest("renewTransferAccount", accessToken, serverApiVersion, appId) {
    /**
     * Only userId is validated; the account fields may be empty or null.
     */
    init {
        ArgumentValidator.validateNotEmpty(userId, "userId")
        addParameter("userId", userId!!)
        addObjectParameter("renewalModeType", renewalModeType.name)
        addObjectParameter("renewalTargetType", renewalTargetType.name)
        addObjectParameter(
            "account",
            HashMap<String, String?>().apply {
                // Values that StringUtil.isEmpty reports as empty are stored as null, so an
                // empty ID or password string is sent the same way as a missing one.
                put("id", if (StringUtil.isEmpty(accountId)) null else accountId)
                put("password", if (StringUtil.isEmpty(accountPassword)) null else accountPassword)
            }
        )
    }
}
