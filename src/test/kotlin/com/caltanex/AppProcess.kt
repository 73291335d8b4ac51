/*
 * Base class for the Robolectric tests. It resets private singleton state through reflection
 * before each test and stops the Device stub after each one. Subclasses drive the app through call
 * and read its answers through the data and error extensions.
 */
package com.caltanex

import androidx.lifecycle.MutableLiveData
import com.caltanex.nativeLayer.geofence.GeofenceDatabase
import com.caltanex.nativeLayer.geofence.GeofenceKit
import com.caltanex.nativeLayer.location.LocationTrackingModel
import com.caltanex.nativeLayer.uploading.UploadInstruction
import com.caltanex.nativeLayer.uploading.UploadMonitor
import com.caltanex.nativeLayer.uploading.UploadService
import com.caltanex.stubs.Device
import com.caltanex.stubs.WebLayer
import org.json.JSONObject
import org.junit.After
import org.junit.Before

/**
 * Robolectric keeps one class loader for many tests; each test here starts as a new process
 * would, with the app's singletons as they are at its start, and ends by tearing the app down.
 */
abstract class AppProcess {
    @Before
    fun freshProcess() {
        // Tests replace Device.log to capture what is shown, so the no-op here keeps one test's
        // capture from running into the next.
        Device.log = {}
        LocationTrackingModel.hasServiceStarted = false
        LocationTrackingModel.lastLocation = MutableLiveData(null)
        LocationTrackingModel.heading = MutableLiveData(0.0)
        LocationTrackingModel.isLocationAvailable = MutableLiveData(false)
        UploadService.isRunning = false
        UploadMonitor.shared.apply {
            currentTask = null
            completedTasks = MutableLiveData("")
            currentInstruction.value = UploadInstruction(null, UploadInstruction.Action.WAIT)
            // uploadQueue is private, so it is reached through reflection and emptied in place.
            field<MutableList<*>>(this, "uploadQueue").clear()
        }
        GeofenceKit.apiServer = null
        GeofenceKit.backingFenceList.clear()
        // Both fields are private and static; reflection sets them, with null as the target
        // because there is no instance.
        GeofenceKit::class.java.getDeclaredField("isBroadcastReceiverRegistered").apply { isAccessible = true }.set(null, false)
        GeofenceDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun endProcess() = Device.stop()

    /** The web layer's call through the bridge, and the answer it got. */
    protected fun call(pluginId: String, methodName: String, vararg options: Pair<String, Any?>): JSONObject {
        val callbackId = Device.call(pluginId, methodName, JSONObject(options.toMap()))
        // The answer may arrive on another thread, so waitFor polls until the web layer holds one
        // for this callback id. The elvis throws if the wait ended without one.
        Device.waitFor { WebLayer.answer(callbackId) != null }
        return WebLayer.answer(callbackId) ?: throw AssertionError("$pluginId.$methodName got no answer")
    }

    protected val JSONObject.data: JSONObject get() = getJSONObject("data")
    protected val JSONObject.error: String get() = getJSONObject("error").getString("message")

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(target: Any, name: String): T =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T
}
