/*
 * Holds one shared logger, which MacSigningInterceptor uses to record signing failures.
 */
package app.api.client

import core.api.module.log.NngLogger

/**
 * Internal Loggers
 */
object NngLoggers {

    val logger: NngLogger = NngLogger.getLogger("NNGHmacUtil")
}
