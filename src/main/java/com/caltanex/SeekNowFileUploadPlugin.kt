/*
 * Exposes bridge methods to create, read, cancel, list and erase upload tasks, all held by the
 * shared UploadMonitor, and forwards completed task ids to JavaScript as taskComplete events. The
 * load and handleOnDestroy methods add and remove one LiveData observer, so the two must stay
 * paired. createTask reads each source file's size, makes sure UploadService is running and hands
 * the finished UploadTask to the monitor. The other methods look tasks up by id and reply with
 * taskToJSON snapshots.
 */
package com.caltanex

import android.Manifest
import android.content.Intent
import androidx.lifecycle.Observer
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.caltanex.nativeLayer.uploading.FileToUpload
import com.caltanex.nativeLayer.uploading.FileUploadStatus
import com.caltanex.nativeLayer.uploading.UploadMessage
import com.caltanex.nativeLayer.uploading.UploadMonitor
import com.caltanex.nativeLayer.uploading.UploadService
import com.caltanex.nativeLayer.uploading.UploadTask
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.URI

@CapacitorPlugin(
    name = "SeekNowFileUploadPlugin",
    permissions = [
        Permission(
            alias = "file",
            strings = [
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            ]
        )
    ]
)
class SeekNowFileUploadPlugin : Plugin() {
    /**
     * Parsed form of one entry in the files array; jsonToFileUpload needs all three keys and
     * throws JSONException if any is missing.
     */
    private data class FileUpload(
        val sourcePath: String,
        val destinationPath: String,
        val mimeType: String,
    )

    /**
     * Assigned in load; handleOnDestroy reads it, so that method depends on load having run first.
     */
    private lateinit var completedTasksObserver: Observer<String>

    override fun load() {
        super.load()

        /**
         * The monitor is shared, so each load points it at this plugin's context and adds this
         * plugin's forever observer, which handleOnDestroy removes again.
         */
        UploadMonitor.shared.setContext(context)
        /**
         * Empty ids are skipped. Since observeForever delivers the LiveData's current value
         * straight away, an id already held when the plugin loads is sent again as an event.
         */
        completedTasksObserver = Observer { uploadId ->
            if (uploadId.isNotEmpty()) {
                val data = JSObject().apply {
                    put("jobID", uploadId)
                }
                notifyListeners("taskComplete", data)
            }
        }
        UploadMonitor.shared.completedTasks.observeForever(completedTasksObserver)
    }

    override fun handleOnDestroy() {
        UploadMonitor.shared.completedTasks.removeObserver(completedTasksObserver)
        super.handleOnDestroy()
    }

    @PluginMethod
    fun createTask(call: PluginCall) {
        // The id and files checks both come before any service start, so a bad call leaves the
        // service and the monitor untouched.
        val uploadId = call.getString("id")
        if (uploadId == null) {
            call.reject("Parameter id is missing")
            return
        }

        val filesJSON = call.getArray("files")
        if (filesJSON == null) {
            call.reject("Parameter files is missing or invalid")
            return
        }

        // Each title and message falls back to its default text when the key is absent.
        val successTitle = call.getString("successTitle", "Upload Complete") as String
        val successMessage = call.getString("successMessage", "All files uploaded") as String
        val failureTitle = call.getString("failureTitle", "Upload Failed") as String
        val failureMessage = call.getString(
            "failureMessage",
            "One or more files failed to upload."
        ) as String

        // The service is started only when UploadService.isRunning is false, and the task is added
        // to the monitor right after, whether or not the service has finished starting.
        startServiceIfNeeded()
        // A files entry that is not an object, lacks a key, or has a sourcePath that is not an
        // absolute file URI makes this throw, before anything reaches the monitor.
        val task = createUploadTask(
            uploadId,
            filesJSON,
            UploadMessage(successTitle, successMessage),
            UploadMessage(failureTitle, failureMessage)
        )
        UploadMonitor.shared.addTask(task)

        // Resolves with a snapshot of the new task as it stands when it is added, not a live view.
        call.resolve(taskToJSON(task))
    }

    @PluginMethod
    fun getTask(call: PluginCall) {
        val uploadId = call.getString("id")
        if (uploadId == null) {
            call.reject("Parameter id is missing")
            return
        }

        // An unknown id resolves with no data instead of rejecting, so callers have to check for
        // an empty result.
        val task = UploadMonitor.shared.getTaskById(uploadId)
        if (task != null) {
            call.resolve(taskToJSON(task))
        } else {
            call.resolve()
        }
    }

    @PluginMethod
    fun cancelTask(call: PluginCall) {
        val uploadId = call.getString("id")
        if (uploadId == null) {
            call.reject("Parameter id is missing")
            return
        }

        // Resolves no matter whether a task with this id existed.
        UploadMonitor.shared.cancelTask(uploadId)
        call.resolve()
    }

    @PluginMethod
    fun listTasks(call: PluginCall) {
        val tasks = UploadMonitor.shared.getAllTasks()
        val tasksJSON = tasks.map { taskToJSON(it) }
        val data = JSObject().apply {
            put("tasks", JSArray(tasksJSON))
        }

        call.resolve(data)
    }

    @PluginMethod
    fun eraseTask(call: PluginCall) {
        // Cancels and then erases, in that order, so erasing a running task also sends it a
        // cancel.
        val id = call.getString("id") ?: return call.reject("Parameter id is missing")
        UploadMonitor.shared.cancelTask(id)
        UploadMonitor.shared.eraseTask(id)
        call.resolve()
    }

    @PluginMethod
    fun eraseHistory(call: PluginCall) {
        UploadMonitor.shared.eraseTaskHistory()
        call.resolve()
    }

    private fun startServiceIfNeeded() {
        // The extras are keyed by UploadService.IntentKeys and give the notification icon, channel
        // id, channel name and channel description.
        if (!UploadService.isRunning) {
            val serviceIntent = Intent(activity, UploadService::class.java).apply {
                putExtra(
                    UploadService.IntentKeys.NotificationIcon.key,
                    R.drawable.ic_launcher_foreground
                )
                putExtra(UploadService.IntentKeys.ChannelId.key, "com.seeknow.uploading")
                putExtra(UploadService.IntentKeys.ChannelName.key, "Uploading")
                putExtra(
                    UploadService.IntentKeys.ChannelDescription.key,
                    "Notification sent when file uploads complete."
                )
            }

            activity.startService(serviceIntent)
        }
    }

    @Throws(JSONException::class)
    private fun jsonToFileUpload(obj: JSONObject): FileUpload {
        val sourcePath = obj.getString("sourcePath")
        val destinationPath = obj.getString("destinationPath")
        val mimeType = obj.getString("mimeType")

        return FileUpload(sourcePath, destinationPath, mimeType)
    }

    private fun createUploadTask(
        uploadId: String,
        filesJSON: JSArray,
        successMessage: UploadMessage,
        failureMessage: UploadMessage
    ): UploadTask {
        val files = mutableListOf<FileToUpload>()
        var totalFileSize = 0L

        for (i in 0 until filesJSON.length()) {
            // File(URI) needs a file-scheme URI, and length() gives 0 for a file that does not
            // exist. For example, files of 1000 and 2500 bytes give a totalBytesToUpload of 3500.
            // Each FileToUpload starts with 0, status WAITING and its array index.
            val upload = jsonToFileUpload(filesJSON[i] as JSONObject)
            val sourceURI = URI(upload.sourcePath)
            val fileSize = File(sourceURI).length()
            val file = FileToUpload(
                sourceURI,
                upload.destinationPath,
                upload.mimeType,
                fileSize,
                0,
                FileUploadStatus.WAITING,
                i
            )

            totalFileSize += fileSize
            files.add(file)
        }

        return UploadTask(
            identifier = uploadId,
            totalBytesToUpload = totalFileSize,
            fileList = files.toList(),
            successMessage = successMessage,
            failureMessage = failureMessage,
        )
    }

    /**
     * uploadedSize is worked out from the task when this is called, so each snapshot shows the
     * progress at that moment.
     */
    private fun taskToJSON(task: UploadTask): JSObject {
        return JSObject().apply {
            put("id", task.identifier)
            put("status", task.status.value)
            put("totalSize", task.totalBytesToUpload)
            put("uploadedSize", task.getBytesUploadedSoFar())
            put("errorMessage", task.errorMessage)
            put("startTime", task.startTime)
            put("finishTime", task.finishTime)
        }
    }
}
