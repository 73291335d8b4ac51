package com.caltanex.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.exifinterface.media.ExifInterface
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.ImageIO

/**
 * Stand-in for the camera hardware: a back camera with a flash and a front camera without,
 * given to Robolectric's camera manager. A capture (ShadowImageCapture) delivers a JPEG of what
 * the camera sees: the `scene` image, else a plain generated one.
 */
object Cameras {
    var scene: File? = null

    fun install(context: Context) {
        scene = null
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, flash = true))
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, flash = false))
    }

    /**
     * The sensor's frame of the scene as the user holds the device: turned back by the rotation
     * that makes it upright, which goes into the EXIF orientation as CameraX writes it.
     */
    fun capture(frame: Size, rotationDegrees: Int, into: File) {
        val upright = if (rotationDegrees % 180 == 0) frame else Size(frame.height, frame.width)
        val seen = scene?.let { ImageIO.read(it) } ?: BufferedImage(upright.width, upright.height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = Color(135, 180, 220); fillRect(0, 0, upright.width, upright.height) }
        }
        val image = BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            transform(AffineTransform().apply {
                translate(frame.width / 2.0, frame.height / 2.0)
                rotate(Math.toRadians(-rotationDegrees.toDouble()))
                translate(-upright.width / 2.0, -upright.height / 2.0)
            })
            drawImage(seen, 0, 0, upright.width, upright.height, null)
        }
        ImageIO.write(image, "jpg", into)
    }

    private fun characteristics(facing: Int, flash: Boolean): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().apply {
                // The HAL's formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (preview), YCbCr_420_888.
                for (size in listOf(Size(1920, 1440), Size(640, 480), Size(320, 240))) {
                    for (format in listOf(0x21, 0x22, 0x23)) addOutputSize(format, size)
                }
            }.build()
        )
        return characteristics
    }
}

/**
 * The capture that Robolectric's cameras cannot deliver: the bound camera's JPEG, saved as CameraX
 * saves it for an OutputStream output (EXIF orientation and the metadata's location, then the
 * bytes into the stream), and the app's callback run on its executor.
 */
@Implements(ImageCapture::class)
class ShadowImageCapture {
    @RealObject
    private lateinit var imageCapture: ImageCapture

    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val camera = imageCapture.camera
        if (camera == null) {
            executor.execute { callback.onError(ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)) }
            return
        }
        val rotationDegrees = camera.cameraInfo.getSensorRotationDegrees(imageCapture.targetRotation)
        val file = File.createTempFile("capture", ".jpg", Device.app.cacheDir)
        Cameras.capture(imageCapture.attachedSurfaceResolution!!, rotationDegrees, file)
        ExifInterface(file).apply {
            rotate(rotationDegrees)
            options.metadata.location?.let { setGpsInfo(it) }
            saveAttributes()
        }
        options.outputStream!!.write(file.readBytes())
        file.delete()
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(null, ImageFormat.JPEG)) }
    }
}
