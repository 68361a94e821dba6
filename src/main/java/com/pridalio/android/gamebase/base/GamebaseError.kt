/*
 * Builds GamebaseExceptions and maps server result codes to the client codes the SDK reports.
 */
package com.pridalio.android.gamebase.base

object GamebaseError {
    /** Client code for a member the server no longer knows. */
    const val INVALID_MEMBER = 6
    /** Client code for a banned member. */
    const val BANNED_MEMBER = 7
    /** Client code for an identity provider account already mapped to another member. */
    const val AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER = 3302
    /** Client code for a client version the launching server does not accept. */
    const val UNREGISTERED_CLIENT_VERSION = 2003
    /** Client code for any other server failure. */
    const val SERVER_UNKNOWN_ERROR = 8999

    /** Server result codes with a client code of their own. */
    const val SERVER_INVALID_MEMBER = -4010204
    const val SERVER_BANNED_MEMBER = -4010205
    const val SERVER_UNREGISTERED_CLIENT_VERSION = -4050001
    const val SERVER_ALREADY_MAPPED_TO_OTHER_MEMBER = -4010302

    @JvmStatic
    fun newError(domain: String, code: Int): GamebaseException =
        GamebaseException(domain, code, baseMessage(domain, code))

    @JvmStatic
    fun newError(domain: String, code: Int, cause: Throwable?): GamebaseException =
        GamebaseException(domain, code, baseMessage(domain, code), cause)

    @JvmStatic
    fun newErrorWithAppendMessage(domain: String, code: Int, message: String?): GamebaseException =
        GamebaseException(domain, code, appendMessage(domain, code, message))

    @JvmStatic
    fun newErrorWithAppendMessage(domain: String, code: Int, message: String?, cause: Throwable?): GamebaseException =
        GamebaseException(domain, code, appendMessage(domain, code, message), cause)

    /**
     * The client code for a server result code; [apiId] names the server call only for the log.
     */
    @JvmStatic
    fun newClientErrorCode(resultCode: Int, apiId: String): Int = when (resultCode) {
        SERVER_INVALID_MEMBER -> INVALID_MEMBER
        SERVER_BANNED_MEMBER -> BANNED_MEMBER
        SERVER_UNREGISTERED_CLIENT_VERSION -> UNREGISTERED_CLIENT_VERSION
        SERVER_ALREADY_MAPPED_TO_OTHER_MEMBER -> AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER
        else -> SERVER_UNKNOWN_ERROR
    }

    @JvmStatic
    fun isSuccess(exception: GamebaseException?): Boolean = exception == null

    private fun baseMessage(domain: String, code: Int) = "$domain error $code"

    private fun appendMessage(domain: String, code: Int, message: String?) =
        if (message.isNullOrEmpty()) baseMessage(domain, code) else baseMessage(domain, code) + ": " + message
}
