/*
 * Runs a full-screen CameraX capture screen that hands one photo back to its caller as the
 * activity result. onStart checks the camera permission and calls startCamera, which binds a
 * preview and an ImageCapture use case to the chosen lens. A shutter tap or volume key calls
 * takePhoto, which writes the JPEG into an in-memory stream; onImageSaved then shows it in a
 * confirm view. From there Use compresses the stream and finishes with RESULT_OK and a "photoUri"
 * extra, Retake brings back the live controls, and Cancel or back finishes with RESULT_CANCELED.
 * An orientation listener keeps the controls, confirm bitmap, capture rotation and orientation
 * mask matched to how the device is held, while flash and preview state live in the CameraState
 * ViewModel and zoom can be saved per lens in shared preferences.
 */
package com.caltanex.nativeLayer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.caltanex.nativeLayer.helpers.CameraGrid
import com.caltanex.nativeLayer.helpers.PhotoFileWriter
import com.caltanex.nativeLayer.helpers.ZoomControls
import com.caltanex.nativeLayer.location.LocationTrackingModel
import com.caltanex.nativeLayer.location.SensorService
import com.caltanex.nativeLayer.models.CameraState
import com.caltanex.nativeLayer.models.ExifMetadata
import com.caltanex.nativeLayer.models.Parameters

import io.sentry.Sentry
import io.sentry.SentryLevel

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

/**
 * Reads its options from intent extras keyed by Parameters values: target width and height, grid,
 * preferred orientation.
 */
class CameraActivity: AppCompatActivity() {

    companion object {
        private const val TAG = "CameraFragment"
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
        private const val SETTINGS_GROUP = "settings"
        /**
         * Read as a string from the "settings" preferences, and saving zoom is on only when it
         * equals "true" exactly; a missing key counts as "false".
         */
        private const val SAVE_ZOOM_KEY = "SAVE_CAMERA_ZOOM"
        private const val CAMERA_GROUP = "camera"
        /**
         * Back and front lenses keep separate saved zoom values, chosen by isFrontFacing at read
         * and write time.
         */
        private const val ZOOM_BACK_KEY = "ZOOM_BACK"
        private const val ZOOM_FRONT_KEY = "ZOOM_FRONT"
        /**
         * takePhoto waits the slow delay, then shows a white flash over the sheet for the fast
         * delay.
         */
        private const val ANIMATION_FAST_MILLIS = 50L
        private const val ANIMATION_SLOW_MILLIS = 100L
        /**
         * A tap on the viewfinder held at least this long locks focus instead of letting it cancel
         * after one second.
         */
        private const val LONG_PRESS_DELAY_MILLIS = 500L
        /**
         * Used as a linear zoom of 0f, the lens's lowest zoom, whenever zoom saving is off or
         * nothing has been saved.
         */
        private const val ZOOM_1X = 0
        /**
         * These only seed largestDimension and smallestDimension; onCreate overwrites both from
         * the intent before any use.
         */
        private const val DEFAULT_TARGET_WIDTH = 960
        private const val DEFAULT_TARGET_HEIGHT = 1280
    }

    /**
     * Scoped to this activity through ViewModelProvider, so it outlives configuration changes;
     * every access is null-safe.
     */
    private var cameraState: CameraState? = null
    /**
     * Assigned only when bindToLifecycle succeeds; zoomTo and switchCameras check cameraReady
     * before touching it.
     */
    private lateinit var camera: Camera
    /**
     * Stays null until the first successful bind, and takePhoto does nothing while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var targetSize: Size

    /**
     * Applied to ImageCapture at each capture and mirrored into cameraState so a rebind restores
     * it.
     */
    private var flashMode = ImageCapture.FLASH_MODE_AUTO

    private lateinit var photoFile: File
    private lateinit var timeStamp: Date

    private var selectedCamera: CameraSelector? = null

    private lateinit var viewFinder: PreviewView
    private lateinit var cameraSwitchButton: ImageButton
    private lateinit var cameraCaptureButton: ImageButton
    private lateinit var cameraFlashControls: FrameLayout
    private lateinit var cameraFlashOff: ImageButton
    private lateinit var cameraFlashOn: ImageButton
    private lateinit var cameraFlashAuto: Button
    private lateinit var cameraZoomControls: ZoomControls
    private lateinit var cameraConfirmPhotoView: ImageView
    private lateinit var cameraUseButton: Button
    private lateinit var cameraRetakeButton: Button
    private lateinit var cameraCancelButton: Button
    private lateinit var cameraGridView: CameraGrid
    private lateinit var cameraFocusImage: ImageView
    private lateinit var cameraFocusLock: TextView
    private lateinit var cameraSheet: View
    private lateinit var orientationMaskPanel: ConstraintLayout
    private lateinit var orientationMaskText: TextView

    /**
     * Set on ACTION_DOWN and compared on ACTION_UP to tell a plain tap from a long press.
     */
    private var touchDownTime = 0L

    private lateinit var orientationEventListener: OrientationEventListener
    /**
     * Holds the last accepted Surface rotation bucket. It starts at ROTATION_0 (0), so a first
     * reading that is already portrait returns early and changes nothing.
     */
    private var previousRotation = 0
    /**
     * Passed to ImageCapture.setTargetRotation at each capture so the saved JPEG matches how the
     * device was held.
     */
    private var targetRotation = 0;

    private lateinit var sensorService: SensorService

    private var currentOrientation: Orientation = Orientation.PORTRAIT
    private var photoUri: Uri? = null

    /**
     * Must agree with selectedCamera; switchCameras always changes the two together.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * Becomes true after the first successful bind and is not reset anywhere in this class.
     */
    private var cameraReady = false
    /**
     * One buffer reused for every capture: takePhoto resets it, CameraX writes the JPEG into it,
     * and confirmPhotoTaken and useStream read it. The 20000 bytes are only an initial capacity;
     * the buffer grows as needed.
     */
    private val imageCaptureStream = ByteArrayOutputStream(20000)

    /**
     * Decoded once per capture. rotateEverything always builds the shown image from this bitmap,
     * not from the image on screen, so its angles are absolute rather than added up across turns.
     */
    private var confirmBitmap: Bitmap? = null
    /**
     * Set when a capture starts and cleared by use, retake or cancel. While it is true, including
     * on the confirm screen, volume keys do not start another capture.
     */
    private var photoInProgress = false

    /**
     * The layout orientation recorded when the last photo was saved; rotateEverything compares it
     * with currentOrientation.
     */
    private var photoSnapOrientation: Orientation = Orientation.PORTRAIT

    /**
     * Both are recomputed in onCreate; targetSize is built from them.
     */
    private var largestDimension = DEFAULT_TARGET_WIDTH
    private var smallestDimension = DEFAULT_TARGET_HEIGHT

    enum class Orientation {
        PORTRAIT, LANDSCAPE_LEFT, LANDSCAPE_RIGHT, UPSIDE_DOWN
    }

    /**
     * Written to cameraState.zoomSetting in onPause.
     */
    private var zoomIndex = ZOOM_1X

    // region Called at start
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        ExifMetadata.loadCache()

        timeStamp = Date()

        // Returns the same CameraState after recreation, so flash and preview state survive a
        // configuration change.
        cameraState = ViewModelProvider(this).get(CameraState::class.java)

        // The smaller of the two requested sides becomes the long side, with a 4:3 short side. For
        // example, a width of 1200 and a height of 1600 give 1200 and 900, so Size(900, 1200).
        // With neither extra set both are 0, and startCamera then sets no target resolution.
        largestDimension = min(getTargetWidth(), getTargetHeight())
        smallestDimension = largestDimension * 3 / 4
        targetSize = Size(smallestDimension, largestDimension)

        cameraSheet = findViewById(R.id.camera_sheet)
        viewFinder = findViewById(R.id.viewFinder)
        cameraSwitchButton = findViewById(R.id.camera_switch_button)
        cameraCaptureButton = findViewById(R.id.camera_capture_button)
        cameraUseButton = findViewById(R.id.camera_use_button)
        cameraRetakeButton = findViewById(R.id.camera_retake_button)
        cameraCancelButton = findViewById(R.id.camera_cancel_button)

        cameraFlashControls = findViewById(R.id.camera_flash_controls)
        cameraFlashOff = findViewById(R.id.camera_flash_off)
        cameraFlashOn = findViewById(R.id.camera_flash_on)
        cameraFlashAuto = findViewById(R.id.camera_flash_auto);
        cameraZoomControls = findViewById(R.id.camera_zoom_controls)
        cameraConfirmPhotoView = findViewById(R.id.camera_confirm_photo_view)
        cameraGridView = findViewById(R.id.camera_grid_view)
        cameraFocusImage = findViewById(R.id.camera_focus)
        cameraFocusLock = findViewById(R.id.camera_focus_lock)
        orientationMaskPanel = findViewById(R.id.camera_preferred_orientation_panel)
        orientationMaskText = findViewById(R.id.camera_orientation_instructions)

        // The listener is created here but only enabled in onResume and disabled in onPause.
        orientationEventListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return

                // Orientation is in degrees clockwise from upright. For example, 90 (turned
                // clockwise) gives ROTATION_270, 180 gives ROTATION_180, 270 gives ROTATION_90,
                // and anything within 44 of 0 or 315 and up gives ROTATION_0.
                val rotation: Int =
                    if (orientation in 45..134) {
                        Surface.ROTATION_270
                    } else if (orientation in 135..224) {
                        Surface.ROTATION_180
                    } else if (orientation in 225..314) {
                        Surface.ROTATION_90
                    } else {
                        Surface.ROTATION_0
                    }

                // Everything below runs only when the bucket changes, so small wobbles inside a
                // bucket do no work.
                if (rotation == previousRotation) return

                previousRotation = rotation

                // Uses the same bucket ranges as above: 45..134 is LANDSCAPE_RIGHT (ROTATION_270)
                // and 225..314 is LANDSCAPE_LEFT (ROTATION_90).
                val layoutOrientation =
                    if (orientation in 45..134) {
                        Orientation.LANDSCAPE_RIGHT
                    } else if (orientation in 135..224) {
                        Orientation.UPSIDE_DOWN
                    } else if (orientation in 225..314) {
                        Orientation.LANDSCAPE_LEFT
                    } else {
                        Orientation.PORTRAIT
                    }

                if (layoutOrientation != currentOrientation) {
                    currentOrientation = layoutOrientation
                    rotateEverything()
                }

                // Must be set before handleOrientationMask, which reads it from cameraState to
                // decide whether to show the mask.
                cameraState?.isLandscape =
                    rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
                targetRotation = rotation
                handleOrientationMask();
            }
        }

        // Created through PhotoFileWriter with the fixed name "photo.jpg".
        photoFile = PhotoFileWriter(this).createOutputFile("photo.jpg")

        sensorService = SensorService(this)

        // Starts in live-capture mode: confirm view and its buttons hidden, cancel and switch
        // shown, grid as the intent asks.
        cameraUseButton.visibility = View.INVISIBLE
        cameraConfirmPhotoView.visibility = View.INVISIBLE
        cameraConfirmPhotoView.setImageDrawable(null)
        cameraRetakeButton.visibility = View.INVISIBLE
        cameraCancelButton.visibility = View.VISIBLE
        cameraSwitchButton.visibility = View.VISIBLE
        cameraFocusLock.visibility = View.INVISIBLE
        cameraGridView.visibility = if(getShowGrid()) View.VISIBLE else View.INVISIBLE

        // The button stays disabled after this; retake is what enables it again.
        cameraCaptureButton.setOnClickListener {
            // Disable button to prevent multiple clicks
            cameraCaptureButton.isEnabled = false

            val captureBegin = System.currentTimeMillis();
            takePhoto()
            val captureEnd = System.currentTimeMillis();

            Log.i(TAG, "timing: takePhoto took ${captureEnd - captureBegin} msecs");
            // Note: need to set isEnabled = true when done.
        }

        cameraRetakeButton.setOnClickListener {
            retake()
        }

        cameraUseButton.setOnClickListener {
            val useMillis1 = System.currentTimeMillis();
            useStream()
            val useMillis2 = System.currentTimeMillis();

            Log.i(TAG, "timing: useStream took ${useMillis2 - useMillis1} msecs");
        }

        cameraCancelButton.setOnClickListener {
            cancelCapture()
        }

        cameraSwitchButton.setOnClickListener {
            switchCameras()
        }

        // Each flash button shows the current mode, and tapping it moves to the next mode: AUTO
        // goes to OFF, OFF to ON, ON to AUTO.
        cameraFlashAuto.setOnClickListener {
            toggleFlashControls(ImageCapture.FLASH_MODE_OFF)
        }

        cameraFlashOff.setOnClickListener {
            toggleFlashControls(ImageCapture.FLASH_MODE_ON)
        }

        cameraFlashOn.setOnClickListener {
            toggleFlashControls(ImageCapture.FLASH_MODE_AUTO)
        }

        // The slider value is applied as linear zoom each time, but it is saved only when the
        // handler reports changing as true.
        cameraZoomControls.setOnZoomChangeHandler { value, changing ->
            zoomTo(value)
            if(changing) {
                saveZoom(value)
            }
        }

        // Sets the back camera before onStart runs, because startCamera dereferences
        // selectedCamera with !!.
        lensFacing = CameraSelector.LENS_FACING_BACK
        selectedCamera = CameraSelector.DEFAULT_BACK_CAMERA;

        // Runs before any orientation reading, with isLandscape treated as false when cameraState
        // has not set it.
        handleOrientationMask();

        // Back press counts as a cancel, the same as cancelCapture.
        onBackPressedDispatcher.addCallback(this) {
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
    }

    // Take a photo on hardware volume button presses
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While a capture or its confirm screen is active, keys get their normal handling and
        // start no photo.
        if(photoInProgress) {
            return super.dispatchKeyEvent(event)
        }

        // Only ACTION_DOWN of either volume key triggers a capture, so one press gives one photo.
        // The event still goes to super afterwards.
        if ((event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) &&
            event.action == KeyEvent.ACTION_DOWN
        ) {
            takePhoto()
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Runs on each start, so returning from the background rebinds the camera.
     */
    override fun onStart() {
        super.onStart()

        if (allPermissionsGranted()) {
            startCamera()
        } else {
            requestAllPermissions()
        }
    }

    /**
     * Stores the current UI state in the ViewModel and stops the orientation listener and sensors
     * until onResume.
     */
    override fun onPause() {
        super.onPause()

        cameraState?.flashSetting = flashMode
        cameraState?.zoomSetting = zoomIndex
        cameraState?.showingPreview = cameraConfirmPhotoView.visibility == View.VISIBLE
        cameraState?.photoUri = photoUri

        orientationEventListener.disable()
        sensorService.stopSensing()
    }

    /**
     * The orientation listener is enabled only on devices that can report orientation; otherwise
     * the layout stays in its starting orientation.
     */
    override fun onResume() {
        super.onResume()

        sensorService.startSensing()

        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        }
    }

    // endregion Called at start

    // region Rotate the entire UI and bitmap preview
    /**
     * Rotates controls and rotates the confirm bitmap to match the current device orientation.
     */
    internal fun rotateEverything() {
        // Controls turn against the device so they read upright. Portrait and upside-down both use
        // 0.
        val rotationDegrees = when (currentOrientation) {
            Orientation.LANDSCAPE_RIGHT -> {
                -90f
            }
            Orientation.LANDSCAPE_LEFT -> {
                90f
            }
            else -> {
                0f
            }
        }

        // Each control animates to an absolute angle over 125 ms, so repeated calls do not add up.
        cameraCancelButton.animate().setDuration(125).rotation(rotationDegrees).start()
        cameraSwitchButton.animate().setDuration(125).rotation(rotationDegrees).start()
        cameraFlashControls.animate().setDuration(125).rotation(rotationDegrees).start()
        cameraRetakeButton.animate().setDuration(125).rotation(rotationDegrees).start()
        cameraUseButton.animate().setDuration(125).rotation(rotationDegrees).start()
        cameraFocusLock.animate().setDuration(125).rotation(rotationDegrees).start()
        cameraZoomControls.rotate(rotationDegrees)

        // The angle turns the confirm bitmap from the orientation it was taken in to the current
        // one. For example, taken in PORTRAIT and now LANDSCAPE_RIGHT gives -90; taken
        // LANDSCAPE_LEFT and now LANDSCAPE_RIGHT gives 180. A matching pair falls to else and
        // gives 0.
        val bitmapRotation = when (currentOrientation) {
            Orientation.LANDSCAPE_RIGHT -> {
                when (photoSnapOrientation) {
                    Orientation.PORTRAIT -> {
                        -90f
                    }
                    Orientation.LANDSCAPE_LEFT -> {
                        180f
                    }
                    Orientation.UPSIDE_DOWN -> {
                        90f
                    }
                    else -> {
                        0f
                    }
                }
            }
            Orientation.LANDSCAPE_LEFT -> {
                when (photoSnapOrientation) {
                    Orientation.PORTRAIT -> {
                        90f
                    }
                    Orientation.LANDSCAPE_RIGHT -> {
                        180f
                    }
                    Orientation.UPSIDE_DOWN -> {
                        -90f
                    }
                    else -> {
                        0f
                    }
                }
            }
            Orientation.PORTRAIT -> {
                when (photoSnapOrientation) {
                    Orientation.LANDSCAPE_LEFT -> {
                        -90f
                    }
                    Orientation.LANDSCAPE_RIGHT -> {
                        90f
                    }
                    Orientation.UPSIDE_DOWN -> {
                        180f
                    }
                    else -> {
                        0f
                    }
                }
            }
            Orientation.UPSIDE_DOWN -> {
                when (photoSnapOrientation) {
                    Orientation.PORTRAIT -> {
                        180f
                    }
                    Orientation.LANDSCAPE_LEFT -> {
                        90f
                    }
                    Orientation.LANDSCAPE_RIGHT -> {
                        -90f
                    }
                    else -> {
                        0f
                    }
                }
            }
        }

        // Before any capture confirmBitmap is null, so the view is given null.
        cameraConfirmPhotoView.setImageBitmap(confirmBitmap?.let { rotate(it, bitmapRotation) })
    }
    // endregion Rotate the entire UI and bitmap preview

    // region Can use button
    private fun toggleFlashControls (newMode: Int) {
        // Exactly one of the three flash buttons is visible for a known mode. A mode outside these
        // three leaves visibility as it was but is still stored.
        when (newMode) {
            ImageCapture.FLASH_MODE_AUTO -> {
                cameraFlashOn.visibility = View.INVISIBLE
                cameraFlashOff.visibility = View.INVISIBLE
                cameraFlashAuto.visibility = View.VISIBLE
            }
            ImageCapture.FLASH_MODE_ON -> {
                cameraFlashOn.visibility = View.VISIBLE
                cameraFlashOff.visibility = View.INVISIBLE
                cameraFlashAuto.visibility = View.INVISIBLE
            }
            ImageCapture.FLASH_MODE_OFF -> {
                cameraFlashOn.visibility = View.INVISIBLE
                cameraFlashOff.visibility = View.VISIBLE
                cameraFlashAuto.visibility = View.INVISIBLE
            }
        }

        flashMode = newMode
        // Kept in the ViewModel at once, so a rebind after a camera switch restores this choice.
        cameraState?.flashSetting = newMode
    }
    // endregion Can use button

    // region Orientation Mask

    // Shows the mask asking for the preferred orientation when the device is held otherwise
    internal fun handleOrientationMask() {
        // Treats a missing ViewModel as portrait.
        val isLandscape = cameraState?.isLandscape ?: false
        val preferredOrientation = getPreferredOrientation()

        // Only "landscape" and "portrait" show the mask, and only when the device is held the
        // other way; any other value, such as the default "any", hides it.
        if (preferredOrientation == "landscape") {
            orientationMaskText.setText(R.string.use_landscape)
            orientationMaskPanel.visibility = if(isLandscape) View.GONE else View.VISIBLE
        } else if (preferredOrientation == "portrait") {
            orientationMaskText.setText(R.string.use_portrait)
            orientationMaskPanel.visibility = if(!isLandscape) View.GONE else View.VISIBLE
        } else {
            orientationMaskPanel.visibility = View.GONE
        }
    }

    // endregion Orientation Mask

    // region State management

    private fun confirmPhotoTaken() {
        // Decodes the captured JPEG bytes into the confirm bitmap, then switches the screen into
        // confirm mode.
        val startImpl = System.currentTimeMillis()
        val bytes = imageCaptureStream.toByteArray()

        // The decoded image is always turned 90 degrees. A front camera in PORTRAIT or UPSIDE_DOWN
        // adds 180, so it turns 270; in landscape, and for the back camera, it turns 90.
        val flipRotation = 90f
        var flipY = if(isFrontFacing()) {
            when (currentOrientation) {
                Orientation.LANDSCAPE_RIGHT -> {
                    0f
                }
                Orientation.LANDSCAPE_LEFT -> {
                    0f
                }
                Orientation.PORTRAIT -> {
                    180f
                }
                Orientation.UPSIDE_DOWN -> {
                    180f
                }
            }
        } else 0f;

        var imagePreviewBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        imagePreviewBitmap = rotate(imagePreviewBitmap, flipRotation + flipY)

        // Kept so rotateEverything can re-rotate it from scratch when the device turns.
        confirmBitmap = imagePreviewBitmap

        val endImpl = System.currentTimeMillis()
        Log.i(TAG, "timing: Creating bitmap from stream took ${endImpl - startImpl} msecs")

        // Hide camera controls
        viewFinder.visibility = View.INVISIBLE
        // The capture and flash controls are dimmed and disabled rather than hidden; retake undoes
        // each change made here.
        cameraCaptureButton.alpha = 0.5f
        cameraCaptureButton.isEnabled = false
        cameraFlashControls.alpha = 0.5f
        cameraFlashControls.isEnabled = false
        cameraZoomControls.visibility = View.INVISIBLE
        cameraCancelButton.visibility = View.INVISIBLE
        cameraSwitchButton.visibility = View.INVISIBLE
        cameraGridView.visibility = View.INVISIBLE

        cameraConfirmPhotoView.visibility = View.VISIBLE
        cameraUseButton.visibility = View.VISIBLE
        cameraRetakeButton.visibility = View.VISIBLE

        val startCCP = System.currentTimeMillis()
        cameraConfirmPhotoView.setImageBitmap(confirmBitmap)
        val endCCP = System.currentTimeMillis()
        Log.i(TAG, "timing: Setting confirm bitmap took ${endCCP - startCCP} msecs")
    }

    /**
     * Compresses the same bytes the confirm view showed and returns them as the "photoUri" extra
     * with RESULT_OK.
     */
    private fun useStream() {
        photoInProgress = false
        val uri = PhotoFileWriter(this).compressStream(imageCaptureStream)
        // Setting the result and finishing are posted to the main looper, after compression has
        // returned.
        Handler(Looper.getMainLooper()).post {
            val intent = Intent()
            intent.putExtra("photoUri", uri)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Reverses confirmPhotoTaken. Zoom controls come back only for the back camera, and the grid
     * only if the intent asked for it.
     */
    private fun retake() {
        // Show camera controls
        cameraRetakeButton.visibility = View.INVISIBLE
        cameraUseButton.visibility = View.INVISIBLE

        cameraCaptureButton.alpha = 1f
        cameraCaptureButton.isEnabled = true
        cameraCancelButton.visibility = View.VISIBLE
        cameraSwitchButton.visibility = View.VISIBLE
        cameraFlashControls.alpha = 1f
        cameraFlashControls.isEnabled = true
        cameraZoomControls.visibility = if(isFrontFacing()) View.INVISIBLE else View.VISIBLE
        cameraGridView.visibility = if(getShowGrid()) View.VISIBLE else View.INVISIBLE

        viewFinder.visibility = View.VISIBLE
        cameraConfirmPhotoView.visibility = View.INVISIBLE

        // Clears the stored uri so onPause does not save one from a rejected photo.
        photoUri = null

        photoInProgress = false
    }

    private fun cancelCapture() {
        photoInProgress = false

        setResult(RESULT_CANCELED, Intent())
        finish()
    }
    // endregion State management

    private fun zoomTo(scale: Float) {
        // Slider changes that arrive before the first bind are dropped, since camera is not yet
        // assigned.
        if(!cameraReady) {
            return
        }
        // CameraX linear zoom runs from 0 to 1 across the lens's range; 0 is the widest.
        camera.cameraControl.setLinearZoom(scale)
    }

    private fun isFrontFacing(): Boolean {
        return lensFacing == CameraSelector.LENS_FACING_FRONT
    }

    /**
     * Flips lensFacing and selectedCamera together, then rebinds. Zoom controls show only on the
     * back camera, and the focus-lock label is hidden either way.
     */
    private fun switchCameras() {
        if(isFrontFacing()) {
            lensFacing = CameraSelector.LENS_FACING_BACK
            selectedCamera = CameraSelector.DEFAULT_BACK_CAMERA

            cameraZoomControls.visibility = View.VISIBLE
            cameraFocusLock.visibility = View.INVISIBLE
        } else {
            lensFacing = CameraSelector.LENS_FACING_FRONT
            selectedCamera = CameraSelector.DEFAULT_FRONT_CAMERA

            cameraZoomControls.visibility = View.INVISIBLE
            cameraFocusLock.visibility = View.INVISIBLE
            // Called on the back camera just before it is replaced, so a locked focus does not
            // persist; before the first bind there is no camera yet.
            if (cameraReady) camera.cameraControl.cancelFocusAndMetering()
        }

        // startCamera unbinds everything first, so the old lens is released before the new one
        // binds.
        startCamera()
    }

    private fun allowsSaveZoom(): Boolean {
        return getSharedPreferences(SETTINGS_GROUP, Context.MODE_PRIVATE).getString(
            SAVE_ZOOM_KEY,
            "false"
        ) == "true"
    }

    /**
     * Does nothing unless zoom saving is on. Writes under the key for the lens in use when it is
     * called.
     */
    private fun saveZoom(value: Float) {
        if (!allowsSaveZoom()) return
        val key = if (isFrontFacing()) ZOOM_FRONT_KEY else ZOOM_BACK_KEY
        val sharedPreferences = getSharedPreferences(CAMERA_GROUP, Context.MODE_PRIVATE)
        with(sharedPreferences.edit()) {
            putFloat(key, value)
            apply()
        }
    }

    /**
     * Returns 0f when saving is off or nothing has been saved for the current lens.
     */
    private fun getZoom(): Float {
        if (!allowsSaveZoom()) return ZOOM_1X.toFloat()
        val key = if (isFrontFacing()) ZOOM_FRONT_KEY else ZOOM_BACK_KEY
        val sharedPreferences = getSharedPreferences(CAMERA_GROUP, Context.MODE_PRIVATE)
        return sharedPreferences.getFloat(
            key,
            ZOOM_1X.toFloat()
        )
    }

    /*
     *
     * CameraX setup
     *
     */

    private fun startCamera() {
        // Binding runs in a listener on the main executor once the provider future completes, so
        // this returns before the camera is ready.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            // Clearing earlier bindings lets this method serve both first start and lens
            // switching.
            cameraProvider.unbindAll()

            // Preview
            val preview = Preview.Builder()
                .build()

            preview.setSurfaceProvider(viewFinder.surfaceProvider)

            val imageCaptureBuilder = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)

            // When no target size was requested both dimensions are 0 and CameraX picks the
            // resolution.
            if (largestDimension > 0 && smallestDimension > 0) {
                imageCaptureBuilder.setTargetResolution(targetSize)
            }

            imageCapture = imageCaptureBuilder.build()

            try {
                // Binds to the activity lifecycle, so CameraX opens and closes the camera with
                // start and stop.
                camera = cameraProvider.bindToLifecycle(
                    this, selectedCamera!!,
                    preview, imageCapture
                )

                cameraReady = true
                // Flash controls show only if the bound lens has a flash unit.
                cameraFlashControls.visibility = if(camera.cameraInfo.hasFlashUnit()) View.VISIBLE else View.INVISIBLE
                // Restores the last chosen flash mode, or AUTO when nothing is stored.
                toggleFlashControls(cameraState?.flashSetting ?: ImageCapture.FLASH_MODE_AUTO)

                // Gesture handling is installed only for the back camera; switching back to it
                // installs a fresh touch listener.
                if(!isFrontFacing()) {
                    setupTapToFocusAndPinchToZoom()
                }

                // Restore the saved zoom shortly after the camera is bound
                Handler(Looper.getMainLooper()).postDelayed({
                    // getZoom runs when the delayed block fires, so it uses the lens in effect at
                    // that moment.
                    val savedZoom = getZoom()
                    camera.cameraControl.setLinearZoom(savedZoom)
                    cameraZoomControls.showZoomingState()
                    cameraZoomControls.updateZoomValue(savedZoom)
                    cameraZoomControls.showCustomState()
                }, 125)

            } catch (exc: Exception) {
                // Any binding failure is reported and ends the activity as a cancel.
                Log.e(TAG, "Use case binding failed", exc)
                Sentry.captureException(exc)
                cancelCapture()
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Does nothing if no ImageCapture is bound yet.
     */
    private fun takePhoto() {
        imageCapture?.let { imageCapture ->
            photoInProgress = true
            // Whether a tap or a volume key began it, no second capture starts until this one ends.
            cameraCaptureButton.isEnabled = false
            // Rotation and flash are applied per shot, so orientation changes and flash choices
            // made since binding take effect.
            imageCapture.setTargetRotation(targetRotation)
            imageCapture.setFlashMode(flashMode)
            // Empties the shared buffer so the new JPEG does not follow the previous one's bytes.
            imageCaptureStream.reset()

            val metadata = ImageCapture.Metadata()
            // Attaches the last location from LocationTrackingModel when there is one; otherwise
            // the metadata carries no location.
            if (getLastLocation() != null) {
                metadata.location = getLastLocation()
            }

            // Set up image capture listener, which is triggered after photo has
            // been taken
            val outputOptions =
                ImageCapture.OutputFileOptions.Builder(imageCaptureStream).setMetadata(metadata)
                    .build()
            // Both callbacks run on the main executor, so they can update views directly.
            imageCapture.takePicture(
                outputOptions, ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {

                    // A failed capture is reported and ends the activity as a cancel instead of
                    // returning to live mode.
                    override fun onError(exc: ImageCaptureException) {
                        Sentry.captureMessage("Photo capture failed: ${exc.message}", SentryLevel.ERROR)
                        cancelCapture()
                    }

                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        val startConversion = System.currentTimeMillis()
                        // At this point the stream holds the full JPEG.
                        confirmPhotoTaken()
                        val endConversion = System.currentTimeMillis()
                        val timeElapsed = (endConversion - startConversion);

                        camera.cameraControl.enableTorch(false);

                        // Recorded after the confirm bitmap is built, and used as the reference
                        // for every later rotateEverything call.
                        photoSnapOrientation = currentOrientation

                        Log.i(TAG, "timing: confirmByOutputStream took $timeElapsed msecs")
                    }
                }
            )

            // Display flash animation to indicate that photo was captured
            cameraSheet.postDelayed({
                // Shows the white flash 100 ms after the capture starts and clears it 50 ms later,
                // whatever the capture's outcome.
                cameraSheet.foreground = ColorDrawable(Color.WHITE)
                cameraSheet.postDelayed(
                    { cameraSheet.foreground = null }, ANIMATION_FAST_MILLIS
                )
            }, ANIMATION_SLOW_MILLIS)

        }
    }

    /**
     * Feeds multi-touch events to a scale detector for pinch zoom and treats single-finger lifts
     * as tap-to-focus.
     */
    private fun setupTapToFocusAndPinchToZoom() {
        // Shared by the touch listener's cases: reset on ACTION_DOWN, set once a second finger
        // lands, and checked on ACTION_UP.
        var isTwoFingered = false
        val scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                if(isFrontFacing()) {
                    return false
                }

                this@CameraActivity.cameraZoomControls.showZoomingState()
                // Returning false on the front camera makes the detector ignore the gesture.
                return super.onScaleBegin(detector)
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                if(isFrontFacing()) {
                    return
                }

                // onScale has already set the ratio, within the camera's range; when the gesture
                // ends, the slider shows it and the resulting linear zoom is saved.
                this@CameraActivity.cameraZoomControls.updateZoomValue(
                    this@CameraActivity.camera.cameraInfo.zoomState.value!!.linearZoom);

                this@CameraActivity.cameraZoomControls.showCustomState()

                // Saved only if zoom saving is on; saveZoom checks this itself.
                this@CameraActivity.camera.cameraInfo.zoomState.value?.let { state ->
                    saveZoom(state.linearZoom)
                }

                super.onScaleEnd(detector)
            }

            // Scales the current zoom ratio by the gesture's factor each step and clamps it to the
            // lens range.
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                if(isFrontFacing()) {
                    return false
                }

                val state: ZoomState? =
                    camera.cameraInfo.zoomState.value

                if (state != null) {
                    // For example, a ratio of 2.0 with a scale factor of 1.1 asks for 2.2; if the
                    // lens maximum is 8.0 and the request is 9.0, it is clamped to 8.0.
                    val desiredZoom = state.zoomRatio * detector.scaleFactor
                    val boundedZoom =
                        max(state.minZoomRatio, min(state.maxZoomRatio, desiredZoom))

                    camera.cameraControl.setZoomRatio(boundedZoom) // Zooms relative to current function
                    // Passes the linear zoom from the state read before this step's new ratio.
                    this@CameraActivity.cameraZoomControls.updateZoomValue(state.linearZoom);
                }

                return true
            }
        })

        // Scale OnTouch
        viewFinder.setOnTouchListener { view: View, event: MotionEvent ->
            if(isFrontFacing()) {
                return@setOnTouchListener true
            }

            // Masking the action makes ACTION_POINTER_DOWN match whichever pointer index went
            // down.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    isTwoFingered = false
                    touchDownTime = System.currentTimeMillis()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A lift after a pinch finishes the scale gesture instead of starting a focus.
                    if (isTwoFingered) {
                        scaleDetector.onTouchEvent(event)
                    } else {
                        // Trigger AutoFocus
                        val meteringPointFactory = viewFinder.meteringPointFactory
                        // Touch coordinates are in viewfinder space, which is what its metering
                        // point factory expects.
                        val focusPoint = meteringPointFactory.createPoint(event.x, event.y)
                        val action = FocusMeteringAction.Builder(focusPoint)
                        // For example, a finger held for 600 ms locks focus; one held for 200 ms
                        // lets it cancel after one second.
                        val isLocked =
                            (System.currentTimeMillis() - touchDownTime) >= LONG_PRESS_DELAY_MILLIS

                        if (isLocked) {
                            cameraFocusLock.visibility = View.VISIBLE
                            action.disableAutoCancel()
                        } else {
                            action.setAutoCancelDuration(1, TimeUnit.SECONDS)
                            cameraFocusLock.visibility = View.INVISIBLE
                        }

                        val focusLayout = findViewById<View>(R.id.camera_focus_layout)

                        // The ring first shows at 1.5 times its size without animating; when
                        // metering completes it is shown again at 1.0 and shrinks away.
                        this.showFocus(getRelativePosition(focusLayout, event), 1.5f, false)

                        camera.cameraControl
                            .startFocusAndMetering(action.build())
                            .addListener({
                                val focusLayout = findViewById<View>(R.id.camera_focus_layout)
                                this.showFocus(getRelativePosition(focusLayout, event), 1.0f)
                            }, ContextCompat.getMainExecutor(this))
                    }
                    true
                }
                // Only a second finger marks the gesture as a pinch.
                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (event.pointerCount > 1) {
                        isTwoFingered = true
                        scaleDetector.onTouchEvent(event)
                    }
                    true
                }
                // Single-finger moves are consumed but do nothing.
                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount > 1) {
                        scaleDetector.onTouchEvent(event)
                    }
                    true
                }
                else -> {
                    // Other actions, such as a second finger lifting, return false.
                    false
                }
            }
        }
    }

    // Translates the touch's screen coordinates into coordinates relative to the given view.
    // In this case, using the view finder touch and translating to an unrelated layout.
    private fun getRelativePosition(v: View, event: MotionEvent): Point? {
        // For example, a touch at raw x 500 on a layout whose left edge is at screen x 100 gives x
        // 400.
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        val x: Float = event.rawX - location[0]
        val y: Float = event.rawY - location[1]
        return Point(x.toInt(), y.toInt())
    }

    /**
     * Does nothing for a null point.
     */
    private fun showFocus(coords: Point?, scaleValue: Float = 1.0f, doAnimate: Boolean = true) {
        if(coords == null) {
            return
        }

        cameraFocusImage.visibility = View.VISIBLE
        // Subtracting half the image size centres the ring on the touch point.
        cameraFocusImage.translationY = coords.y.toFloat() - cameraFocusImage.height / 2;
        cameraFocusImage.translationX = coords.x.toFloat() - cameraFocusImage.width / 2;
        cameraFocusImage.scaleX = 1.0f;
        cameraFocusImage.scaleY = 1.0f;

        // Without animation the ring stays visible at the given scale; with it, the ring shrinks
        // to 0.2 and is then hidden.
        if(doAnimate) {
            cameraFocusImage.animate()
                .setInterpolator(LinearInterpolator())
                .scaleX(0.2f)
                .scaleY(0.2f)
                .withEndAction {
                    cameraFocusImage.visibility = View.INVISIBLE;
                }.start();
        }
    }

    /*
     *
     * Permissions handling
     *
     */

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        // Only the camera permission is required, since REQUIRED_PERMISSIONS holds just that one.
        ContextCompat.checkSelfPermission(
            this, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * If permission is refused the activity ends as a cancel; if granted, the camera starts.
     */
    private fun requestAllPermissions() {
        val requestPermissions =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                if (allPermissionsGranted()) {
                    startCamera()
                } else {
                    Log.i(
                        TAG,
                        "User did not give permission to either use the camera or get their location."
                    )
                    cancelCapture()
                }
            }

        requestPermissions.launch(REQUIRED_PERMISSIONS)
    }

    private fun getImageType(): String {
        return intent.getStringExtra(Parameters.IMAGE_TYPE.value) ?: "jpeg"
    }

    private fun getQuality(): Int {
        return intent.getIntExtra(Parameters.QUALITY.value, 80)
    }

    /**
     * Defaults to 0 when the extra is missing, and a 0 here leads to no target resolution in
     * startCamera.
     */
    private fun getTargetWidth(): Int {
        return intent.getIntExtra(Parameters.TARGET_WIDTH.value, 0)
    }

    private fun getTargetHeight(): Int {
        return intent.getIntExtra(Parameters.TARGET_HEIGHT.value, 0)
    }

    /**
     * Defaults to "any", which keeps the orientation mask hidden.
     */
    private fun getPreferredOrientation(): String {
        return intent.getStringExtra(Parameters.PREFERRED_ORIENTATION.value) ?: "any"
    }

    /**
     * Checked on create and on retake, so the grid follows this extra both times.
     */
    private fun getShowGrid(): Boolean {
        return intent.getBooleanExtra(Parameters.GRID.value, false)
    }

    private fun getLastLocation(): Location? {
        // Reads the current value from LocationTrackingModel, which may be null.
        return LocationTrackingModel.lastLocation.value
    }

    private fun getAzimuth(): Double {
        // Returns 0.0 when no heading has been recorded.
        return LocationTrackingModel.heading.value ?: 0.0
    }
}
