/*
 * What a client of one API group is built from: its call adapter and converter factories, its
 * interceptors, and the headers added to every request (asked for again on each request).
 */
package core.api.module

import core.api.ApiOptions
import okhttp3.Interceptor
import retrofit2.CallAdapter
import retrofit2.Converter

interface ApiModule {
    fun createCallAdapterFactory(apiOptions: ApiOptions): CallAdapter.Factory

    fun createConverterFactory(): Converter.Factory

    fun createInterceptors(): MutableList<Interceptor>

    fun createHeaders(): Map<String, String>
}
