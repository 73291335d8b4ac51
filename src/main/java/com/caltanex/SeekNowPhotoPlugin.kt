/*
 * Launches a camera or photo-library activity for a JavaScript call and returns the chosen photo's
 * URI, and separately reads GPS EXIF data from a given URI. getPhoto packs its options into intent
 * extras keyed by Parameters values, then startActivityForResult routes the activity's result by
 * name to photoSelectionResult, which resolves the same call. getGPSData reads metadata through
 * the host activity's ContentResolver.
 */
package com.caltanex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.caltanex.nativeLayer.CameraActivity
import com.caltanex.nativeLayer.PhotoLibraryActivity
import com.caltanex.nativeLayer.models.ExifMetadata
import com.caltanex.nativeLayer.models.Parameters
import io.sentry.Sentry

@CapacitorPlugin(
    name = "SeekNowPhotoPlugin",
    permissions = [
        Permission(
            alias = "location",
            strings = [
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ],
        ),
    ],
)
class SeekNowPhotoPlugin : Plugin() {
    @PluginMethod
    fun getPhoto(call: PluginCall) {
        // Defaults apply when the caller omits a value: sourceType camera, quality 50 and a 1280
        // by 1280 target size.
        val source = call.getString("sourceType", "camera")
        val quality = call.getFloat("quality", 50f)
        val targetWidth = call.getInt("targetWidth", 1280)
        val targetHeight = call.getInt("targetHeight", 1280)

        if (source == "camera") {
            // The camera intent also carries grid and preferred orientation, read from the call
            // under the same key names as the extras and defaulting to false and "any". The image
            // type is fixed to jpeg.
            val i = Intent(context, CameraActivity::class.java)
            i.putExtra(Parameters.QUALITY.value, quality)
            i.putExtra(Parameters.IMAGE_TYPE.value, "jpeg")
            i.putExtra(Parameters.TARGET_WIDTH.value, targetWidth)
            i.putExtra(Parameters.TARGET_HEIGHT.value, targetHeight)
            i.putExtra(Parameters.GRID.value, call.getBoolean(Parameters.GRID.value, false))
            i.putExtra(Parameters.PREFERRED_ORIENTATION.value, call.getString(Parameters.PREFERRED_ORIENTATION.value, "any"))
            // This string must match the name of the @ActivityCallback method below, because
            // Capacitor finds the result handler by that name.
            startActivityForResult(call, i, "photoSelectionResult")
        } else if (source == "library") {
            // The library intent gets the same quality, type and size extras as the camera intent
            // but no grid or orientation.
            val i = Intent(context, PhotoLibraryActivity::class.java)
            i.putExtra(Parameters.QUALITY.value, quality)
            i.putExtra(Parameters.IMAGE_TYPE.value, "jpeg")
            i.putExtra(Parameters.TARGET_WIDTH.value, targetWidth)
            i.putExtra(Parameters.TARGET_HEIGHT.value, targetHeight)
            startActivityForResult(call, i, "photoSelectionResult")
        }
    }

    @ActivityCallback
    private fun photoSelectionResult(
        call: PluginCall,
        result: ActivityResult,
    ) {
        // Any result code other than RESULT_OK, including a user cancel, rejects the call.
        if (result.resultCode != Activity.RESULT_OK) {
            call.reject("No photo selected")
            return
        }

        // The launched activity returns the photo's Uri under the extra key "photoUri"; its string
        // form is what JavaScript receives as "path".
        val uri = result.data?.extras?.get("photoUri") as Uri

        val photo = JSObject()
        photo.put("path", uri.toString())
        call.resolve(photo)
    }

    @PluginMethod
    fun getGPSData(call: PluginCall) {
        // Expects a URI string, such as the path that getPhoto resolves with.
        val p = call.getString("path")
        if (p == null) {
            call.reject("Parameter 'path' is missing.")
            return
        }

        try {
            val resolver = bridge.activity.contentResolver
            val uri = Uri.parse(p)
            val data = ExifMetadata(resolver, uri).gpsData()

            val latitude = data.latitude
            val longitude = data.longitude
            // Coordinates of exactly 0.0 and 0.0 are taken to mean no GPS data, so a photo really
            // taken at that point is rejected too.
            if (latitude == 0.0 && longitude == 0.0) {
                call.reject("File contains no GSP data")
                return
            }

            val gps = JSObject()
            gps.put("latitude", latitude)
            gps.put("longitude", longitude)
            gps.put("altitude", data.altitude)
            gps.put("direction", data.direction)
            call.resolve(gps)
        } catch (ex: Exception) {
            Sentry.captureException(ex)
            call.reject(ex.toString())
        }
    }
}
