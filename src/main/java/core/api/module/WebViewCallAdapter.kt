/*
 * Adapts a web page service method: the request is not sent, the call only yields the page's
 * full URL (base address plus path) for a web view to load.
 */
package core.api.module

import com.navercorp.nng.android.core.api.entity.WebViewCall
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

class WebViewCallAdapter(
    private val retrofit: Retrofit,
    private val callType: Class<WebViewCall>
) : CallAdapter<ResponseBody, WebViewCall> {

    override fun responseType(): Type {
        return ResponseBody::class.java
    }

    override fun adapt(call: Call<ResponseBody>): WebViewCall {
        return WebViewCall(call.request().url().toString())
    }
}
