/*
 * The failure halves of NNGLink's API calls: each reports the error to the user and the log
 * through ApiErrorHandler.
 */
package lounge.sdk.internal.core.feature

import app.api.error.ApiErrorHandler

open class ReportingErrorCallback : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        ApiErrorHandler().handleException(error)
    }
}

/** A temporary feed id could not be turned into a real one: the feed does not open. */
class TempFeedIdErrorCallback : ReportingErrorCallback()

/** The downtime content could not be fetched: the sorry page does not open. */
class SorryPageErrorCallback : ReportingErrorCallback()

/** The game id was not registered. */
class GameIdErrorCallback : ReportingErrorCallback()
