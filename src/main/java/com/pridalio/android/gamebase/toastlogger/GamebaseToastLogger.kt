/*
 * Sends the game's logs to the log collection server given in LoggerConfiguration: each log is
 * posted as JSON (app key, level, message, fields) on a background thread, and the listener hears
 * the outcome on the main thread. Logs made before initialize are dropped.
 */
package com.pridalio.android.gamebase.toastlogger

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cynovio.android.logger.LogLevel
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.toastlogger.data.LogEntry
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal class GamebaseToastLogger {
    private val client = OkHttpClient()
    /**
     * A single thread posts the logs one at a time, in the order send is called.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val userFields = ConcurrentHashMap<String, Any>()

    @Volatile
    private var configuration: LoggerConfiguration? = null

    @Volatile
    private var listener: LoggerListener? = null

    /**
     * Only the configuration is kept; context is not used. Logs sent before this call are dropped
     * in send.
     */
    fun initialize(context: Context, configuration: LoggerConfiguration) {
        this.configuration = configuration
    }

    fun setLoggerListener(listener: LoggerListener?) {
        this.listener = listener
    }

    /**
     * A null value removes the field rather than storing null.
     */
    fun setUserField(key: String, value: Any?) {
        if (value == null) userFields.remove(key) else userFields[key] = value
    }

    fun log(level: LogLevel, message: String, params: Map<String, String>?) {
        // The user fields are copied at the call, so later setUserField calls do not change this
        // log. The params are added after them and win on a shared key.
        val fields = HashMap<String, Any?>(userFields)
        params?.let { fields.putAll(it) }
        send(LogEntry(level, message, fields))
    }

    fun report(message: String, throwable: Throwable?, params: Map<String, String>?) {
        val fields = HashMap<String, Any?>(userFields)
        params?.let { fields.putAll(it) }
        // The stack is set last, so it replaces any param named errorStack.
        fields[FIELD_ERROR_STACK] = Log.getStackTraceString(throwable)
        send(LogEntry(LogLevel.FATAL, message, fields))
    }

    private fun send(entry: LogEntry) {
        // The configuration is read once here. The background task uses this copy even if
        // initialize runs again before it is sent.
        val config = configuration ?: run {
            Logger.w(TAG, "Logger is not initialized; the log is dropped.")
            return
        }
        executor.execute {
            val body = JSONObject()
                .put("appKey", config.appKey)
                .put("level", entry.level.name)
                .put("message", entry.message)
                .put("sdkVersion", GamebaseSystemInfo.getInstance().sdkVersion)
                .put("fields", JSONObject(entry.fields))
            val request = Request.Builder()
                .url(config.collectorUrl)
                .post(RequestBody.create(JSON, body.toString()))
                .build()
            // A reply outside 2xx becomes IOException "HTTP <code>", and thrown exceptions are
            // caught too, so every post yields one outcome. use closes the response.
            val error: Exception? = try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) null else IOException("HTTP ${response.code()}")
                }
            } catch (e: Exception) {
                e
            }
            mainHandler.post {
                // The listener is read on the main thread when the result arrives, so one set
                // after the log was sent still hears it. With none set, the result is dropped.
                val current = listener ?: return@post
                if (error == null) current.onSuccess(entry) else current.onError(entry, error)
            }
        }
    }

    companion object {
        private const val TAG = "GamebaseLogger"
        private const val FIELD_ERROR_STACK = "errorStack"
        private val JSON = MediaType.parse("application/json; charset=utf-8")
    }
}
