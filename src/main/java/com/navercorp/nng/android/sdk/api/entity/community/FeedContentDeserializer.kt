/*
 * Reads a feed's body that comes either as a JSON string or as an object {"text": ..}.
 */
package com.navercorp.nng.android.sdk.api.entity.community

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class FeedContentDeserializer : JsonDeserializer<FeedContent> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FeedContent {
        return if (json.isJsonPrimitive) {
            FeedContent(json.asString)
        } else {
            FeedContent(json.asJsonObject.get("text")?.asString ?: "")
        }
    }
}
