package com.caltanex.nativeLayer.uploading

import android.util.Log
import com.caltanex.nativeLayer.helpers.captureSentryBreadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Status goes out through onProgress; onCompletion fires once per startUpload, on the no-network
 * exit or after every batch has finished.
 */
class UploadManager(
    private val uploadUtility: UploadUtility, private val onProgress: ((UploadTask, UploadTaskStatus, String?) -> Unit),
    private val onCompletion: ((UploadTask) -> Unit)
) {

    /**
     * Added to only when a file reports COMPLETE, and never reset, so it totals across every task
     * this manager runs.
     */
    private var bytesUploaded = 0L
    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    enum class CancelReason {
        NOT_CANCELLED, NETWORK_FAILURE, SERVER_FAILURE, USER_CANCEL
    }

    /**
     * Shared by all tasks on this manager; upload callbacks write it while batches are running.
     */
    private var cancelReason: CancelReason = CancelReason.NOT_CANCELLED

    fun startUpload(task: UploadTask) {
        // if network unavailable, write error and exit
        if (!uploadUtility.hasNetworkConnection()) {
            Log.w(TAG, "Job ${task.identifier}:Network is not reachable; files will not be uploaded.")
            Sentry.captureMessage("Job ${task.identifier}: Network is not reachable; files will not be uploaded.", SentryLevel.ERROR)
            onProgress(task, UploadTaskStatus.FAILED, "Network is not reachable or is not connected.")
            onCompletion(task)
            return
        }
        // Reset here so an earlier user cancel does not stop this new task at its first batch.
        cancelReason = CancelReason.NOT_CANCELLED
        onProgress(task, UploadTaskStatus.QUEUED, null)
            scope.launch { performUpload(task) }
    }
    /**
     * Cancel an upload in progress.
     */
    fun cancelUpload(task: UploadTask) {
        cancelReason = CancelReason.USER_CANCEL
        // A copy: each cancelled call removes itself from activeCalls on its upload thread.
        task.activeCalls.toList().forEach {
            if (!it.isCanceled()) {
                it.cancel()
            }
        }
        // Emptied after cancelling so the same calls are not cancelled again.
        task.activeCalls.removeAll { true }
    }

    private suspend fun performUpload(task: UploadTask) {
        // A null list gives 0, so the loop runs once and launches nothing; an empty list gives -1,
        // so the loop does not run.
        val lastFileIndex = (task.fileList?.size ?: 1) - 1
        // number of batches that finished with a cancel reason set
        var cancelNetworkCount = 0
        Log.d(TAG, "Job " + task.identifier + " starting...")

        captureSentryBreadcrumb("Job " + task.identifier + ": Starting...", "Uploading")

        onProgress(task, UploadTaskStatus.IN_PROGRESS, null)

        // Must be positive or `step` throws. With 10 files and a step of 4, the batches are 0-3,
        // 4-7 and 8-9.
        val stepSize = task.concurrentUploadCount
        // create a job and wait for it to complete
        val job = scope.launch(Dispatchers.IO) {
            Log.d(
                TAG,
                "Job ${task.identifier}: Entered outer scope to upload ${task.fileList?.size} files"
            )
            /*
                Loops over the files in batches of the concurrent upload count. For each batch a child job is
                launched per waiting file, and all of them are joined before the next batch starts. This is to
                prevent us from overloading the server with too many concurrent file uploads.
             */
            for (fileIndex in 0..lastFileIndex step stepSize) {

                // Only a user cancel stops later batches; network or server failures let the
                // remaining batches run.
                if (cancelReason == CancelReason.USER_CANCEL) {
                    break
                }

                val uploadJobs = mutableListOf<Job>()
                // loop through files to upload, but no more than we can process at a time (concurrent uploads count)
                val maxFileIndex = min(
                    lastFileIndex,
                    fileIndex + task.concurrentUploadCount - 1
                )
                for (index in fileIndex..maxFileIndex) {
                    val currentUpload = task.fileList?.get(index)
                    // Only WAITING files start, so ERROR files wait for a later run.
                    if (currentUpload?.status == FileUploadStatus.WAITING) {
                        uploadJobs += launch {
                            executeUpload(uploadUtility, task, currentUpload)
                            onProgress(task, UploadTaskStatus.IN_PROGRESS, null)
                        }
                    }
                }
                /*
               Waits for the upload jobs we launched above to complete before continuing within this block.
               */
                uploadJobs.joinAll()

                if (cancelReason != CancelReason.NOT_CANCELLED) {
                    cancelNetworkCount += 1
                }
            }
        }

        job.join()
        Log.d(TAG, "Job " + task.identifier + ": After outer scope when all tasks joined")

        // COMPLETE wins over a user cancel; anything else unfinished is reported as RETRY.
        if (task.isComplete()) {
            onProgress(task, UploadTaskStatus.COMPLETE, null)
        } else if (cancelReason == CancelReason.USER_CANCEL) {
            onProgress(task, UploadTaskStatus.CANCELLED, null)
        } else {
            onProgress(task, UploadTaskStatus.RETRY, "Retrying upload...")
        }

        onCompletion(task)
    }

    /**
     * Upload a single file.
     */
    private suspend fun executeUpload(
        uploadUtility: UploadUtility,
        task: UploadTask,
        item: FileToUpload?
    ) {
        if (item == null) {
            return
        }
        if ((item.status != FileUploadStatus.WAITING) && (item.status != FileUploadStatus.ERROR)) {
            Log.e(
                TAG,
                "Job ${task.identifier}: ExecuteUpload returning file " + item.index +
                        " because item.status is " + item.status
            )
            return
        }

        // Set before the upload so a second call for this item returns early.
        item.status = FileUploadStatus.UPLOADING

        Log.i(
            TAG,
            "Job ${task.identifier}: Starting upload of file ${item.index}: ${item.fileURI}"
        )

        uploadUtility.uploadFile(task, item) { callbackResponse ->
            // We were cancelled mid upload.
            if (cancelReason == CancelReason.USER_CANCEL) {
                return@uploadFile
            }
            when (callbackResponse.status) {
                FileUploadStatus.COMPLETE -> {
                    Log.i(TAG, "Job ${task.identifier}: Upload of file ${item.index}: ${item.fileURI} complete.")
                    bytesUploaded += item.bytes
                }
                FileUploadStatus.ERROR -> {
                    Log.e(TAG, "Job ${task.identifier}: Upload of file ${item.index}: ${item.fileURI} failed!")
                    // Last failure wins; this does not stop the uploads still running in this
                    // batch.
                    cancelReason = CancelReason.SERVER_FAILURE
                }
                FileUploadStatus.ATTEMPT_RETRY -> {
                    Log.e(TAG, "Job ${task.identifier} of file ${item.index}: ${item.fileURI} had a network failure and will be re-tried.")
                    cancelReason = CancelReason.NETWORK_FAILURE
                }
                else -> {}
            }
        }
    }


    companion object {
        const val TAG = "FileUploading"
    }
}
