/*
 * The WebSocket link to the game server, over OkHttp's WebSocket client. It talks to one URL of
 * the list at a time; when that link fails, the next connect moves on to the next URL. send
 * writes a request's JSON text and keeps its callback under the request id until the reply with
 * that id comes back; a message with no known id is a server push and goes to the event listener.
 */
package com.pridalio.android.gamebase.websocket

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.socket.ConnectOption
import com.pridalio.android.gamebase.base.socket.WebSocketSession
import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.protocol.AuthRequestData
import com.pridalio.android.gamebase.protocol.SocketEventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.ConcurrentHashMap

class WebSocketConnection private constructor(private val serverUrlList: List<String>) {
    private val client = OkHttpClient()
    private var urlIndex = 0
    private var socket: WebSocket? = null
    @Volatile
    private var connected = false
    private var eventListener: SocketEventListener? = null
    private val pending: MutableMap<String, (WebSocketSession?, ApiResponse?, GamebaseException?) -> Unit> =
        ConcurrentHashMap()

    class Builder(private val context: Context) {
        private var serverUrlList: List<String> = emptyList()

        fun serverUrlList(serverUrlList: List<String>): Builder {
            this.serverUrlList = ArrayList(serverUrlList)
            return this
        }

        fun build(): WebSocketConnection = WebSocketConnection(serverUrlList)
    }

    fun session(): WebSocketSession = WebSocketSession(serverUrlList[urlIndex])

    fun isConnected(): Boolean = connected

    fun setEventListener(listener: SocketEventListener) {
        eventListener = listener
    }

    @Synchronized
    fun connect(connectOption: ConnectOption?) {
        if (socket != null) {
            return
        }
        val url = serverUrlList[urlIndex]
        Logger.d(TAG, "connect($url)")
        socket = client.newWebSocket(Request.Builder().url(url).build(), Listener())
    }

    @Synchronized
    fun disconnect() {
        socket?.close(NORMAL_CLOSURE, null)
        socket = null
        connected = false
    }

    /**
     * Connects first when there is no link; OkHttp holds the text until the link is open. A
     * text the link refuses fails at once.
     */
    fun send(request: AuthRequestData, callback: (WebSocketSession?, ApiResponse?, GamebaseException?) -> Unit) {
        connect(null)
        val target = socket
        pending[request.requestId()] = callback
        if (target == null || !target.send(request.toJsonString())) {
            pending.remove(request.requestId())
            callback(session(), null, GamebaseError.newErrorWithAppendMessage(DOMAIN, SEND_FAILED, "send failed"))
        }
    }

    private fun onText(text: String) {
        val response = try {
            ApiResponse(text)
        } catch (e: Exception) {
            Logger.w(TAG, "Unreadable message: $text")
            return
        }
        val callback = response.transactionId()?.let { pending.remove(it) }
        if (callback != null) {
            callback(session(), response, null)
        } else {
            eventListener?.onMessage(response)
        }
    }

    @Synchronized
    private fun onLinkLost(webSocket: WebSocket, reason: String) {
        if (socket !== webSocket) {
            return
        }
        val lostSession = session()
        socket = null
        connected = false
        urlIndex = (urlIndex + 1) % serverUrlList.size
        val waiting = HashMap(pending)
        pending.clear()
        for (callback in waiting.values) {
            callback(lostSession, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, SEND_FAILED, reason))
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            connected = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            onText(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
            onLinkLost(webSocket, "closed by server ($code)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            onLinkLost(webSocket, t.toString())
        }
    }

    companion object {
        private const val TAG = "GamebaseWebSocket"
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseWebSocket"
        private const val NORMAL_CLOSURE = 1000
        /** A send that could not reach the server. */
        const val SEND_FAILED = 102
    }
}
