/*
 * Lists the states a file upload can pass through.
 */
package com.caltanex.nativeLayer.uploading

enum class FileUploadStatus {
    WAITING,
    UPLOADING,
    COMPLETE,
    CANCELLED,
    ERROR,
    ATTEMPT_RETRY
}
