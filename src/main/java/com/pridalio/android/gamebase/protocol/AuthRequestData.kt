/*
 * One request to the game server's WebSocket API. It goes out as one JSON text:
 * {"header":{"apiId","transactionId","serverApiVersion","appId","accessToken"},
 *  "parameter":{...flat values...},"payload":{...nested values...}}.
 * The transaction id is this request's id; the server's reply carries it back. A request may be
 * sent again after a failed send until MAX_RETRY_COUNT resends have been made.
 */
package com.pridalio.android.gamebase.protocol

import com.pridalio.android.gamebase.base.JsonUtil
import java.util.UUID

open class AuthRequestData(
    private val apiId: String,
    private val accessToken: String?,
    private val serverApiVersion: String?,
    private val appId: String?
) {
    private val requestId: String = UUID.randomUUID().toString()
    private var retryCount = 0
    private val parameter = LinkedHashMap<String, Any?>()
    private val payload = LinkedHashMap<String, Any?>()

    fun requestId(): String = requestId

    fun canRetry(): Boolean = retryCount < MAX_RETRY_COUNT

    fun increaseRetryCount() {
        retryCount++
    }

    fun retryCount(): Int = retryCount

    fun addParameter(key: String, value: Any?) {
        parameter[key] = value
    }

    fun addObjectParameter(key: String, value: Any?) {
        payload[key] = value
    }

    fun toJsonString(): String {
        val header = linkedMapOf<String, Any?>(
            "apiId" to apiId,
            "transactionId" to requestId,
            "serverApiVersion" to serverApiVersion,
            "appId" to appId,
            "accessToken" to accessToken
        )
        return JsonUtil.toJson(mapOf("header" to header, "parameter" to parameter, "payload" to payload))
    }

    companion object {
        const val MAX_RETRY_COUNT = 2
    }
}
