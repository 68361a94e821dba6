/*
 * Decides how Retrofit service methods that return ApiCall or WebViewCall are adapted. Any other
 * return type gets null, so Retrofit moves on to the next factory. WebViewCall goes straight to
 * WebViewCallAdapter. For ApiCall<X>, the code inspects X to find the body type and whether the
 * caller wants the full Response, a Result wrapper or just the body, then hands those choices to
 * ApiCallAdapter.
 */
package app.api.client.adapter

import app.api.ApiCall
import com.navercorp.nng.android.core.api.entity.WebViewCall
import core.api.ApiOptions
import core.api.module.WebViewCallAdapter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit

/**
 * A factory for creating ApiCalls - custom return type for API services
 */
internal class ApiCallAdapterFactory(private val apiOptions: ApiOptions) : CallAdapter.Factory() {

    companion object {}

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        val rawReturnType = CallAdapter.Factory.getRawType(returnType) //  return Type
        if (rawReturnType != ApiCall::class.java && rawReturnType != WebViewCall::class.java) {
            return null
        }

        if (rawReturnType == WebViewCall::class.java) {
            return WebViewCallAdapter(retrofit, WebViewCall::class.java)
        }

        // A bare ApiCall with no type argument fails here with IllegalStateException, because no
        // body type can be found.
        check(returnType is ParameterizedType) { "ApiCall must have generic type (e.g., ApiCall<ResponseBody>)" }
        // getParameterUpperBound reduces a wildcard such as ? extends Foo to Foo before the raw
        // type is taken.
        val observableType = CallAdapter.Factory.getParameterUpperBound(0, returnType)
        var responseType = CallAdapter.Factory.getRawType(observableType)

        var bodyType: Type
        var isUnwrapped = true
        var isResult = false

        // Example: ApiCall<Response<User>> gives bodyType User with isUnwrapped false.
        // ApiCall<User> falls to the else branch, giving bodyType User with isUnwrapped true and
        // isResult false.
        if (responseType == Response::class.java) {
            // Response<T>
            check(observableType is ParameterizedType) { "Response must be parameterized as Response<Foo> or Response<? extends Foo>" }
            bodyType = CallAdapter.Factory.getParameterUpperBound(0, observableType)
            isUnwrapped = false
        } else if (responseType == Result::class.java) {
            // Result<T>
            check(observableType is ParameterizedType) { "Result must be parameterized as Result<Foo> or Result<? extends Foo>" }
            bodyType = CallAdapter.Factory.getParameterUpperBound(0, observableType)
            isUnwrapped = false
            isResult = true
        } else {
            bodyType = observableType
        }

        return ApiCallAdapter<Any>(bodyType, isResult, isUnwrapped, apiOptions)
    }

}
