/*
 * Holds a mutable title and content pair, each with a placeholder default.
 */
package com.caltanex.nativeLayer.uploading

data class UploadMessage(
        var title: String = "title",
        var content: String = "content"
)
