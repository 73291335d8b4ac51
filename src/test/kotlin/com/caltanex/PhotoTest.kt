/*
 * Drives the photo plugin on a freshly started device. Calls go in through Device.call, which
 * returns a callback id, and the answers are read back from WebLayer by that id, while taps, back
 * presses and picker answers stand in for the user. The tests cover the camera screen from its
 * first layout through capture, retake and use, a camera switch done before the first bind, cancel
 * and back, the library picker, and reading GPS data out of a JPEG's EXIF.
 */
package com.caltanex

import android.Manifest
import android.hardware.Sensor
import android.view.View
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.caltanex.nativeLayer.CameraActivity
import com.caltanex.stubs.Device
import com.caltanex.stubs.WebLayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoTest : AppProcess() {
    private val plugin = "SeekNowPhotoPlugin"

    @Before
    fun start() {
        // Camera and fine location are the only permissions granted here, and every test gets a
        // new app start.
        Device.start(granted = listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    /** A JPEG as a camera writes it, with GPS in its EXIF unless latitude is null. */
    private fun jpeg(latitude: Double? = -33.5, longitude: Double = 151.25): File {
        // The file goes in the app's cache dir, so the library test can hand it to the picker as a
        // plain file URI.
        val file = File.createTempFile("photo", ".jpg", Device.app.cacheDir)
        // ImageIO writes a 64×48 black JPEG with no EXIF GPS tags, which is what the null-latitude
        // case relies on.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        if (latitude != null) {
            ExifInterface(file).apply {
                setLatLong(latitude, longitude)
                // These are EXIF rationals: 120/1 is 120 m of altitude and 9050/100 is 90.5
                // degrees of heading, the values gpsDataIsReadFromThePhotosExif expects back
                // exactly.
                setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "120/1")
                setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, "9050/100")
                saveAttributes()
            }
        }
        return file
    }

    private fun view(name: String): View =
        Device.top.findViewById(Device.app.resources.getIdentifier(name, "id", Device.app.packageName))

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as false, and unlike Device.tap this
     * does not look at the parents' visibility.
     */
    private fun visible(name: String) = view(name).visibility == View.VISIBLE

    @Test
    fun aPhotoFromTheCameraIsTakenAndUsed() {
        // The position and heading are set before getPhoto so that the saved photo's EXIF can be
        // checked against 48.8584, 2.2945 and 271.5 at the end.
        Device.position(48.8584, 2.2945)
        Device.heading(271.5)
        val call = Device.call(plugin, "getPhoto", JSONObject().put("sourceType", "camera").put("showGrid", true).put("preferredOrientation", "landscape"))
        assertTrue(visible("camera_grid_view"))
        assertTrue(visible("camera_preferred_orientation_panel"))
        assertEquals(Device.app.getString(R.string.use_landscape), (view("camera_orientation_instructions") as TextView).text.toString())

        assertTrue(Device.waitFor { visible("camera_flash_controls") }) // once the back camera, which has a flash, is bound
        assertTrue(visible("camera_flash_auto"))
        // Each round taps whichever of the three flash buttons is shown and expects the next one
        // in the cycle auto → off → on → auto, so the loop ends back on auto.
        for (next in listOf("camera_flash_off", "camera_flash_on", "camera_flash_auto")) {
            listOf("camera_flash_auto", "camera_flash_off", "camera_flash_on").first { visible(it) }.let { Device.tap(it) }
            assertTrue(next, visible(next))
        }

        // A tap from auto leaves the flash on off, and that choice must still be shown after
        // switching to the front camera and back.
        Device.tap("camera_flash_auto")
        Device.tap("camera_switch_button")
        // Zoom controls are hidden with INVISIBLE, not GONE, while the front camera is in use.
        assertEquals(View.INVISIBLE, view("camera_zoom_controls").visibility)
        assertTrue(Device.waitFor { !visible("camera_flash_controls") }) // the front camera has none
        Device.tap("camera_switch_button")
        assertTrue(visible("camera_zoom_controls"))
        assertTrue(Device.waitFor { visible("camera_flash_controls") })
        assertTrue(visible("camera_flash_off")) // the flash choice outlasts the switch

        // The camera screen's own compass hears the accelerometer before the magnetometer.
        Device.sense(Sensor.TYPE_ACCELEROMETER, floatArrayOf(0f, 0f, 9.81f))

        Device.tap("camera_capture_button")
        assertTrue(Device.waitFor { visible("camera_use_button") })
        assertTrue(visible("camera_retake_button"))
        // While the taken photo waits for use or retake, capture is disabled; retake re-enables it
        // and hides the use button again.
        assertFalse(view("camera_capture_button").isEnabled)

        Device.tap("camera_retake_button")
        assertTrue(view("camera_capture_button").isEnabled)
        assertFalse(visible("camera_use_button"))

        Device.tap("camera_capture_button")
        assertTrue(Device.waitFor { visible("camera_use_button") })
        Device.tap("camera_use_button")
        // The !! fails the test if no answer arrived, and a path under filesDir shows that the
        // capture was kept in app storage.
        val path = WebLayer.answer(call)!!.data.getString("path")
        assertTrue(path, path.startsWith("file://${Device.app.filesDir}"))
        // getGPSData reads the kept file's EXIF, so the location and heading given before capture
        // must come back within 1e-4 degrees and 0.01 degrees.
        val gps = call(plugin, "getGPSData", "path" to path).data
        assertEquals(48.8584, gps.getDouble("latitude"), 1e-4)
        assertEquals(2.2945, gps.getDouble("longitude"), 1e-4)
        assertEquals(271.5, gps.getDouble("direction"), 0.01)
    }

    @Test
    fun switchingBeforeTheFirstBindStillBindsTheCamera() {
        // The camera activity is built directly rather than through getPhoto, so the clicks can
        // land before the main looper has run.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).create().start().resume()
        val switch = camera.get().findViewById<View>(R.id.camera_switch_button)
        // Two switches end on the back camera; the flash controls showing up is the sign that a
        // bind did happen.
        switch.performClick() // before the main thread has run the first bind
        switch.performClick()
        assertTrue(Device.waitFor { camera.get().findViewById<View>(R.id.camera_flash_controls).visibility == View.VISIBLE })
        camera.pause().stop().destroy()
    }

    @Test
    fun cancelOrBackRejectsTheCall() {
        val cancelled = Device.call(plugin, "getPhoto", JSONObject().put("sourceType", "camera"))
        // Without showGrid or preferredOrientation, the grid is INVISIBLE and the orientation
        // panel is GONE.
        assertEquals(View.INVISIBLE, view("camera_grid_view").visibility)
        assertEquals(View.GONE, view("camera_preferred_orientation_panel").visibility)
        Device.tap("camera_cancel_button")
        // Cancel and the system back press both reject the call with the same message.
        assertEquals("No photo selected", WebLayer.answer(cancelled)!!.error)

        val backed = Device.call(plugin, "getPhoto", JSONObject().put("sourceType", "camera"))
        Device.back()
        assertEquals("No photo selected", WebLayer.answer(backed)!!.error)
    }

    @Test
    fun aPhotoFromTheLibraryIsPicked() {
        val photo = jpeg()
        val picked = Device.call(plugin, "getPhoto", JSONObject().put("sourceType", "library"))
        // Device.pick answers the pending system picker request: a file comes back as RESULT_OK
        // with its URI, and null comes back as RESULT_CANCELED.
        Device.pick(photo)
        assertEquals("file://${photo.path}", WebLayer.answer(picked)!!.data.getString("path"))

        val nothing = Device.call(plugin, "getPhoto", JSONObject().put("sourceType", "library"))
        Device.pick(null)
        assertEquals("No photo selected", WebLayer.answer(nothing)!!.error)
    }

    @Test
    fun gpsDataIsReadFromThePhotosExif() {
        val gps = call(plugin, "getGPSData", "path" to "file://${jpeg(latitude = 40.5, longitude = -75.25).path}").data
        assertEquals(40.5, gps.getDouble("latitude"), 1e-4)
        assertEquals(-75.25, gps.getDouble("longitude"), 1e-4)
        assertEquals(120.0, gps.getDouble("altitude"), 0.0)
        assertEquals(90.5, gps.getDouble("direction"), 0.0)

        // A JPEG without GPS tags gives an error rather than null fields.
        assertEquals("File contains no GSP data", call(plugin, "getGPSData", "path" to "file://${jpeg(latitude = null).path}").error)
        // A call with no path at all is rejected before any file is read.
        assertEquals("Parameter 'path' is missing.", call(plugin, "getGPSData").error)
    }
}
