/*
 * The banners of a lounge (also the shape of its downtime notice): each with an image, a link and
 * a title.
 */
package com.navercorp.nng.android.sdk.api.entity.banner

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

data class BannerResponse(val banners: List<Banner>) {

    data class Banner(val title: String?, val imageUrl: String?, val linkUrl: String?)

    /**
     * Reads a banner list that comes either as {"banners": [..]} or as a bare array.
     */
    class BannerResponseCafeDeserializer : JsonDeserializer<BannerResponse> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BannerResponse {
            val array = if (json.isJsonArray) json.asJsonArray else json.asJsonObject.getAsJsonArray("banners")
            val banners = array?.map { context.deserialize<Banner>(it, Banner::class.java) } ?: emptyList()
            return BannerResponse(banners)
        }
    }
}
