/*
 * Wraps each Retrofit Call in an ApiCall, passing along the flags chosen by ApiCallAdapterFactory
 * and the client's ApiOptions. responseType tells Retrofit which body type to convert.
 */
package app.api.client.adapter

import app.api.ApiCall
import core.api.ApiOptions
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter

internal class ApiCallAdapter<T : Any>(
    private val responseType: Type,
    private val isResult: Boolean,
    private val unwrapped: Boolean,
    private val apiOptions: ApiOptions
) : CallAdapter<T, Any> {

    override fun adapt(call: Call<T>): Any {
        return ApiCall<T>(call, unwrapped, isResult, apiOptions)
    }

    override fun responseType(): Type {
        return responseType
    }
}
