package com.caltanex.nativeLayer.uploading

import android.content.Context
import android.net.Uri
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class InputStreamRequestBody(context: Context, uri: Uri, private val mediaType: MediaType?): RequestBody() {

    /**
     * The stream is opened once, at construction, so writeTo can send its data only once.
     */
    private var inputStream: InputStream? = context.contentResolver.openInputStream(uri)

    override fun contentType(): MediaType? {
        return mediaType
    }

    override fun contentLength(): Long {
        // available() only estimates the remaining bytes. It is not the file size, and this
        // returns 0 when no stream opened.
        return inputStream?.available()?.toLong() ?: 0L
    }

    override fun writeTo(sink: BufferedSink) {
        inputStream?.source()?.let { sink.writeAll(it)
        }
    }
}
