/*
 * Fails every OkHttp call early with NoConnectivityException when NetworkState reports no
 * connection, otherwise forwards a rebuilt copy of the request unchanged.
 */
package com.navercorp.nid.oauth.network

import com.navercorp.nid.exception.NoConnectivityException
import okhttp3.Interceptor
import okhttp3.Response
import sdk.oauth.common.util.NetworkState

/**
 * 네트워크가 연결되지 않은 상태인 경우 오류 발생 처리를 위한 [Interceptor]
 */
internal class NoConnectivityInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The check runs before proceed, so nothing reaches the network while offline.
        if (NetworkState.isNotConnected()) {
            throw NoConnectivityException()
        }
        val request = chain.request().newBuilder().build()
        return chain.proceed(request)
    }
}
