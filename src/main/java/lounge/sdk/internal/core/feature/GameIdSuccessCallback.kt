/*
 * The game id was registered with the lounge: a pending one is done with.
 */
package lounge.sdk.internal.core.feature

import app.config.NngSdkConfig
import lounge.sdk.internal.core.common.env.debug.log.SdkLogger

class GameIdSuccessCallback : (Void?) -> Unit {
    private val logger = SdkLogger.create("GameId")

    override fun invoke(result: Void?) {
        NngSdkConfig.pendingGameId = null
        logger.log("game id registered")
    }
}
