package com.caltanex.nativeLayer.helpers

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.caltanex.nativeLayer.location.LocationTrackingModel
import com.caltanex.nativeLayer.models.ExifMetadata
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes captured photos into the app's own storage.
 */
class PhotoFileWriter(private val context: Context) {

    fun createOutputFile(name: String): File {
        val dir = File(context.filesDir, "photos").apply { mkdirs() }
        return File(dir, name)
    }

    /**
     * Compresses the captured JPEG into a new file and copies the capture's EXIF into it, GPS
     * included, with the compass heading as the image direction.
     */
    fun compressStream(stream: ByteArrayOutputStream): Uri {
        val bytes = stream.toByteArray()
        val capture = createOutputFile("capture.jpg").apply { writeBytes(bytes) }
        val output = createOutputFile("photo_${System.currentTimeMillis()}.jpg")
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }

        val heading = LocationTrackingModel.heading.value
        val target = ExifInterface(output)
        ExifMetadata(context.contentResolver, Uri.fromFile(capture), heading).copyInto(target, heading)
        target.saveAttributes()
        capture.delete()
        return Uri.fromFile(output)
    }
}
