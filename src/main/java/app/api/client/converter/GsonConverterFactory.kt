/*
 * Gives Retrofit JSON converters that all share GsonHolder.feedGson, so its lenient mode and
 * custom adapters apply to every body. Request conversion resolves a type adapter up front.
 * Response conversion defers to GsonResponseBodyConverter, which may unwrap paged content.
 */
package app.api.client.converter

import app.api.gson.GsonHolder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * A {@linkplain Converter.Factory retrofit converter factory} for serialization and
 * deserialization of JSON using Gson.
 */
class GsonConverterFactory : Converter.Factory() {

    override fun requestBodyConverter(
        type: Type, parameterAnnotations: Array<Annotation>, methodAnnotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody?> {
        val gson = GsonHolder.feedGson
        // The adapter is looked up once, when the converter is created, and every later convert
        // call reuses it.
        val typeAdapter = gson.getAdapter(TypeToken.get(type))
        return GsonRequestBodyConverter(gson, typeAdapter)
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        val gson = GsonHolder.feedGson
        // This never returns null, so Retrofit picks this factory for every response type, and
        // converter factories registered after it are never consulted for responses.
        return GsonResponseBodyConverter<Any>(gson, type)
    }

    companion object
}
