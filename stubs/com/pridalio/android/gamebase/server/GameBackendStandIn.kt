/*
 * Stands in for the game's backend on loopback (okhttp's MockWebServer): the launching server
 * (GET /launching and /launching/status for a registered app id) and the WebSocket API at /ws,
 * which answers each request under its transaction id and can push server messages. Members are
 * registered with their access token, or made by the authentication API (AuthApiStandIn); the API
 * checks each request's session against them. The app's purchase products (registerProduct) answer
 * the product look-ups.
 */
package com.pridalio.android.gamebase.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GameBackendStandIn : Closeable {
    private class App(val launching: JSONObject, val versions: Set<String>?)

    private val server = MockWebServer()
    private val apps = ConcurrentHashMap<String, App>()
    private val members = ConcurrentHashMap<String, String>()
    /** Banned member -> ban type and message. */
    private val banned: MutableMap<String, Pair<String, String>> = ConcurrentHashMap()
    private val silentApis = ConcurrentHashMap.newKeySet<String>()
    private val memberApis = ConcurrentHashMap<String, (JSONObject) -> JSONObject>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val auth = AuthApiStandIn(members, banned)
    private val products = CopyOnWriteArrayList<JSONObject>()

    /** Every WebSocket request received, in order. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl
                return when (url.encodedPath()) {
                    "/ws" -> MockResponse().withWebSocketUpgrade(ApiListener())
                    "/launching" -> launching(url.queryParameter("appId"), url.queryParameter("appVersion"))
                    "/launching/status" -> status(url.queryParameter("appId"))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
    }

    /** Base address of the launching server. */
    val launchingUrl: String
        get() = server.url("/").toString()

    /** Address of the WebSocket API. */
    val webSocketUrl: String
        get() = "ws://${server.hostName}:${server.port}/ws"

    /** Serves [launching] for [appId]; with [versions], only those client versions are registered. */
    fun registerApp(appId: String, launching: JSONObject, versions: Set<String>? = null) {
        apps[appId] = App(launching, versions)
    }

    fun setStatus(appId: String, code: Int, message: String) {
        apps.getValue(appId).launching.put("status", JSONObject().put("code", code).put("message", message))
    }

    fun registerMember(userId: String, accessToken: String) {
        members[userId] = accessToken
    }

    fun banMember(userId: String, banType: String = "TEMPORARY", message: String = "Banned for cheating.") {
        banned[userId] = banType to message
    }

    /** Serves [apiId] to members: [body] makes the reply body from the request. */
    fun addMemberApi(apiId: String, body: (JSONObject) -> JSONObject) {
        memberApis[apiId] = body
    }

    /** Lists a purchase product of the app; an invalid one is listed apart. */
    fun registerProduct(gamebaseProductId: String, marketItemId: String, name: String, active: Boolean = true, valid: Boolean = true) {
        products.add(JSONObject().put("gamebaseProductId", gamebaseProductId).put("marketItemId", marketItemId)
            .put("gamebaseProductName", name).put("isActive", active).put("valid", valid))
    }

    /** Requests to [apiId] get no reply from now on. */
    fun leaveUnanswered(apiId: String) {
        silentApis.add(apiId)
    }

    /** Sends a server push of [type] to every open WebSocket (waiting up to 2 s for the first). */
    fun push(type: String, logout: Boolean = false, body: String? = null) {
        val header = JSONObject().put("type", type).put("command", "push").put("logout", logout)
        val message = JSONObject().put("header", header)
        body?.let { message.put("body", it) }
        // A client that has just connected may not be registered here yet; wait a moment for it.
        val end = System.currentTimeMillis() + 2000
        while (sockets.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        sockets.forEach { it.send(message.toString()) }
    }

    override fun close() {
        server.shutdown()
    }

    private fun envelope(success: Boolean, resultCode: Int, resultMessage: String) = JSONObject().put(
        "header",
        JSONObject().put("isSuccessful", success).put("resultCode", resultCode).put("resultMessage", resultMessage)
    )

    private fun launching(appId: String?, appVersion: String?): MockResponse {
        val app = apps[appId] ?: return json(envelope(false, NOT_FOUND, "unknown app $appId"))
        if (app.versions != null && appVersion !in app.versions) {
            return json(envelope(false, UNREGISTERED_CLIENT_VERSION, "client version $appVersion is not registered"))
        }
        return json(envelope(true, 0, "SUCCESS").put("launching", app.launching))
    }

    private fun status(appId: String?): MockResponse {
        val app = apps[appId] ?: return json(envelope(false, NOT_FOUND, "unknown app $appId"))
        return json(envelope(true, 0, "SUCCESS").put("status", app.launching.getJSONObject("status")))
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** The reply to one API request; null when the API leaves it unanswered. */
    private fun answer(request: JSONObject): JSONObject? {
        val header = request.getJSONObject("header")
        val apiId = header.getString("apiId")
        if (apiId in silentApis) {
            return null
        }
        val userId = request.getJSONObject("parameter").optString("userId")
        val reply = when {
            apiId in AuthApiStandIn.APIS -> auth.answer(apiId, request)
            apiId !in KNOWN_APIS && !memberApis.containsKey(apiId) -> envelope(false, UNKNOWN_API, "unknown api $apiId")
            userId in banned -> envelope(false, BANNED_MEMBER, "banned member")
            members[userId] == null || members[userId] != header.optString("accessToken") ->
                envelope(false, INVALID_MEMBER, "invalid member")
            apiId in PRODUCT_APIS -> productAnswer(apiId, request.getJSONObject("parameter"))
            else -> envelope(true, 0, "SUCCESS").put("body", memberApis[apiId]?.invoke(request) ?: JSONObject().put("userId", userId))
        }
        reply.getJSONObject("header").put("transactionId", header.getString("transactionId"))
        return reply
    }

    /** The product APIs: the list (valid and invalid), one product by id, the products of a market item. */
    private fun productAnswer(apiId: String, parameter: JSONObject): JSONObject {
        fun listed(filter: (JSONObject) -> Boolean) = JSONArray(products.filter(filter).map { JSONObject(it.toString()).apply { remove("valid") } })
        val body = when (apiId) {
            "getIapProducts" -> JSONObject().put("products", listed { it.getBoolean("valid") })
                .put("invalidProducts", listed { !it.getBoolean("valid") })
            "getIapProduct" -> listed { it.getString("gamebaseProductId") == parameter.optString("gamebaseProductId") }
                .optJSONObject(0)?.let { JSONObject().put("product", it) }
                ?: return envelope(false, NOT_FOUND, "unknown product ${parameter.optString("gamebaseProductId")}")
            else -> JSONObject().put("products", listed { it.getString("marketItemId") == parameter.optString("marketItemId") })
        }
        return envelope(true, 0, "SUCCESS").put("body", body)
    }

    private inner class ApiListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = JSONObject(text)
            requests.add(request)
            answer(request)?.let { webSocket.send(it.toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    companion object {
        val PRODUCT_APIS = setOf("getIapProducts", "getIapProduct", "getIapProductsByMarketItemId")
        val KNOWN_APIS = setOf("heartbeat", "setGameUserData", "setLevelUpData", "completePurchase") + PRODUCT_APIS
        const val NOT_FOUND = -4040001
        const val UNKNOWN_API = -4000001
        const val INVALID_MEMBER = -4010204
        const val BANNED_MEMBER = -4010205
        const val UNREGISTERED_CLIENT_VERSION = -4050001
    }
}
