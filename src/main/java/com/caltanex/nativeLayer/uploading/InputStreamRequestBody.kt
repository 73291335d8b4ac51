package com.caltanex.nativeLayer.uploading

import android.content.Context
import android.net.Uri
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class InputStreamRequestBody(private val context: Context, private val uri: Uri, private val mediaType: MediaType?): RequestBody() {

    /**
     * The stream is opened once, at construction, so writeTo can send its data only once.
     */
    private var inputStream: InputStream? = context.contentResolver.openInputStream(uri)

    override fun contentType(): MediaType? {
        return mediaType
    }

    /**
     * The size the content resolver gives for the file (-1, unknown, when it gives none), since
     * available() only estimates the remaining bytes; 0 when no stream opened. Read once, as OkHttp
     * asks for it more than once per request.
     */
    private val length: Long by lazy {
        inputStream?.let { context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } } ?: 0L
    }

    override fun contentLength(): Long {
        return length
    }

    override fun writeTo(sink: BufferedSink) {
        inputStream?.source()?.let { sink.writeAll(it)
        }
    }

    /**
     * Closes the stream, whether or not writeTo has sent it.
     */
    fun close() {
        inputStream?.close()
    }
}
