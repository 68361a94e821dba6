/*
 * Carries out transfer-account operations over WebSocketClient. Each public method builds a
 * request from its arguments plus serverApiVersion and appId, sends it, and routes the reply to
 * its own on*Result handler through a lambda that captures the caller's callback. Every handler
 * checks in the same order: transport error, missing response, unsuccessful response (converted
 * with that operation's request name), then parsing of the success payload. The caller's callback
 * gets exactly one onSuccess or onFailure, and the first argument of onFailure is always null.
 * Renewal checks the account password on the device and can fail before anything is sent.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.request.TransferAccountWithIdPLoginRequest
import com.pridalio.android.gamebase.auth.transfer.data.RenewalModeType
import com.pridalio.android.gamebase.auth.transfer.data.RenewalTargetType
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.idp.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.idp.AuthProviderCredential
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.socket.WebSocketSession
import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.protocol.ResponseCallback
import java.util.regex.Pattern

/**
 * Holds only its three constructor values, so one instance can serve several requests at once,
 * each request carrying its callback in its own lambda.
 */
class TransferAccountImpl(
    private val webSocket: WebSocketClient,
    private val serverApiVersion: String,
    private val appId: String
) : TransferAccountApi {
    /**
     * Sends an IssueTransferAccountRequest, and onIssueResult parses a successful reply into
     * TransferAccountInfo.
     */
    override fun requestIssueTransferAccount(
        userId: String,
        password: String?,
        callback: TransferAccountApi.TransferAccountIssueCallback
    ) {
        Logger.d(TAG, "issueTransferAccount()")
        val request: IssueTransferAccountRequest =
            IssueTransferAccountRequest(userId, password, serverApiVersion, appId)
        // The callback runs on whatever thread WebSocketClient answers on, which is the timer
        // thread when the request times out.
        webSocket.request(
            request,
            ResponseCallback { session, response, error -> onIssueResult(callback, this, session, response, error) })
    }

    /**
     * Sends a GetTransferAccountRequest, and failures are converted under the request name
     * getTransferAccount, not queryTransferAccount.
     */
    override fun queryTransferAccount(
        userId: String,
        password: String?,
        callback: TransferAccountApi.TransferAccountQueryCallback
    ) {
        Logger.d(TAG, "queryTransferAccount()")
        val request: GetTransferAccountRequest =
            GetTransferAccountRequest(userId, password, serverApiVersion, appId)
        webSocket.request(
            request,
            ResponseCallback { session, response, error -> onQueryResult(callback, this, session, response, error) })
    }

    override fun renewTransferAccount(
        userId: String,
        password: String?,
        configuration: TransferAccountRenewConfiguration,
        callback: TransferAccountApi.TransferAccountRenewCallback
    ) {
        // The four settings are read before validation, and these same values go into the request
        // if it passes.
        val renewalModeType: RenewalModeType = configuration.getRenewalModeType()
        val renewalTargetType: RenewalTargetType = configuration.getRenewalTargetType()
        val accountId: String? = configuration.getAccountId()
        val accountPassword: String? = configuration.getAccountPassword()
        Logger.d(TAG, "renewTransferAccount()")
        // A bad configuration fails on the caller's thread with code 3, before anything goes to
        // the server.
        if (!isValidRenewConfiguration(configuration)) {
            callback.onFailure(
                null,
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                    3,
                    "The Account Password should be alphabet or number or one of the !@#\$%^&*()_+-=."
                )
            )
            return
        }
        val request: RenewTransferAccountRequest = RenewTransferAccountRequest(
            userId,
            password,
            renewalModeType,
            renewalTargetType,
            accountId,
            accountPassword,
            serverApiVersion,
            appId
        )
        webSocket.request(
            request,
            ResponseCallback { session, response, error -> onRenewResult(callback, this, session, response, error) })
    }

    /**
     * Unlike the other operations, userId may be null here, and it is passed to the request as
     * given. The IdP configuration and credential go along with it.
     */
    override fun requestTransferAccountWithIdpLogin(
        userId: String?,
        password: String?,
        configuration: AuthProviderConfiguration,
        credential: AuthProviderCredential,
        callback: TransferAccountApi.AuthTokenCallback
    ) {
        Logger.d(TAG, "requestTransferAccountWithIdpLogin()")
        val request: TransferAccountWithIdPLoginRequest =
            TransferAccountWithIdPLoginRequest(
                userId,
                password,
                configuration,
                credential,
                serverApiVersion,
                appId
            )
        webSocket.request(
            request,
            ResponseCallback { session, response, error -> onIdpLoginResult(callback, this, session, response, error) }
        )
    }

    /**
     * Create GamebaseException when response data fail.
     */
    private fun newNullResponseError(): GamebaseException {
        // Code 3999 with "response null" appended. Every handler uses it when the client reports
        // neither an error nor a response.
        return GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
            3999,
            "response null"
        )
    }

    /**
     * Callback for queryTransferAccount(String, String, TransferAccountQueryCallback).
     * This method return the response data of the queryTransferAccount(String, String, TransferAccountQueryCallback) to callback.
     * @param callback [TransferAccountApi.TransferAccountQueryCallback]
     * @param session [WebSocketSession] instance. that executed the queryTransferAccount(String, String, TransferAccountQueryCallback)
     * @param response [ApiResponse] instance that have received from server.
     * @param error [GamebaseException] [ApiResponse] state error code.
     */
    private fun onQueryResult(
        callback: TransferAccountApi.TransferAccountQueryCallback,
        impl: TransferAccountImpl,
        session: WebSocketSession?,
        response: ApiResponse?,
        error: GamebaseException?
    ) {
        // A transport error is passed on unchanged and wins over any response that came with it.
        if (null != error) {
            Logger.d(TAG, "queryTransferAccount failed($error).")
            callback.onFailure(null, error)
        } else if (null == response) {
            Logger.d(TAG, "queryTransferAccount failed. response is null")
            callback.onFailure(null, impl.newNullResponseError())
        } else if (!response.isSuccess()) {
            Logger.v(
                TAG,
                "Request queryTransferAccount failed (" + response.dataString() + ")"
            )
            // The server's failure is turned into an exception under the name getTransferAccount,
            // for the converter's use.
            callback.onFailure(
                null,
                response.toGamebaseException(
                    "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                    QUERY_TRANSFER_ACCOUNT_REQUEST
                )
            )
        } else {
            try {
                // The body is turned back into a JSON string and then parsed into
                // TransferAccountInfo, and the parsed object is what the caller receives.
                callback.onSuccess(
                    ValueObject.fromJson(
                        JsonUtil.toJSONString(response.body()),
                        TransferAccountInfo::class.java
                    )
                )
            } catch (ex: Exception) {
                Logger.e(TAG, "An exception occur when try to askTransferAccount : " + ex.message)
                // Any parse or callback exception is reported as code 4 with the exception
                // attached.
                callback.onFailure(
                    null,
                    GamebaseError.newError("com.pridalio.android.gamebase.auth.transfer.AuthTransfer", 4, ex)
                )
            }
        }
    }

    /**
     * Callback for issueTransferAccount(String, String, TransferAccountIssueCallback).
     * This method return the response data of the issueTransferAccount(String, String, TransferAccountIssueCallback) to callback.
     * @param callback [TransferAccountApi.TransferAccountIssueCallback]
     * @param session [WebSocketSession] instance. that executed the issueTransferAccount(String, String, TransferAccountIssueCallback)
     * @param response [ApiResponse] instance that have received from server.
     * @param error [GamebaseException] [ApiResponse] state error code.
     */
    private fun onIssueResult(
        callback: TransferAccountApi.TransferAccountIssueCallback,
        impl: TransferAccountImpl,
        session: WebSocketSession?,
        response: ApiResponse?,
        error: GamebaseException?
    ) {
        // Same check order as onQueryResult: transport error, then null response, then a failed
        // status, then parsing.
        if (null != error) {
            Logger.d(TAG, "issueTransferAccount failed($error).")
            callback.onFailure(null, error)
        } else if (null == response) {
            Logger.d(TAG, "issueTransferAccount failed. response is null")
            callback.onFailure(null, impl.newNullResponseError())
        } else if (!response.isSuccess()) {
            Logger.v(
                TAG,
                "Request issueTransferAccount failed (" + response.dataString() + ")"
            )
            // Failures are converted under the request name issueTransferAccount.
            callback.onFailure(
                null,
                response.toGamebaseException(
                    "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                    ISSUE_TRANSFER_ACCOUNT_REQUEST
                )
            )
        } else {
            try {
                // A successful issue reply has the same TransferAccountInfo shape as a query reply
                // and is parsed the same way.
                callback.onSuccess(
                    ValueObject.fromJson(
                        JsonUtil.toJSONString(response.body()),
                        TransferAccountInfo::class.java
                    )
                )
            } catch (ex: Exception) {
                Logger.e(TAG, "An exception occur when try to issueTransferAccount : " + ex.message)
                callback.onFailure(
                    null,
                    GamebaseError.newError("com.pridalio.android.gamebase.auth.transfer.AuthTransfer", 4, ex)
                )
            }
        }
    }

    /**
     * Callback for renewTransferAccount(String, String, TransferAccountRenewConfiguration, TransferAccountRenewCallback).
     * This method return the response data of the renewTransferAccount(String, String, TransferAccountRenewConfiguration, TransferAccountRenewCallback) to callback.
     * @param callback [TransferAccountApi.TransferAccountRenewCallback]
     * @param session [WebSocketSession] instance. that executed the renewTransferAccount(String, String, TransferAccountRenewConfiguration, TransferAccountRenewCallback)
     * @param response [ApiResponse] instance that have received from server.
     * @param error [GamebaseException] [ApiResponse] state error code.
     */
    private fun onRenewResult(
        callback: TransferAccountApi.TransferAccountRenewCallback,
        impl: TransferAccountImpl,
        session: WebSocketSession?,
        response: ApiResponse?,
        error: GamebaseException?
    ) {
        // Same check order as the other handlers. Only a reply that passes all three checks
        // reaches parsing.
        if (null != error) {
            Logger.d(TAG, "renewTransferAccount failed($error).")
            callback.onFailure(null, error)
        } else if (null == response) {
            Logger.d(TAG, "renewTransferAccount failed. response is null")
            callback.onFailure(null, impl.newNullResponseError())
        } else if (!response.isSuccess()) {
            Logger.v(
                TAG,
                "renewTransferAccount failed." + "(" + response.dataString() + ")."
            )
            // Failures are converted under the request name renewTransferAccount.
            callback.onFailure(
                null,
                response.toGamebaseException(
                    "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                    RENEW_TRANSFER_ACCOUNT_REQUEST
                )
            )
        } else {
            try {
                // The renewed account details come back as TransferAccountInfo, parsed from the
                // re-serialised body.
                callback.onSuccess(
                    ValueObject.fromJson(
                        JsonUtil.toJSONString(response.body()),
                        TransferAccountInfo::class.java
                    )
                )
            } catch (ex: Exception) {
                Logger.e(
                    TAG,
                    "An exception occurred from renewTransferAccount : " + ex.message
                )
                callback.onFailure(
                    null,
                    GamebaseError.newError("com.pridalio.android.gamebase.auth.transfer.AuthTransfer", 4, ex)
                )
            }
        }
    }

    /**
     * Callback for requestTransferAccountWithIdpLogin(String, String, IdpConfiguration, IdpCredential, AuthTokenCallback).
     * This method return the response data of the requestTransferAccountWithIdpLogin(String, String, IdpConfiguration, IdpCredential, AuthTokenCallback) to callback.
     * @param callback [TransferAccountApi.AuthTokenCallback]
     * @param session [WebSocketSession] instance. that executed the requestTransferAccountWithIdpLogin(String, String, IdpConfiguration, IdpCredential, AuthTokenCallback)
     * @param response [ApiResponse] instance that have received from server.
     * @param error [GamebaseException] [ApiResponse] state error code.
     */
    private fun onIdpLoginResult(
        callback: TransferAccountApi.AuthTokenCallback,
        impl: TransferAccountImpl,
        session: WebSocketSession?,
        response: ApiResponse?,
        error: GamebaseException?
    ) {
        // Same check order as the other handlers, but success yields an AuthToken instead of
        // TransferAccountInfo.
        if (null != error) {
            Logger.d(TAG, "requestTransferAccountWithIdpLogin failed($error).")
            callback.onFailure(null, error)
        } else if (null == response) {
            Logger.d(TAG, "requestTransferAccountWithIdpLogin failed. response is null")
            callback.onFailure(null, impl.newNullResponseError())
        } else if (!response.isSuccess()) {
            Logger.v(
                TAG,
                "requestTransferAccountWithIdpLogin failed." + "(" + response.dataString() + ")."
            )
            // Failures are converted under the request name transferAccountWithIdPLogin.
            callback.onFailure(
                null,
                response.toGamebaseException(
                    "com.pridalio.android.gamebase.auth.transfer.AuthTransfer",
                    TRANSFER_ACCOUNT_WITH_IDP_LOGIN_REQUEST
                )
            )
        } else {
            try {
                // Unlike the other handlers, this one parses dataString rather than the
                // re-serialised body.
                callback.onSuccess(ValueObject.fromJson(response.dataString(), AuthToken::class.java))
            } catch (ex: Exception) {
                Logger.e(
                    TAG,
                    "An exception occurred from requestTransferAccountWithIdpLogin : " + ex.message
                )
                callback.onFailure(
                    null,
                    GamebaseError.newError("com.pridalio.android.gamebase.auth.transfer.AuthTransfer", 4, ex)
                )
            }
        }
    }

    /**
     * Checks whether the configuration information received from the user is valid.
     * A missing password is accepted only in auto renewal mode.
     * @param renewConfiguration configuration to check
     * @return boolean
     */
    fun isValidRenewConfiguration(renewConfiguration: TransferAccountRenewConfiguration): Boolean {
        // Examples: a null password in AUTO mode gives true. A null password in any other mode
        // reaches isValidPassword(null), which gives false. A non-null password is always checked
        // against the pattern, whatever the mode.
        return if (null == renewConfiguration.getAccountPassword() && RenewalModeType.AUTO == renewConfiguration.getRenewalModeType()) true else isValidPassword(
            renewConfiguration.getAccountPassword()
        )
    }

    /**
     * Check that the password is alphabet or number or one of the !@#$%^&*()_+-=~.
     * @param password String
     * @return boolean
     */
    fun isValidPassword(password: String?): Boolean {
        // The pattern is compiled on every call. The hyphen is escaped so it counts as a literal
        // character and not a range, and the trailing * lets an empty password pass.
        val p: Pattern = Pattern.compile("[a-zA-Z0-9!@#\$%^&*()_+\\-=~]*")
        // Null is rejected before matching because the matcher needs a non-null string.
        if (null == password) return false
        val m: java.util.regex.Matcher = p.matcher(password)
        // matches() must cover the whole string, so "abc1!" passes but "abc 1" fails on the space.
        return m.matches()
    }

    companion object {
        private const val TAG: String = "AuthTransfer"

        /**
         * These names go to ResponseErrorConverter so that server failures are labelled by
         * operation.
         */
        private const val ISSUE_TRANSFER_ACCOUNT_REQUEST: String = "issueTransferAccount"

        /**
         * The server-side name for queryTransferAccount.
         */
        private const val QUERY_TRANSFER_ACCOUNT_REQUEST: String = "getTransferAccount"

        private const val RENEW_TRANSFER_ACCOUNT_REQUEST: String = "renewTransferAccount"

        /**
         * Used only by onIdpLoginResult.
         */
        private const val TRANSFER_ACCOUNT_WITH_IDP_LOGIN_REQUEST: String =
            "transferAccountWithIdPLogin"
    }
}
