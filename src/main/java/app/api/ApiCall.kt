/*
 * The return type of the API services: wraps a Retrofit Call and delivers its outcome on the main
 * thread. unwrapped gives the body, otherwise the whole Response; isResult gives a Result that
 * holds either the body or the failure. A response outside 2xx becomes an ApiException (or one of
 * its subclasses) read from the error body {"code": .., "message": ..}.
 */
package app.api

import android.os.Handler
import android.os.Looper
import app.api.error.ApiException
import app.api.error.ErrorMessageException
import app.api.error.ErrorResponseException
import com.google.gson.JsonParser
import core.api.ApiOptions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiCall<T>(
    private val call: Call<*>,
    private val unwrapped: Boolean,
    private val isResult: Boolean,
    private val apiOptions: ApiOptions
) {
    private val handler = Handler(Looper.getMainLooper())

    @Suppress("UNCHECKED_CAST")
    fun enqueue(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        (call as Call<Any?>).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                val value: Any? = when {
                    !unwrapped && !isResult -> response
                    response.isSuccessful -> if (isResult) Result.success(response.body()) else response.body()
                    isResult -> Result.failure<Any?>(errorOf(response))
                    else -> {
                        val error = errorOf(response)
                        deliver { onError(error) }
                        return
                    }
                }
                deliver { onSuccess(value as T) }
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                if (isResult) {
                    deliver { onSuccess(Result.failure<Any?>(t) as T) }
                } else {
                    deliver { onError(t) }
                }
            }
        })
    }

    /**
     * Sends the request on the calling thread and returns the body; a response outside 2xx throws.
     */
    @Suppress("UNCHECKED_CAST")
    fun execute(): T {
        val response = call.execute() as Response<Any?>
        if (!response.isSuccessful) {
            throw errorOf(response)
        }
        return response.body() as T
    }

    private fun deliver(block: () -> Unit) {
        handler.post(block)
    }

    private fun errorOf(response: Response<*>): ApiException {
        val status = response.code()
        val body = try {
            JsonParser.parseString(response.errorBody()?.string() ?: "")
        } catch (e: Exception) {
            null
        }
        if (body == null || !body.isJsonObject || !body.asJsonObject.has("code")) {
            return ApiException(status, 0)
        }
        val json = body.asJsonObject
        val code = json.get("code").asInt
        val message = json.get("message")
        return if (message == null || message.isJsonNull) {
            ErrorResponseException(status, code)
        } else {
            ErrorMessageException(status, code, message.asString)
        }
    }
}
