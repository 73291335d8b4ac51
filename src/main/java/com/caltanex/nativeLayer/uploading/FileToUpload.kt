/*
 * Holds one file's upload state: source URI, target endpoint, MIME type, size, bytes sent so far,
 * status and index.
 */
package com.caltanex.nativeLayer.uploading

import android.net.Uri
import java.net.URI

data class FileToUpload(
        val fileURI: URI,
        var endpoint: String = "",
        var mimeType: String,
        var bytes: Long,
        var bytesUploadedSoFar: Long,
        var status: FileUploadStatus = FileUploadStatus.WAITING,
        var index: Int  = 0
)
{
    /**
     * Converts the java.net.URI to an Android Uri by reparsing its string form.
     */
    fun toUri(): Uri
    {
        return Uri.parse(this.fileURI.toString())
    }
}
