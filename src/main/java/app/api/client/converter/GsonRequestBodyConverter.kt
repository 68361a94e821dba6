/*
 * Serializes a value to JSON into an in-memory Buffer, using the given Gson and TypeAdapter. The
 * bytes are then wrapped as a request body whose type comes from MediaType.get applied to the JSON
 * content-type string.
 */
package app.api.client.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import retrofit2.Converter

class GsonRequestBodyConverter<T>(
    private val gson: Gson,
    private val adapter: TypeAdapter<T>
) : Converter<T?, RequestBody?> {

    @Throws(IOException::class)
    override fun convert(value: T?): RequestBody {
        val buffer = Buffer()
        val writer = OutputStreamWriter(buffer.outputStream(), UTF_8)
        val jsonWriter: JsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing the JsonWriter also flushes the OutputStreamWriter, which buffers characters.
        // Reading the buffer before this could miss the end of the JSON.
        jsonWriter.close()
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString())
    }

    companion object {
        private val MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8")
        /**
         * Both values are built once and shared by every converter instance.
         */
        private val UTF_8 = Charset.forName("UTF-8")
    }
}
