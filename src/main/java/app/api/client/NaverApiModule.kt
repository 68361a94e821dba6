/*
 * Configures the authenticated client. ApiCallAdapterFactory adapts calls, GsonConverterFactory
 * converts bodies through the shared Gson, and MacSigningInterceptor signs each URL. createHeaders
 * builds client identification plus an optional bearer token. It reads the current credentials and
 * login state each time it is called, so later calls reflect any changes.
 */
package app.api.client

import app.AppState
import app.api.client.adapter.ApiCallAdapterFactory
import app.api.client.converter.GsonConverterFactory
import app.config.NngSdkConfig
import app.config.platform.SdkPlatform
import com.navercorp.navergamesdk.nidadapter.NaverLoginApi
import core.api.ApiOptions
import core.api.module.ApiModule
import okhttp3.Interceptor
import retrofit2.CallAdapter
import retrofit2.Converter

internal object NaverApiModule : ApiModule {

    override fun createCallAdapterFactory(apiOptions: ApiOptions): CallAdapter.Factory {
        return ApiCallAdapterFactory(apiOptions)
    }

    override fun createConverterFactory(): Converter.Factory {
        return GsonConverterFactory()
    }

    override fun createHeaders(): Map<String, String> {
        val headers = mutableMapOf<String, String>()

        // User-Agent is the platform http.agent property followed by a fixed client tag. If that
        // property is unset, String.format writes the text null in its place.
        headers["User-Agent"] = String.format(
            "%s  NAVER(client; glink; 100; %s)",
            System.getProperty("http.agent"),
            "1.3.3"
        )

        // The client id and the secret both come from the NNG credentials, and getCredentials is
        // called separately for each header.
        headers["X-Naver-Client-Id"] = NngSdkConfig.credentials.getCredentials(SdkPlatform.NNG).clientId
        headers["X-Naver-Client-Secret"] = NngSdkConfig.credentials.getCredentials(SdkPlatform.NNG).clientSecret

        // A bearer token is added only when there is a current activity and the login API reports
        // a logged-in user. Otherwise the headers carry no Authorization entry.
        AppState.currentActivity?.let {
            if (NaverLoginApi.isLoggedIn(it)) {
                headers["Authorization"] = "Bearer " + NaverLoginApi.getAccessToken(
                    AppState.currentActivity!!
                )
            }
        }

        return headers
    }

    override fun createInterceptors(): MutableList<Interceptor> {
        return arrayListOf(MacSigningInterceptor())
    }
}
