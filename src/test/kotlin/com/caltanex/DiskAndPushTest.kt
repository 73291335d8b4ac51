/*
 * Covers the file-metadata plugin's per-job disk usage and its storage-permission check, and the
 * push plugin's unregister and icon badge calls. Files are written under filesDir/<jobId>, the
 * layout whose sizes the plugin is expected to add up.
 */
package com.caltanex

import android.Manifest
import android.app.NotificationManager
import com.caltanex.stubs.Device
import com.caltanex.stubs.WebLayer
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiskAndPushTest : AppProcess() {
    private val disk = "SeekNowFileMetaDataPlugin"
    private val push = "SeekNowPushNotificationsPlugin"

    /**
     * Only the file length matters here, since usage is counted in bytes.
     */
    private fun write(path: String, size: Int) =
        File(Device.app.filesDir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    @Test
    fun diskUsageIsGivenPerJob() {
        Device.start(granted = listOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        write("12/a.jpg", 1000)
        write("12/photos/b.jpg", 2500)
        write("7/c.jpg", 10)
        // The mixed id list keeps "12", the integer 7 as "7", and "99", while "" and 3.5 are
        // dropped. Job 12 sums 1000 + 2500 = 3500 across its nested photos folder, and 99 has no
        // folder, so it gives 0.
        val usage = call(disk, "getDiskUsageByJobs", "jobIds" to JSONArray(listOf("12", 7, "", 3.5, "99"))).data
        assertEquals(setOf("12", "7", "99"), usage.keys().asSequence().toSet())
        assertEquals(3500, usage.getLong("12"))
        assertEquals(10, usage.getLong("7"))
        assertEquals(0, usage.getLong("99"))

        // When no id survives that coercion, the call fails with this message instead of answering
        // an empty map.
        assertEquals(
            "Parameter jobIds is empty after coercion from String/Int to String",
            call(disk, "getDiskUsageByJobs", "jobIds" to JSONArray(listOf("", 3.5))).error
        )
    }

    @Test
    fun diskUsageAsksForTheStoragePermission() {
        Device.start(granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION))
        val denied = Device.call(disk, "getDiskUsageByJobs", JSONObject().put("jobIds", JSONArray(listOf("1"))))
        // Each call waits on the storage permission answer. The denied call gets the error, and
        // the granted one gets 0 for a job with no folder.
        Device.answerPermissions(grant = false)
        assertEquals("Permission to read external storage is required.", WebLayer.answer(denied)!!.error)

        val granted = Device.call(disk, "getDiskUsageByJobs", JSONObject().put("jobIds", JSONArray(listOf("1"))))
        Device.answerPermissions(grant = true)
        assertEquals(0, WebLayer.answer(granted)!!.data.getLong("1"))
    }

    @Test
    fun unregisterTurnsAutoInitOff() {
        Device.start()
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertTrue(call(push, "unregister").getBoolean("success"))
        assertTrue(Device.waitFor { !FirebaseMessaging.getInstance().isAutoInitEnabled })
    }

    @Test
    fun theBadgeShowsTheNumber() {
        Device.start()
        val notifications = shadowOf(Device.app.getSystemService(NotificationManager::class.java))
        // Numbers of the posted notifications in the badge channel, which is what the icon would
        // show.
        val badge = { notifications.allNotifications.filter { it.channelId == "com.seeknow.badge" }.map { it.number } }

        call(push, "setIconBadgeNumber", "number" to 4)
        assertEquals(listOf(4), badge())
        assertTrue(Device.app.getSystemService(NotificationManager::class.java).getNotificationChannel("com.seeknow.badge").canShowBadge())
        // A negative number must clear the badge, as 0 does, and so must a call with no number
        // after a badge of 2.
        call(push, "setIconBadgeNumber", "number" to -2)
        assertEquals(emptyList<Int>(), badge())
        call(push, "setIconBadgeNumber", "number" to 2)
        call(push, "setIconBadgeNumber")
        assertFalse(badge().isNotEmpty())
    }
}
