/*
 * Stamps each outgoing OAuth request with a User-Agent header built by UserAgentFactory, then
 * passes the modified request down the OkHttp chain.
 */
package com.navercorp.nid.oauth.network

import okhttp3.Interceptor
import okhttp3.Response
import sdk.oauth.common.util.UserAgentFactory

/**
 * OAuth API 요청 정보에 USER_AGENT를 추가하기 위한 [Interceptor]
 */
internal class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("User-Agent", UserAgentFactory.create()).build()
        return chain.proceed(request)
    }
}
