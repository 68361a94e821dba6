/*
 * Reads and writes Map<String, Any> values so that whole numbers stay whole: Gson alone turns
 * every JSON number in an untyped map into a Double (3 becomes 3.0).
 */
package core.api.gson

import com.google.gson.TypeAdapter
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads every JSON number in the map by its text rather than as a double, so whole numbers can
 * come back as Long.
 */
class MapNumberAdaptor : TypeAdapter<Map<String, Any>>() {

    /**
     * Writing goes through a new default Gson's tree of the map, which the JSON_ELEMENT adapter
     * then writes. A null map becomes a JSON null.
     */
    override fun write(out: JsonWriter, value: Map<String, Any>?) {
        TypeAdapters.JSON_ELEMENT.write(out, com.google.gson.Gson().toJsonTree(value))
    }

    override fun read(reader: JsonReader): Map<String, Any>? {
        // A JSON null at the top is consumed and read as a null map, which leaves the reader
        // positioned after it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // A top-level object comes back from readValue as a LinkedHashMap. A top-level array or
        // scalar fails this cast with a ClassCastException.
        @Suppress("UNCHECKED_CAST")
        return readValue(reader) as Map<String, Any>
    }

    /**
     * Recurses through nested objects and arrays. A LinkedHashMap keeps each object's keys in the
     * order the JSON gave them.
     */
    private fun readValue(reader: JsonReader): Any? {
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                val map = LinkedHashMap<String, Any?>()
                reader.beginObject()
                while (reader.hasNext()) {
                    map[reader.nextName()] = readValue(reader)
                }
                reader.endObject()
                map
            }
            JsonToken.BEGIN_ARRAY -> {
                val list = ArrayList<Any?>()
                reader.beginArray()
                while (reader.hasNext()) {
                    list.add(readValue(reader))
                }
                reader.endArray()
                list
            }
            JsonToken.NUMBER -> {
                // The number text picks the type. "3" becomes Long 3, while "3.5" becomes 3.5 and
                // "1e3" becomes 1000.0 as Doubles. An integer too large for a Long also falls
                // through to a Double.
                val text = reader.nextString()
                text.toLongOrNull() ?: text.toDouble()
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> reader.nextString()
        }
    }
}
