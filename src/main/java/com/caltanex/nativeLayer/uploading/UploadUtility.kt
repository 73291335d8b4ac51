/*
 * Sends a single file of an upload task to its endpoint as an HTTP PUT and reports the file's
 * status through a callback. The file's status, byte count and the task's activeCalls list are
 * changed in place. The callback can fire more than once per call: first with UPLOADING, then with
 * the outcome, which is COMPLETE, ATTEMPT_RETRY or CANCELLED.
 */
package com.caltanex.nativeLayer.uploading

import android.content.Context
import android.util.Log

import com.caltanex.nativeLayer.network.NetworkMonitor

import io.sentry.Sentry

import java.net.SocketException
import java.net.SocketTimeoutException

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class UploadUtility(val context: Context, val client: OkHttpClient) {
    companion object {
        const val TAG = "FileUploading"
    }

    fun hasNetworkConnection(): Boolean {
        return NetworkMonitor.isConnected(context)
    }

    suspend fun uploadFile(
        task: UploadTask,
        uploadInfo: FileToUpload?,
        onComplete: (FileToUpload) -> Unit
    ) {
        // A null file returns without invoking onComplete, so the caller gets no status for it.
        if (uploadInfo == null) return

        // With no connection, the file is reported for retry without building a request, and its
        // byte count is left unchanged.
        if (!hasNetworkConnection()) {
            uploadInfo.status = FileUploadStatus.ATTEMPT_RETRY
            onComplete(uploadInfo)
            return
        }

        var call: Call? = null
        var response: Response? = null
        var fileRequestBody: InputStreamRequestBody? = null

        try {
            // The body streams the file from its URI. If building it throws, fileRequestBody stays
            // null, the general catch marks the file for retry, and the finally block has nothing
            // to close.
            fileRequestBody =
                InputStreamRequestBody(
                    context,
                    uploadInfo.toUri(),
                    uploadInfo.mimeType.toMediaTypeOrNull()
                )
            uploadInfo.status = FileUploadStatus.UPLOADING
            onComplete(uploadInfo)

            // FORCE_NETWORK keeps OkHttp from answering with a cached response, so each PUT
            // reaches the server.
            val request = Request.Builder()
                .addHeader("Content-Type", uploadInfo.mimeType)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(uploadInfo.endpoint)
                .put(fileRequestBody)
                .build()
            call = client.newCall(request)
            // The call stays in task.activeCalls only while it runs; the finally block removes it
            // on every exit path.
            task.activeCalls.add(call)


            // execute() is synchronous, so the calling thread blocks until the server responds or
            // an exception is thrown.
            response = call.execute()
            // Closing here releases the response body. The status code and message read below come
            // from the status line, so they stay readable after close.
            response.close()

            if (response.isSuccessful) {
                Log.d(TAG, "Upload of file ${uploadInfo.index} completed successfully!")

                // Set bytes uploaded to file size
                uploadInfo.bytesUploadedSoFar = uploadInfo.bytes

                // Set file status to 'complete'
                uploadInfo.status = FileUploadStatus.COMPLETE
                onComplete(uploadInfo)
            } else {
                Log.e(TAG, "Upload failed for file ${uploadInfo.index}: ${uploadInfo.toUri()}")
                Log.e(TAG, "Response Code: ${response.code}; Message: ${response.message}")

                // Set file status to "retry"
                uploadInfo.status = FileUploadStatus.ATTEMPT_RETRY
                // Resetting to zero keeps the task total accurate: with files of 400 and 600 bytes
                // where the first completes and this one fails, getBytesUploadedSoFar returns 400.
                uploadInfo.bytesUploadedSoFar = 0
                onComplete(uploadInfo)
            }
        } catch (e: SocketTimeoutException) {
            response?.close()

            //Socket Connection Failure
            Log.e(
                TAG,
                "UploadFile ${uploadInfo.index}: SocketTimeoutException: ${e.localizedMessage}"
            )

            // Set file status to "attemptRetry"
            uploadInfo.status = FileUploadStatus.ATTEMPT_RETRY
            uploadInfo.bytesUploadedSoFar = 0
            onComplete(uploadInfo)

            // Timeouts and general exceptions are reported to Sentry; the socket-closed branch
            // below is not.
            Sentry.captureException(e)
        } catch (e: SocketException) {
            // A closed socket is treated as a cancellation, not a retry, and is not sent to
            // Sentry.
            response?.close()

            //Socket Connection Closed for User Cancel
            Log.e(
                TAG,
                "UpploadFile ${uploadInfo.index} socket closed. User Cancel?"
            )

            // Set file status to "cancelled"
            uploadInfo.status = FileUploadStatus.CANCELLED
            uploadInfo.bytesUploadedSoFar = 0
            onComplete(uploadInfo)
        } catch (e: Exception) {
            // This branch catches any other failure, including errors opening the file stream, and
            // marks the file for retry.
            response?.close()

            Log.e(TAG, "UploadFile ${uploadInfo.index} exception: ${e.localizedMessage}")

            // Set file status to "attemptRetry"
            uploadInfo.status = FileUploadStatus.ATTEMPT_RETRY
            uploadInfo.bytesUploadedSoFar = 0
            onComplete(uploadInfo)

            Sentry.captureException(e)
        } finally {
            call?.let { task.activeCalls.remove(it) }
            // The file's stream is closed on every exit path, whether or not its body was sent.
            fileRequestBody?.close()
        }
    }
}
