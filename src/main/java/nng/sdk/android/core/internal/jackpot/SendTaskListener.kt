/*
 * Hears that a SendTask has run to its end, whatever it managed to send.
 */
package nng.sdk.android.core.internal.jackpot

interface SendTaskListener {
    fun onSendCompleted(taskKey: Long)
}
