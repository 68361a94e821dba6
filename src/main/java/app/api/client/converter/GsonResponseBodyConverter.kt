/*
 * Turns a response body into an object of the requested type. The body is first parsed into a
 * JsonElement tree. If it is not a JSON object, the tree is decoded directly; otherwise parseWithPaging
 * chooses between the content field and the whole object, based on the target type. Failures are
 * logged with the type and rethrown, and the body is closed in every case.
 */
package app.api.client.converter

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.navercorp.nng.android.sdk.api.entity.paging.Pageable
import core.api.module.log.NngLogger
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * custom of retrofit 2.x GsonResponseBodyConverter
 */

class GsonResponseBodyConverter<T>(private val gson: Gson, private val type: Type) :
    Converter<ResponseBody, Any> {
    private val logger = NngLogger.getLogger("NNGApiResponseBodyConverter")
    private val contentKey = "content"
    private val pagingKey = "paging"

    override fun convert(value: ResponseBody): Any? {
        try {
            val responseJson: JsonElement = JsonParser().parse(value.charStream())
            return if (!responseJson.isJsonObject()) {
                gson.fromJson<Any>(responseJson, type)
            } else {
                parseWithPaging<Any>(gson, responseJson, type)
            }
        } catch (e: Exception) {
            logger.log("JSONConverter::Type:" + type.toString() + "response:" + value, e)
            throw e
        } finally {
            // The finally block closes the body on both success and failure, so the connection is
            // released even when parsing throws.
            value.close()
        }
    }

    /** Get the "content" and "paging" inner of `response`. */
    fun <R> parseWithPaging(gson: Gson, value: JsonElement, type: Type): R? {
        try {
            // asJsonObject throws if the tree is not a JSON object, and that exception goes
            // through the same log-and-rethrow path.
            val jsonObject: JsonObject = value.asJsonObject
            // A tree with no content key throws here. The catch below logs and rethrows it, and
            // convert then logs it once more.
            if (!jsonObject.has(contentKey)) {
                throw Exception()
            }

            // The whole object is decoded only when it has a paging key and the target type
            // implements Pageable. Otherwise only the element under the content key is
            // decoded. Example: for a List<Item> target with both keys present, only the content
            // part is decoded, while a Pageable target keeps paging alongside content.
            val element: JsonElement =
                if (!jsonObject.has(pagingKey) || !Pageable::class.java.isAssignableFrom(TypeToken.get(type).rawType)) {
                    jsonObject.get(contentKey)
                } else {
                    jsonObject
                }
            return gson.fromJson<R?>(element, type)
        } catch (e: Exception) {
            logger.log("JSONConverter::Type:" + type.toString() + "response:" + value, e)
            throw e
        }
    }
}
