/*
 * Builds two lenient Gson instances once, on first use of the object, and shares them. Both route
 * Map<String, Any> through MapNumberAdaptor. feedGson also decodes FeedContent with
 * FeedContentDeserializer, and bannerGson decodes BannerResponse with its own deserializer.
 */
package app.api.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.navercorp.nng.android.sdk.api.entity.banner.BannerResponse
import com.navercorp.nng.android.sdk.api.entity.community.FeedContent
import com.navercorp.nng.android.sdk.api.entity.community.FeedContentDeserializer
import core.api.gson.MapNumberAdaptor

internal object GsonHolder {
    /**
     * GsonConverterFactory uses this instance for every request and response body, so any adapter
     * registered here applies to all calls built with that factory.
     */
    @JvmField
    val feedGson: Gson = GsonBuilder()
        .setLenient()
        .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapNumberAdaptor())
        .registerTypeAdapter(FeedContent::class.java, FeedContentDeserializer())
        .create()

    @JvmField
    val bannerGson: Gson = GsonBuilder()
        .setLenient()
        .registerTypeAdapter(BannerResponse::class.java, BannerResponse.BannerResponseCafeDeserializer())
        .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapNumberAdaptor())
        .create()
}
