/*
 * Drives the file-upload plugin end to end against a local MockWebServer. Each test writes files
 * into filesDir and creates a task whose destinations are server URLs. It then treats a web-layer
 * message carrying the job id as completion. The tests cover PUT requests, status codes, the
 * archive, notification titles, retries, offline failure, cancellation and queue order.
 */
package com.caltanex

import android.Manifest
import android.app.NotificationManager
import com.caltanex.nativeLayer.uploading.FileToUpload
import com.caltanex.nativeLayer.uploading.UploadMessage
import com.caltanex.nativeLayer.uploading.UploadMonitor
import com.caltanex.nativeLayer.uploading.UploadService
import com.caltanex.nativeLayer.uploading.UploadTask
import com.caltanex.nativeLayer.uploading.UploadTaskStatus
import com.caltanex.stubs.Device
import com.caltanex.stubs.WebLayer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileUploadTest : AppProcess() {
    private val plugin = "SeekNowFileUploadPlugin"
    private val server = MockWebServer()

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.shutdown()

    private fun start(online: Boolean = true) {
        Device.start(granted = listOf(Manifest.permission.POST_NOTIFICATIONS), online = online)
        // Registering for taskComplete lets completed() find finished tasks among the web layer's
        // messages.
        Device.call(plugin, "addListener", JSONObject().put("eventName", "taskComplete"))
    }

    private fun file(name: String, size: Int): JSONObject {
        // Bytes run 0, 1, 2 and onward, wrapping past 127 to -128, so each file has a known
        // length. The source is a file: URI and the destination a server URL under /uploads.
        val file = File(Device.app.filesDir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }
        return JSONObject()
            .put("sourcePath", file.toURI().toString())
            .put("destinationPath", server.url("/uploads/$name").toString())
            .put("mimeType", "image/jpeg")
    }

    private fun createTask(id: String, vararg files: JSONObject) =
        call(plugin, "createTask", "id" to id, "files" to JSONArray(files.toList()), "successTitle" to "Done", "failureTitle" to "Failed")

    /**
     * Any message whose data holds this jobID counts, whether the task succeeded, failed or was
     * cancelled.
     */
    private fun completed(id: String) = WebLayer.messages.any { it.optJSONObject("data")?.optString("jobID") == id }

    private fun notifications() = shadowOf(Device.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun notificationTitles() = notifications().map { it.extras.getString("android.title") }

    private fun status(id: String) = call(plugin, "getTask", "id" to id).data.getInt("status")

    @Test
    fun aTaskIsUploadedArchivedAndReported() {
        start()
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        // 3500 is 1000 + 2500. Nothing has been uploaded when createTask answers, and an
        // UploadService must already be running.
        val created = createTask("job-1", file("job-1/a.jpg", 1000), file("job-1/b.jpg", 2500)).data
        assertEquals("job-1", created.getString("id"))
        assertEquals(3500, created.getLong("totalSize"))
        assertEquals(0, created.getLong("uploadedSize"))
        assertTrue(Device.services.any { it.get() is UploadService })

        assertTrue(Device.waitFor { completed("job-1") })
        // The two files may arrive in either order, so requests are sorted by path before checking
        // for PUTs of exactly 1000 and 2500 bytes.
        val puts = listOf(server.takeRequest(), server.takeRequest()).sortedBy { it.path }
        assertEquals(listOf("/uploads/job-1/a.jpg", "/uploads/job-1/b.jpg"), puts.map { it.path })
        assertEquals(listOf("PUT", "PUT"), puts.map { it.method })
        assertEquals(listOf(1000L, 2500L), puts.map { it.bodySize })
        assertEquals("image/jpeg", puts[0].getHeader("Content-Type"))

        val task = call(plugin, "getTask", "id" to "job-1").data
        assertEquals(UploadTaskStatus.COMPLETE.value, task.getInt("status"))
        assertEquals(3500, task.getLong("uploadedSize"))
        // A finished task must appear in upload_archive.json under filesDir, and a notification
        // titled Done must be posted.
        assertTrue(File(Device.app.filesDir, "upload_archive.json").readText().contains("job-1"))
        assertTrue("Done" in notificationTitles())
    }

    @Test
    fun aServiceRestartedWithoutItsIntentStillNotifies() {
        start()
        // The service restarts as a sticky service does, with no intent. A task created afterwards
        // must still finish and notify with a small icon.
        Device.restartSticky(UploadService::class.java)
        server.enqueue(MockResponse())
        createTask("job-1", file("job-1/a.jpg", 10))
        assertTrue(Device.waitFor { completed("job-1") })
        assertNotNull(notifications().single().smallIcon)
    }

    @Test
    fun tasksAreListedFoundAndErased() {
        start()
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        createTask("job-1", file("job-1/a.jpg", 10))
        assertTrue(Device.waitFor { completed("job-1") })
        createTask("job-2", file("job-2/a.jpg", 10))
        assertTrue(Device.waitFor { completed("job-2") })

        // An unknown id answers without data rather than with an error.
        assertFalse(call(plugin, "getTask", "id" to "unknown").has("data"))
        // Ids come back in creation order. eraseTask removes one, and eraseHistory removes all.
        val ids = { call(plugin, "listTasks").data.getJSONArray("tasks").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } } }
        assertEquals(listOf("job-1", "job-2"), ids())
        call(plugin, "eraseTask", "id" to "job-1")
        assertEquals(listOf("job-2"), ids())
        call(plugin, "eraseHistory")
        assertEquals(emptyList<String>(), ids())
    }

    @Test
    fun aCancelledUploadEndsCancelled() {
        start()
        // The 3-second header delay keeps the upload open. takeRequest confirms it reached the
        // server, and settle(200) gives the app time before cancelTask is called, so the cancel
        // meets a running upload.
        server.enqueue(MockResponse().setHeadersDelay(3, TimeUnit.SECONDS))
        createTask("job-1", file("job-1/a.jpg", 100))
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
        Device.settle(200)

        call(plugin, "cancelTask", "id" to "job-1")
        assertTrue(Device.waitFor { completed("job-1") })
        // A cancelled task still sends its completion message and posts the Failed title.
        assertEquals(UploadTaskStatus.CANCELLED.value, status("job-1"))
        assertTrue("Failed" in notificationTitles())
    }

    @Test
    fun callsWithoutIdOrFilesAreRejected() {
        start()
        assertEquals("Parameter id is missing", call(plugin, "createTask", "files" to JSONArray()).error)
        assertEquals("Parameter files is missing or invalid", call(plugin, "createTask", "id" to "x").error)
        assertEquals("Parameter id is missing", call(plugin, "getTask").error)
        assertEquals("Parameter id is missing", call(plugin, "cancelTask").error)
        assertEquals("Parameter id is missing", call(plugin, "eraseTask").error)
    }

    @Test
    fun aServerErrorIsRetriedAfterTheDelay() {
        start()
        // The first PUT gets a 500 and the second succeeds. The task must show RETRY and stay
        // incomplete until DelayBetweenRetries has passed, with 5000 more allowed.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        createTask("job-1", file("job-1/a.jpg", 100))
        assertTrue(Device.waitFor { status("job-1") == UploadTaskStatus.RETRY.value })
        assertFalse(completed("job-1"))

        assertTrue(Device.waitFor(UploadMonitor.DelayBetweenRetries + 5000) { completed("job-1") })
        // Exactly two requests are made: the failed one and the retry.
        assertEquals(2, server.requestCount)
        assertEquals(UploadTaskStatus.COMPLETE.value, status("job-1"))
    }

    @Test
    fun aTaskThatUsedItsRetriesFails() {
        start()
        // numFailures already equals AllowedFailures, so retryTask must give up. It calls the
        // callback and marks the task FAILED, and getTask then reports FAILED as well.
        val task = UploadTask(
            identifier = "job-1",
            numFailures = UploadMonitor.AllowedFailures,
            fileList = listOf(FileToUpload(File("x").toURI(), "", "image/jpeg", 1, 0)),
            successMessage = UploadMessage(),
            failureMessage = UploadMessage(),
        )
        var failedOver = false
        UploadMonitor.shared.retryTask(task) { failedOver = true }
        assertTrue(failedOver)
        assertEquals(UploadTaskStatus.FAILED, task.status)
        assertEquals(UploadTaskStatus.FAILED.value, status("job-1"))
    }

    @Test
    fun withoutNetworkTheTaskFailsAtOnce() {
        // Offline, the task fails before any request with the network message, yet still reports
        // completion and posts Failed.
        start(online = false)
        createTask("job-1", file("job-1/a.jpg", 100))
        assertTrue(Device.waitFor { completed("job-1") })
        val task = call(plugin, "getTask", "id" to "job-1").data
        assertEquals(UploadTaskStatus.FAILED.value, task.getInt("status"))
        assertEquals("Network is not reachable or is not connected.", task.getString("errorMessage"))
        assertEquals(0, server.requestCount)
        assertTrue("Failed" in notificationTitles())
    }

    @Test
    fun aSecondTaskWaitsForTheFirst() {
        start()
        // The one-second delay holds job-1 open while job-2 is created, so job-2 must wait as
        // PENDING. Its file is the next request once job-1 completes.
        server.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))
        server.enqueue(MockResponse())
        createTask("job-1", file("job-1/a.jpg", 100))
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
        createTask("job-2", file("job-2/a.jpg", 100))
        assertEquals(UploadTaskStatus.PENDING.value, status("job-2"))

        assertTrue(Device.waitFor { completed("job-2") })
        assertEquals("/uploads/job-2/a.jpg", server.takeRequest().path)
        assertEquals(UploadTaskStatus.COMPLETE.value, status("job-1"))
        assertEquals(UploadTaskStatus.COMPLETE.value, status("job-2"))
    }
}
