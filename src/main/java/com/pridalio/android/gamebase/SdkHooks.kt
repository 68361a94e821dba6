/*
 * Small SDK-wide pieces: the marker every auth-state listener shares, the central reaction to a
 * server reply that rejects the session, and the internal problem report.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.protocol.ApiResponse

/**
 * Anything that listens to the auth state; LifecycleTracker.AuthTokenListener hears new tokens.
 */
interface AuthListener

internal object ErrorHandler {
    /**
     * A reply that rejects the session's token: the error is logged with its server chain.
     */
    fun handle(response: ApiResponse) {
        Logger.w("GamebaseErrorHandler", response.toGamebaseException(DOMAIN, "heartbeat").toString())
    }

    /**
     * An auth request the server refused: the error is logged with its server chain.
     */
    fun handleError(exception: GamebaseException?) {
        Logger.w("GamebaseErrorHandler", exception.toString())
    }

    private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseErrorHandler"
}

/**
 * Reports an SDK-internal problem under its place of origin.
 */
internal fun sendInternalReport(tag: String, message: String) {
    Logger.e("GamebaseInternalReport", "[$tag] $message")
}

/**
 * Reports an SDK-internal exception under its place of origin.
 */
internal fun reportInternalException(tag: String, message: String, e: GamebaseException) {
    Logger.e("GamebaseInternalReport", "[$tag] $message : $e")
}
