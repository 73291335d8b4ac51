/*
 * Holds the state of one multi-file upload: status, failure count, timing, messages, the files to
 * send and the HTTP calls currently in flight. Byte progress and completion are computed from the
 * per-file entries in fileList, not stored on the task.
 */
package com.caltanex.nativeLayer.uploading

import java.util.UUID

import okhttp3.Call

data class UploadTask(
    var identifier: String = UUID.randomUUID().toString(),
    var status: UploadTaskStatus = UploadTaskStatus.PENDING,
    var totalBytesToUpload: Long = 0,
    var numFailures: Int = 0,
    var concurrentUploadCount: Int = 5,
    var errorMessage: String? = null,
    var startTime: Long = 0,
    var finishTime: Long = 0,
    var fileList: List<FileToUpload>? = null,
    var activeCalls: MutableList<Call> = mutableListOf(),
    var successMessage: UploadMessage,
    var failureMessage: UploadMessage
) {
    fun getBytesUploadedSoFar(): Long {
        return fileList?.sumOf { it.bytesUploadedSoFar } ?: 0L
    }

    fun isComplete(): Boolean {
        // A null fileList counts as incomplete, but an empty list counts as complete because all()
        // over no items is true.
        return fileList?.all { it.status == FileUploadStatus.COMPLETE } ?: false
    }
}
