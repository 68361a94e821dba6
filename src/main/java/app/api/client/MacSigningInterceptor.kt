/*
 * Rebuilds each outgoing request from a copied builder after passing its URL through
 * MacSigner.encryptUrl, then lets the chain proceed with the new request.
 */
package app.api.client

import okhttp3.Interceptor
import okhttp3.Response
import security.mac.MacSigner

class MacSigningInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val requestBuilder = originalRequest.newBuilder()

        val origUrl: String = originalRequest.url().toString()
        // If signing throws, the error is logged and the original URL is used, so the request is
        // still sent instead of failing here.
        val finalUrl: String = try {
            MacSigner.encryptUrl(origUrl)
        } catch (e: Exception) {
            NngLoggers.logger.logError(e)
            origUrl
        }

        // The builder gets whichever URL was chosen above. The original request is left untouched
        // because only the builder copy from newBuilder is changed.
        requestBuilder.url(finalUrl)

        return chain.proceed(requestBuilder.build())
    }
}
