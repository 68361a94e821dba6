/*
 * Supplies a minimal ApiModule. ApiCallAdapterFactory adapts calls, and the converter factory
 * returned by Retrofit's GsonConverterFactory.create handles bodies. No interceptors or default
 * headers are added.
 */
package app.api.client

import app.api.client.adapter.ApiCallAdapterFactory
import core.api.ApiOptions
import core.api.module.ApiModule
import okhttp3.Interceptor
import retrofit2.CallAdapter
import retrofit2.Converter

internal object BasicApiModule : ApiModule {

    override fun createCallAdapterFactory(apiOptions: ApiOptions): CallAdapter.Factory {
        return ApiCallAdapterFactory(apiOptions)
    }

    override fun createConverterFactory(): Converter.Factory {
        return retrofit2.converter.gson.GsonConverterFactory.create()
    }

    /**
     * Each call returns a new mutable list, so a caller that adds interceptors to it does not
     * change what later calls return.
     */
    override fun createInterceptors(): MutableList<Interceptor> {
        return mutableListOf<Interceptor>()
    }

    override fun createHeaders(): Map<String, String> {
        return emptyMap()
    }
}
