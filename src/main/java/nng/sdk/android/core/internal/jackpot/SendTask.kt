/*
 * Sends the waiting log events of a JackpotLogStorage to the jackpot log endpoint, oldest first,
 * removing each once the collector took it, until none is left or a send fails (the rest then
 * waits for the next run). The listener hears the end in every case.
 */
package nng.sdk.android.core.internal.jackpot

import app.api.service.JackpotApi
import core.api.module.log.NngLogger
import lounge.sdk.internal.core.common.env.ApiEnvironment
import network.ApiServiceFactory

class SendTask(
    private val taskKey: Long,
    private val storage: JackpotLogStorage,
    private val listener: SendTaskListener
) : Runnable {
    private val logger = NngLogger.getLogger("JackpotLogSendTask")

    override fun run() {
        try {
            val api = ApiServiceFactory.getInstance().create(JackpotApi)
            while (true) {
                val waiting = storage.peek(1)
                if (waiting.isEmpty()) {
                    break
                }
                val (key, log) = waiting[0]
                api.postJackpotLog(ApiEnvironment.apiMode, log).execute()
                storage.remove(listOf(key))
            }
        } catch (e: Exception) {
            logger.debug("JackpotLog send failed: %s", e)
        } finally {
            listener.onSendCompleted(taskKey)
        }
    }
}
