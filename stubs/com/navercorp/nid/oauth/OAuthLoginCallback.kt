/*
 * Stand-in for the sign-in library's login callback: success, a refusal by the sign-in service
 * (onFailure) or an error on the way (onError).
 */
package com.navercorp.nid.oauth

interface OAuthLoginCallback {
    fun onSuccess()

    fun onFailure(errorCode: Int, errorDescription: String)

    fun onError(errorCode: Int, errorDescription: String)
}
