/*
 * Turns an API response into an SDK exception whose cause chain mirrors the nested error map in
 * the response. toGamebaseException passes the result of buildNestedError to newClientError.
 * buildNestedError walks the map recursively, producing one exception per level of traceError.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Converts ApiResponse to a GamebaseException.
 *
 * @param clientDomain ClientDomain
 * @param authApiId SDK internal api id.
 * @return instance of GamebaseException
 */
internal fun ApiResponse.toGamebaseException(clientDomain: String, authApiId: String): GamebaseException =
    newClientError(clientDomain, authApiId, nestedErrors?.buildNestedError())


/**
 * Reads throwPoint, resultCode, resultMessage and traceError by key. A value of the wrong type
 * makes the cast throw ClassCastException, while a missing key reads as null.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any>.buildNestedError(): GamebaseException? {
    val throwPoint = this["throwPoint"] as String?
    val resultCode = (this["resultCode"] as Number?)?.toInt()
    val resultMessage = this["resultMessage"] as String?
    val traceErrorMap = this["traceError"] as Map<String, Any>?

    return if (resultCode == null && resultMessage == null && traceErrorMap == null) {
        // A level holding only throwPoint, or nothing, yields no exception, which also ends the
        // chain one level up.
        null
    } else {
        // Recursion builds the inner levels first. Example: a map with resultMessage "a" whose
        // traceError holds only resultMessage "b" gives an exception "a" with code -1, caused by
        // an exception "b" with code -1.
        val traceError = traceErrorMap?.buildNestedError()
        if (traceError != null) {
            // A missing resultCode becomes UNKNOWN_RESULT_CODE, and the inner exception is
            // attached as the cause.
            GamebaseException(
                throwPoint,
                resultCode ?: UNKNOWN_RESULT_CODE,
                resultMessage,
                traceError
            )
        } else {
            GamebaseException(
                throwPoint,
                resultCode ?: UNKNOWN_RESULT_CODE,
                resultMessage
            )
        }
    }
}

/**
 * Code used for any nested level whose map has no resultCode.
 */
internal const val UNKNOWN_RESULT_CODE = -1
