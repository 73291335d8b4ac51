/*
 * Checks how the app starts. Every plugin must answer over the bridge. Location tracking starts at
 * once or waits for the permission answer. A missing screen lock raises a dialog that opens the
 * security settings. Each test starts the Device stub with different granted permissions or
 * screen-lock state.
 */
package com.caltanex

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.widget.TextView
import com.caltanex.nativeLayer.location.LocationTrackingService
import com.caltanex.stubs.Device
import com.caltanex.stubs.WebLayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppProcess() {

    @Test
    fun eachPluginAnswersThroughTheBridge() {
        Device.start(granted = listOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        val calls = listOf(
            Triple("SeekNowPreferencesPlugin", "configure", JSONObject()),
            Triple("SeekNowSecureStoragePlugin", "remove", JSONObject().put("key", "k")),
            Triple("SeekNowFileUploadPlugin", "listTasks", JSONObject()),
            Triple("SeekNowGeofencePlugin", "clearEndpoint", JSONObject()),
            Triple("SeekNowPhotoPlugin", "getGPSData", JSONObject()),
            Triple("SeekNowPushNotificationsPlugin", "setIconBadgeNumber", JSONObject().put("number", 1)),
            Triple("SeekNowFileMetaDataPlugin", "getDiskUsageByJobs", JSONObject().put("jobIds", JSONArray())),
        )
        // Each answer is read right after its call with no waiting, so every listed plugin must
        // answer synchronously, tagged with its own plugin id.
        for ((plugin, method, options) in calls) {
            val id = Device.call(plugin, method, options)
            assertEquals(plugin, WebLayer.answer(id)?.getString("pluginId"))
        }
    }

    @Test
    fun locationTrackingStartsWhenPermissionIsAlreadyGranted() {
        // Started with no arguments, the app must run exactly one service,
        // LocationTrackingService.
        Device.start()
        assertEquals(listOf(LocationTrackingService::class.java), Device.services.map { it.get().javaClass })
    }

    @Test
    fun locationPermissionIsRequestedAndItsAnswerDecides() {
        Device.start(granted = emptyList())
        val request = shadowOf(Device.main.get()).lastRequestedPermission
        // The test expects request code 28001 with fine location among the permissions asked for,
        // and no service before the answer.
        assertEquals(28001, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        assertTrue(Device.services.isEmpty())

        // A denial leaves tracking off, and a later grant starts exactly one service, so the
        // answer decides whether tracking runs.
        Device.answerPermissions(grant = false)
        assertTrue(Device.services.isEmpty())

        Device.answerPermissions(grant = true)
        assertEquals(1, Device.services.size)
    }

    @Test
    fun withoutScreenLockTheDialogOffersSecuritySettings() {
        val settings = ComponentName("com.android.settings", "com.android.settings.SecuritySettings")
        // The security-settings intent is given an activity to resolve to in Robolectric's package
        // manager.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(settings)
            addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_SECURITY_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        Device.start(screenLock = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Screen lock required", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())

        val shown = mutableListOf<String>()
        // Device.log collects what the stub reports. This lets the test see which settings action
        // was opened after tapping Settings, which must also finish the main activity.
        Device.log = { shown += it }
        Device.tapDialogButton("positive")
        assertTrue("activity opened: ${Settings.ACTION_SECURITY_SETTINGS}" in shown)
        assertTrue(Device.main.get().isFinishing)
    }

    @Test
    fun withScreenLockNoDialogShows() {
        Device.start(screenLock = true)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
