/*
 * Runs uploads as an Android service bound to its own lifecycle. It reads notification channel
 * settings from the start intent, builds one HTTP client, then watches the shared upload monitor's
 * instruction LiveData to start or cancel uploads through an upload manager. The manager's
 * progress and completion callbacks are posted to the main thread. There they update the task's
 * status, error and timing, report the outcome to the monitor and post a notification on the
 * configured channel.
 */
package com.caltanex.nativeLayer.uploading

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import com.caltanex.nativeLayer.helpers.NotificationKit
import com.caltanex.nativeLayer.helpers.captureSentryBreadcrumb
import java.security.Security
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class UploadService : LifecycleService() {

    enum class IntentKeys(val key: String) {
        NotificationIcon("notification_icon"),
        ChannelId("channel_id"),
        ChannelName("channel_name"),
        ChannelDescription("channel_description"),
    }

    companion object {
        const val TAG = "FileUploading"
        /**
         * Process-wide flag that needs no service instance: set to true at the end of
         * onStartCommand and to false in onDestroy.
         */
        var isRunning = false
    }

    private lateinit var channelId: String
    private lateinit var channelName: String
    private lateinit var channelDescription: String
    /**
     * Starts at 1 and goes up on every notify attempt, so a new notification never replaces an
     * earlier one.
     */
    private var notificationId: Int = 1
    private var notificationIcon: Int = 0

    private val uploadMonitor = UploadMonitor.shared
    private lateinit var httpClient: OkHttpClient
    /**
     * Null until the first UPLOAD instruction; each UPLOAD replaces it, so CANCEL reaches the
     * manager created by the latest upload.
     */
    private var uploadManager: UploadManager? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // If the intent is missing or lacks the extra, the icon falls back to the app's icon, since
        // a notification needs one.
        notificationIcon = intent?.getIntExtra(IntentKeys.NotificationIcon.key, applicationInfo.icon) ?: applicationInfo.icon
        // These defaults matter under START_STICKY, because a restarted service can receive a null
        // intent.
        channelId = intent?.getStringExtra(IntentKeys.ChannelId.key) ?: "com.seeknow.uploading"
        channelName = intent?.getStringExtra(IntentKeys.ChannelName.key) ?: "Uploading Channel"
        channelDescription = intent?.getStringExtra(IntentKeys.ChannelDescription.key)
            ?: "Sent when uploading completes."
        // Cache successful DNS lookups for ten hours and never cache failed ones.
        Security.setProperty("networkaddress.cache.ttl", "36000")
        Security.setProperty("networkaddress.cache.negative.ttl", "0")
        setupNotifications()
        // Connect is limited to 30 seconds and each read to 300 seconds; a zero write or call
        // timeout means no limit in OkHttp, so long uploads are not cut off.
        httpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()
        // The observer is tied to this service's lifecycle, and LiveData hands it the current
        // value once it is active, so a pending instruction is acted on right away; UPLOAD and
        // CANCEL must carry a non-null task.
        uploadMonitor.currentInstruction.observe(this) { state ->
            when (state.action) {
                UploadInstruction.Action.UPLOAD -> startUploading(state.task!!)
                UploadInstruction.Action.CANCEL -> stopUploading(state.task!!)
                else -> {}
            }
        }
        isRunning = true
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy called")
        isRunning = false
        // Stops instructions from reaching the service after it is destroyed.
        uploadMonitor.currentInstruction.removeObservers(this)
        super.onDestroy()
    }

    private fun startUploading(task: UploadTask) {
        val utility = UploadUtility(this, httpClient)
        // Both callbacks post their work to the main looper, so the manager may call them from any
        // thread.
        uploadManager = UploadManager(utility, ::handleProgress, ::handleCompletion)
        uploadManager?.startUpload(task)
    }

    private fun stopUploading(task: UploadTask) {
        uploadManager?.cancelUpload(task)
    }

    fun handleProgress(task: UploadTask, status: UploadTaskStatus, error: String?) {
        // Posting serializes all task mutations on the main thread in the order the callbacks
        // arrive.
        Handler(Looper.getMainLooper()).post {
            val bytes = task.getBytesUploadedSoFar()
            Log.i(TAG, "Job ${task.identifier} status: ${status.value}; so far: $bytes bytes")
            captureSentryBreadcrumb("Job ${task.identifier} progress code: ${status.value}", "Uploading")
            task.status = status
            task.errorMessage = error
            // The start time comes from the QUEUED report. For example, if a task is queued at
            // 1,000 ms and finishes at 61,000 ms, handleCompletion computes 60,000 ms.
            if (status == UploadTaskStatus.QUEUED) {
                task.startTime = Date().time
            }
        }
    }

    fun handleCompletion(task: UploadTask) {
        Handler(Looper.getMainLooper()).post {
            task.finishTime = Date().time
            val uploadTime: Long = task.finishTime - task.startTime
            // COMPLETE and CANCELLED both close the task with its duration but show different
            // messages. RETRY and FAILED pass no duration. Other statuses only get a finish time.
            when (task.status) {
                UploadTaskStatus.COMPLETE -> {
                    uploadMonitor.completeTask(task, uploadTime)
                    sendNotification(task.successMessage.title, task.successMessage.content)
                }

                UploadTaskStatus.CANCELLED -> {
                    uploadMonitor.completeTask(task, uploadTime)
                    sendNotification(task.failureMessage.title, task.failureMessage.content)
                }

                UploadTaskStatus.RETRY -> {
                    // The failure notification appears only if the monitor invokes this callback.
                    uploadMonitor.retryTask(task) {
                        sendNotification(task.failureMessage.title, task.failureMessage.content)
                    }
                }

                UploadTaskStatus.FAILED -> {
                    uploadMonitor.failTask(task)
                    sendNotification(task.failureMessage.title, task.failureMessage.content)
                }

                else -> {}
            }
        }
    }

    private fun setupNotifications() {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // Creating a channel whose id already exists leaves it in place, so repeated start
        // commands are harmless here.
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        notificationChannel.description = channelDescription
        notificationChannel.lightColor = Color.GREEN
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    fun sendNotification(title: String?, content: String?) {
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(notificationIcon)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // The builder is prepared first but is posted only when the permission check passes.
        if (!NotificationKit.canPostNotifications(this)) {
            Log.i(TAG, "Skipping notifications: Permission not granted.")
            return
        }

        val notificationManager = NotificationManagerCompat.from(this)
        try {
            // Uses the current id and then increments it, even if notify throws.
            notificationManager.notify(notificationId++, notification.build())
        } catch (e: SecurityException) {
            // Should already be guarded by canPostNotifications(context); log and no-op.
            Log.w(TAG, "POST_NOTIFICATIONS failed.", e)
        }
    }
}
