package com.caltanex.nativeLayer.uploading

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.caltanex.nativeLayer.helpers.captureSentryBreadcrumb

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//  This class monitors the status of the uploading queue.  Tasks are taken from the queue
//  one after another so that only one upload is ever happening at a time.

class UploadMonitor {

    enum class Status(val string: String) {
        Waiting("Waiting"),
        Uploading("Uploading"),
        Cancelled("Cancelled"),
        Failed("Failed"),
        /**
         * The display string is "Retrying", not the case name.
         */
        Retry("Retrying"),
        Complete("Complete")
    }

    companion object {
        val shared = UploadMonitor()
        const val TAG = "FileUploading"
        const val DelayBetweenRetries = 10000L // 10 seconds between retries
        const val AllowedFailures = 3
    }

    var currentTask: UploadTask? = null

    /**
    What LiveData should the view controller observe in order to run this job?  This instruction
    object will include the description of the action to take ("wait", "upload", "cancel"), along with
    the UploadTask object that this pertains to.  Note that a `null` for the UploadTask pertains
    to the "wait" action.
     */
    val currentInstruction: MutableLiveData<UploadInstruction> =
        MutableLiveData(UploadInstruction(null, UploadInstruction.Action.WAIT))

    /**
    One of waiting, uploading, cancelled, failed, retrying, complete.
     */
    val currentStatus: MutableLiveData<Status> = MutableLiveData(Status.Waiting)

    //  Identifier of the most recently finished task.  The view controller watches this
    //  to know which individual task has changed.
    var completedTasks = MutableLiveData("")

    private var uploadQueue: MutableList<UploadTask> = mutableListOf()
    private val archiver = UploadArchiver()
    private val retryScope = CoroutineScope(Job() + Dispatchers.IO)

    fun setContext(context: Context) {
        archiver.setContext(context)
    }

    fun addTask(newTask:UploadTask) {

        //  If a task with the same identifier was already added, erase it and create a new one.
        eraseTask(newTask.identifier)
        // The task is archived before it is queued, so getTaskById can find it through the
        // archiver even before the posted block runs.
        archiver.saveTask(newTask)

        // Queue and currentTask changes are made on the main thread, under this monitor's lock,
        // which the plugin's and the retry's threads also take. If nothing is uploading, the task
        // just added is started at once.
        Handler(Looper.getMainLooper()).post {
            synchronized(this) {
                uploadQueue.add(newTask)
                if (currentTask == null) {
                    currentTask = uploadQueue.removeAt(0)
                    currentInstruction.value =
                        UploadInstruction(currentTask, UploadInstruction.Action.UPLOAD)
                    currentStatus.value = Status.Uploading
                }
            }
        }
    }

    @Synchronized
    fun cancelTask(task:UploadTask) {

        // Only the running task gets a CANCEL instruction. A queued task is simply dropped from
        // the queue below.
        currentTask?.let {
            if (it.identifier == task.identifier) {

                Handler(Looper.getMainLooper()).post {
                    currentInstruction.value =
                        UploadInstruction(currentTask, UploadInstruction.Action.CANCEL)
                }
            }
        }

        uploadQueue.removeIf { it.identifier == task.identifier }
    }

    fun cancelTask(id: String) {

        val task = getTaskById(id)

        if (task != null) {
            cancelTask(task)
        }

    }

    @Synchronized
    fun getTaskById(id:String): UploadTask? {
        // Lookup order is the running task, then the queue, then the archive.
        if (currentTask?.identifier == id) {
            return currentTask
        }

        uploadQueue.firstOrNull { it.identifier == id }?.let {
            return it
        }

        return archiver.retrieveTask(id)
    }

    @Synchronized
    fun getQueuedTasks(): Array<UploadTask> {
        val arrayList = mutableListOf<UploadTask>()
        currentTask?.let { arrayList.add(it) }
        arrayList.addAll(uploadQueue)
        return arrayList.toTypedArray()
    }

    @Synchronized
    fun getAllTasks(): Array<UploadTask> {
        val arrayList = mutableListOf<UploadTask>()
        currentTask?.let { arrayList.add(it) }
        arrayList.addAll(uploadQueue)
        // addTask also archives tasks that are running or queued, so the same identifier can
        // appear twice in this list.
        archiver.retrieveAll()?.let { arrayList.addAll(it) }

        return arrayList.toTypedArray()
    }

    fun eraseTask(id: String) {
        archiver.eraseTask(id)
    }

    fun eraseTaskHistory() {
        archiver.eraseArchive()
    }

    @Synchronized
    fun completeTask(task:UploadTask, elapsedTime: Long) {
        archiver.saveTask(task)

        // When another task is waiting, it starts right away, and currentStatus and completedTasks
        // are left unchanged. Those two are posted only once the queue is empty.
        if (uploadQueue.size > 0) {
            currentTask = uploadQueue.removeAt(0)
            // postValue is used because this can run off the main thread, for example from
            // failTask via retryTask's IO coroutine.
            currentInstruction.postValue(UploadInstruction(currentTask, UploadInstruction.Action.UPLOAD))
        }
        else {
            currentTask = null
            currentInstruction.postValue(UploadInstruction(null,UploadInstruction.Action.WAIT))
            when(task.status) {
                UploadTaskStatus.COMPLETE -> {
                    Log.i(TAG,"Job ${task.identifier} FINAL STATUS: COMPLETE. Elapsed time: $elapsedTime msecs")
                    captureSentryBreadcrumb("Job ${task.identifier} FINAL STATUS: COMPLETE","Uploading")
                    currentStatus.postValue(Status.Complete)
                    completedTasks.postValue(task.identifier)
                }
                UploadTaskStatus.CANCELLED -> {
                    Log.w(TAG,"Job ${task.identifier} FINAL STATUS: CANCELLED. Elapsed time: $elapsedTime msecs")
                    captureSentryBreadcrumb("Job ${task.identifier} FINAL STATUS: CANCELLED","Uploading")
                    currentStatus.postValue(Status.Cancelled)
                    completedTasks.postValue(task.identifier)
                }
                else -> {
                    Log.e(TAG,"Task ${task.identifier} FINAL STATUS: FAILED. Elapsed time: $elapsedTime msecs")
                    captureSentryBreadcrumb("Job ${task.identifier} FINAL STATUS: FAILED","Uploading")
                    currentStatus.postValue(Status.Failed)
                    completedTasks.postValue(task.identifier)
                }

            }
        }
    }

    fun retryTask(task:UploadTask, failover:()->Unit) {

        // Retries happen while numFailures is below AllowedFailures, so with 3 a task gets three
        // delayed retries and fails on the fourth failure.
        if (task.numFailures < AllowedFailures) {
            task.fileList?.let {
                for (upload in it) {
                    // Only files marked for retry are reset to WAITING. Files in any other state
                    // keep their status across the retry.
                    if (upload.status == FileUploadStatus.ATTEMPT_RETRY) {
                        upload.status = FileUploadStatus.WAITING
                    }
                }
            }

            task.numFailures += 1
            Log.i(TAG,"Job ${task.identifier}: Retry attempt ${task.numFailures}")
            captureSentryBreadcrumb("Job ${task.identifier}: Retry attempt ${task.numFailures}","Uploading")
            currentStatus.postValue(Status.Retry)
            // After the 10 second wait, currentTask is cleared so that addTask will start an
            // upload again. The next upload is whichever task is first in the queue, which may not
            // be this one.
            retryScope.launch {
                delay(DelayBetweenRetries)
                synchronized(this@UploadMonitor) { currentTask = null }
                addTask(task)
            }
        }
        else {
            // TODO: Send a notification that this task failed.
            failTask(task)
            failover()
        }

    }

    fun failTask(task: UploadTask) {

        task.finishTime = Date().time
        // Elapsed time is measured from startTime to now in milliseconds. Every file is marked
        // ERROR with its progress reset to 0.
        val elapsedTime = task.finishTime - task.startTime
        task.fileList?.let {
            for (upload in it) {
                upload.status = FileUploadStatus.ERROR
                upload.bytesUploadedSoFar = 0L
            }
        }
        task.status = UploadTaskStatus.FAILED
        completeTask(task,elapsedTime)
    }


}
