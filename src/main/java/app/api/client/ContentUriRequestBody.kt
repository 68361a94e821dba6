/*
 * Streams the data behind a content Uri as an OkHttp request body. The stream is opened through
 * the ContentResolver only when writeTo runs and closed when it ends, and the content type comes
 * from MediaType.parse.
 */
package app.api.client

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Okio

class ContentUriRequestBody(private val resolver: ContentResolver, private val uri: Uri) :
    RequestBody() {
    override fun contentType(): MediaType? {
        return MediaType.parse("multipart/form-data")
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val inStream = resolver.openInputStream(uri)
        Okio.source(inStream!!).use { sink.writeAll(it) }
    }
}
