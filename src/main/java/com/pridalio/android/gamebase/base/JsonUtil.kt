/*
 * Converts between JSON text, org.json objects and plain maps and lists. Numbers keep the type
 * org.json parsed them as, so integers stay Int or Long.
 */
package com.pridalio.android.gamebase.base

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

object JsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun toJSONObject(map: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            json.put(key, wrap(value))
        }
        return json
    }

    @JvmStatic
    fun toJson(map: Map<String, Any?>): String = toJSONObject(map).toString()

    @JvmStatic
    fun toJSONString(value: Any?): String = when (value) {
        null -> "null"
        is Map<*, *> -> wrap(value).toString()
        is List<*> -> wrap(value).toString()
        is String -> value
        else -> gson.toJson(value)
    }

    @JvmStatic
    fun toMap(json: String): Map<String, Any?> = toMap(JSONObject(json))

    @JvmStatic
    fun toMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = unwrap(json.get(key))
        }
        return map
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        else -> value
    }

    private fun wrap(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { json ->
            for ((k, v) in value) json.put(k.toString(), wrap(v))
        }
        is Collection<*> -> JSONArray().also { array -> value.forEach { array.put(wrap(it)) } }
        else -> value
    }
}
