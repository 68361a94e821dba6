/*
 * Stands in for the log collection server behind Gamebase.Logger, on loopback (okhttp's
 * MockWebServer): it takes logs posted as JSON to /logs, keeps those that carry an app key, a
 * level and a message, and refuses the rest with 400.
 */
package com.pridalio.android.gamebase.server

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

class LogCollectorStandIn : Closeable {
    private val server = MockWebServer()

    /** Every log kept, in arrival order. */
    val logs = CopyOnWriteArrayList<JSONObject>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method != "POST" || request.requestUrl.encodedPath() != "/logs") {
                    return MockResponse().setResponseCode(404)
                }
                val log = try {
                    JSONObject(request.body.readUtf8())
                } catch (e: Exception) {
                    return MockResponse().setResponseCode(400)
                }
                if (log.optString("appKey").isEmpty() || log.optString("level").isEmpty() || !log.has("message")) {
                    return MockResponse().setResponseCode(400)
                }
                logs.add(log)
                return MockResponse().setResponseCode(200)
            }
        }
        server.start()
    }

    /** Address logs are posted to. */
    val url: String
        get() = server.url("/logs").toString()

    override fun close() {
        server.shutdown()
    }
}
