/*
 * Single shared client that wraps a WebSocketConnection. init must run before connect, request or
 * any retry can work. request starts a timeout timer keyed by the request id and sends through the
 * connection. Failed sends are retried on the scheduler every 500 ms while the request allows it.
 * Whichever comes first, the timer or the final result, removes the key and delivers the callback
 * once. onMessage turns incoming server messages into ServerPushData and passes them to
 * ServerPushManager.
 */
package com.pridalio.android.gamebase

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.socket.ConnectOption
import com.pridalio.android.gamebase.base.socket.WebSocketSession
import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.protocol.AuthRequestData
import com.pridalio.android.gamebase.protocol.ResponseCallback
import com.pridalio.android.gamebase.protocol.SocketEventListener
import com.pridalio.android.gamebase.serverpush.ServerPushData
import com.pridalio.android.gamebase.websocket.WebSocketConnection
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class WebSocketClient private constructor() {
    /**
     * Set by init and then used to build the connection.
     */
    private var serverUrls: List<String>? = null

    /**
     * Used only to delay retries, and it stays null until init runs.
     */
    private var scheduler: ScheduledExecutorService? = null

    private var connection: WebSocketConnection? = null

    private var messageListener: SocketEventListener? = null

    /**
     * Maps request ids to their pending timeout timers. While a key is present the caller has not
     * been answered, and whoever removes the key delivers the callback.
     */
    private val pendingTimers: MutableMap<String, Timer> = ConcurrentHashMap()

    fun init(context: Context, serverUrlList: List<String>, executor: ScheduledExecutorService?): GamebaseException? {
        // An empty list returns error code 1 and leaves any existing connection and scheduler
        // untouched.
        if (serverUrlList.isEmpty()) {
            Logger.w(TAG, "serverUrlList is empty. Failed to initialize GamebaseWebSocket.")
            return GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.GamebaseWebSocket",
                1,
                "serverUrlList is empty. Failed to initialize GamebaseWebSocket."
            )
        }

        // Any earlier connection is disconnected before it is replaced, so calling init again
        // leaves just one live connection.
        if (null != connection) {
            connection!!.disconnect()
        }

        serverUrls = serverUrlList

        connection = WebSocketConnection.Builder(context).serverUrlList(serverUrls!!).build()
        setMessageListener(SocketEventListener { response -> onMessage(response) })
        scheduler = executor
        // Without a supplied executor, a 4-thread pool is created for retries.
        if (null == executor) {
            scheduler = ScheduledThreadPoolExecutor(4)
        }
        return null
    }

    fun disconnect() {
        Logger.i(TAG, "[WebSocket] disconnect")
        // Before init there is nothing to disconnect, so the call is a no-op.
        if (null == connection) {
            return
        }

        connection!!.disconnect()
    }

    /**
     * Drops the current link and opens a new one, as after a request that timed out.
     */
    fun reset() {
        disconnect()
        connect(null)
    }

    fun connect(connectOption: ConnectOption?) {
        Logger.d(TAG, "connect()")
        // Before init there is nothing to connect, so the call is a no-op.
        if (null == connection) {
            return
        }

        connection!!.connect(connectOption)
    }

    internal fun setMessageListener(listener: SocketEventListener?) {
        // A null listener is ignored and the previous one is kept. The listener reaches the
        // connection only if one already exists.
        if (null == listener) {
            return
        }
        this.messageListener = listener
        if (null != connection) {
            connection!!.setEventListener(messageListener!!)
        }
    }

    fun onMessage(response: ApiResponse) {
        Logger.d(TAG, "Message from server: " + response.rawMessage())

        val rType: String = response.type()
        val cmd: String? = response.command()
        val rCode: String? = response.code()
        val rMsg: String? = response.message()
        val isPopup: Boolean = response.isPopup()
        val isStopHeartbeat: Boolean = response.isStopHeartbeat()
        val isLogout: Boolean = response.isLogout()
        val isDisconnect: Boolean = response.isDisconnect()
        val popupMap: Map<String, Any>? = response.popupMap()
        val dataString: String? = response.dataString()

        // Every field of the response is copied into the push data, so push handlers never need
        // the raw ApiResponse.
        val dataBuilder: ServerPushData.Builder = ServerPushData.Builder(
            rType,
            rCode,
            cmd,
            rMsg
        )
            .popup(isPopup)
            .stopHeartbeat(isStopHeartbeat)
            .logout(isLogout)
            .disconnect(isDisconnect)
            .popupMap(popupMap)
            .data(dataString)

        // A kickout is first delivered as a separate "message received" push
        if (rType.equals("appKickout", ignoreCase = true)) {
            // Example: a type of "AppKickout" in any case gives two pushes. The first is typed
            // appKickoutMessageReceived with logout forced to false, and the second is the
            // original with its own logout flag.
            val pushBuilder: ServerPushData.Builder =
                ServerPushData.Builder.from(dataBuilder, "appKickoutMessageReceived")
            pushBuilder.logout(false)
            ServerPushManager.getInstance().handlePush(pushBuilder.build())
        }

        ServerPushManager.getInstance().handlePush(dataBuilder.build())
    }

    fun request(request: AuthRequestData, callback: ResponseCallback?) {
        Logger.d(TAG, "request()")
        // Fails the request with a timeout error unless a response arrives first
        val timer: Timer = Timer(true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The callback fires only if no result has claimed the key yet (the removal is the
                // claim), so a timed-out request is never also answered by a late reply.
                if (pendingTimers.remove(request.requestId()) != null) {
                    // The timer is done, so its thread is let go.
                    timer.cancel()
                    if (callback != null) {
                        val e: GamebaseException =
                            GamebaseError.newError(
                                "com.pridalio.android.gamebase.GamebaseWebSocket",
                                101
                            )
                        // Timeout error code 101 with the current time in milliseconds attached as
                        // trackingTime.
                        e.putExtra("trackingTime", "" + System.currentTimeMillis())
                        // Called on the timer thread with a null response.
                        callback.onResponse(connection!!.session(), null, e)
                    }
                }
            }
        }, timeoutMillis)
        // Keyed by requestId, the same key that the timeout and onRequestResult both check.
        pendingTimers.put(request.requestId(), timer)
        dispatchRequest(request, callback)
    }

    val isConnected: Boolean
        get() {
            // Before init this logs an error and reports false.
            if (null == connection) {
                Logger.e(
                    TAG,
                    "WebSocket instance is not initialized. Please initialize first."
                )
                return false
            }
            return connection!!.isConnected()
        }

    private fun dispatchRequest(
        request: AuthRequestData,
        callback: ResponseCallback?
    ) {
        // Every send, first try or retry, sends its result to onRequestResult.
        connection!!.send(
            request
        ) { session, response, error -> onRequestResult(request, callback, session, response, error) }
    }

    private fun onRequestResult(
        request: AuthRequestData,
        callback: ResponseCallback?,
        session: WebSocketSession?,
        response: ApiResponse?,
        error: GamebaseException?
    ) {
        // On error with retries left, this returns without touching the timer. The timeout is not
        // re-armed, so all retries share the first 10-second window.
        if (null != error) {
            Logger.d(
                TAG,
                "[" + session!!.serverUrl() + "] Request failed"
            )

            if (request.canRetry()) {
                request.increaseRetryCount()

                Logger.d(
                    TAG,
                    "Request retry (" + request.retryCount() + ")"
                )
                scheduleRetry(request, callback, RETRY_DELAY_MILLISECONDS)
                return
            }
        }

        // The result is delivered only while the timer is still pending. A result that comes after
        // the timeout is dropped.
        val timer: Timer? = pendingTimers.remove(request.requestId())
        if (timer != null) {
            timer.cancel()

            if (null != callback) {
                callback.onResponse(session, response, error)
            }
        }
    }

    private fun scheduleRetry(
        request: AuthRequestData,
        callback: ResponseCallback?,
        delay: Long
    ): ScheduledFuture<*> {
        // Needs init to have set the scheduler.
        return scheduler!!.schedule(
            Runnable { executeRequest(request, callback) },
            delay,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Sends again without a new timer, so the first request's timeout still applies.
     */
    private fun executeRequest(
        request: AuthRequestData,
        callback: ResponseCallback?
    ) {
        dispatchRequest(request, callback)
    }

    companion object {
        private val TAG: String = "GamebaseWebSocket"

        private val instance: WebSocketClient = WebSocketClient()

        private val RETRY_DELAY_MILLISECONDS: Long = 500L

        /**
         * Default timeout of 10000 ms, applied to each new request's timer.
         */
        private var timeoutMillis: Long = 10000L

        @JvmStatic
        fun getInstance(): WebSocketClient {
            return instance
        }
    }
}
