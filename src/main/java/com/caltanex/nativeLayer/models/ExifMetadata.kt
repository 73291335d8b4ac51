/*
 * Reads a photo's EXIF attributes through ExifInterface and exposes them as strings with fallback
 * values, plus parsed GPS numbers and text summaries. The secondary constructor loads the
 * attributes from a content Uri, can write a heading as the GPS image direction, and fills the
 * shared companion list of TAG_ constants if it is still empty. copyInto walks that list, so
 * either the constructor or loadCache must have filled it first. An instance made with the
 * no-argument constructor has no exif, so its getters throw until none is set.
 */
package com.caltanex.nativeLayer.models

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import android.util.Rational
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KProperty0
import kotlin.reflect.full.staticProperties
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExifMetadata {

    private lateinit var exif: ExifInterface

    constructor()
    constructor(contentResolver: ContentResolver, uri: Uri, heading: Double? = null) {
        // The attributes are read in full here, so the stream is closed right after.
        contentResolver.openInputStream(uri)?.use {
            exif = ExifInterface(it)
        } ?: run {
            // A null stream from the resolver ends construction here, so a built instance always
            // has exif set.
            throw IOException("File not found")
        }
        heading?.let {
            // The magnitude is kept to two decimals as a rational, e.g. -123.456 gives 12346 and
            // "12346/100"; the sign is dropped.
            val roundedHeading = (abs(it) * 100).roundToInt()
            val headingAttribute = "$roundedHeading/100"
            exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION,headingAttribute)
        }

        // Reflection over ExifInterface is costly, so it runs only when loadCache has not already
        // filled the list.
        propsCache ?: run {
            propsCache = ExifInterface::class.staticProperties.filter { it.name.startsWith("TAG_") }
        }
    }

    /**
     * Copies each known tag that has a value here into target, skipping absent tags; any exception
     * for one tag is swallowed so the rest still copy. Throws if propsCache is still null.
     */
    fun copyInto(target: ExifInterface, heading: Double?) {
        propsCache!!.forEach { staticProp ->
            try {
                // A TAG_ constant that is not a String fails this cast and is skipped by the outer
                // catch.
                val tag = staticProp.get() as String
                try {
                    exif.getAttribute(tag)?.let { value ->
                        target.setAttribute(tag, value)
                    }
                }
                catch (e: Exception) {}
            }
            catch (e: Exception) {
            }
        }
    }

    companion object {
        // The TAG_* constants of ExifInterface, used to copy every known attribute
        var propsCache: List<KProperty0<*>>? = null

        /**
         * Returns at once and fills the list on a background coroutine, so a caller right after
         * may still see null.
         */
        fun loadCache() {
            GlobalScope.launch {
                if (propsCache == null) {
                    Log.e("EXIF", "Beginning to load the EXIF cache")
                    propsCache = ExifInterface::class.staticProperties.filter { it.name.startsWith("TAG_") }
                    Log.e("EXIF", "Cache has been loaded.")
                }
            }
        }
    }

    val version: String
        get() = exif.getAttribute(ExifInterface.TAG_EXIF_VERSION) ?: "Unknown"
    val imageWidth: String
        get() = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) ?: "0"
    val imageLength: String
        get() = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) ?: "0"
    val colorSpace: String
        get() = exif.getAttribute(ExifInterface.TAG_COLOR_SPACE) ?: "Unknown"
    val aperture: String
        get() = exif.getAttribute(ExifInterface.TAG_APERTURE_VALUE) ?: "Unknown"
    val fNumber: String
        get() = exif.getAttribute(ExifInterface.TAG_F_NUMBER) ?: "Unknown"
    val iso: String
        get() = exif.getAttribute(ExifInterface.TAG_ISO_SPEED) ?: "Unknown"
    val whiteBalance: String
        get() = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) ?: "Unknown"
    val exposureMode: String
        get() = exif.getAttribute(ExifInterface.TAG_EXPOSURE_MODE) ?: "Unknown"
    val exposureTime: String
        get() = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) ?: "Unknown"
    val brightness: String
        get() = exif.getAttribute(ExifInterface.TAG_BRIGHTNESS_VALUE) ?: "Unknown"
    val focalLength: String
        get() = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) ?: "Unknown"
    val latitude: String
        get() = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) ?: "Unknown"
    val latitudeRef: String
        get() = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) ?: ""
    val longitude: String
        get() = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) ?: "Unknown"
    val longitudeRef: String
        get() = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) ?: ""
    val altitude: String
        get() = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) ?: "Unknown"
    val altitudeRef: String
        get() = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) ?: "?"
    /**
     * Unlike the other getters these return null when the tag is missing.
     */
    val bearing :String?
        get() = exif.getAttribute(ExifInterface.TAG_GPS_DEST_BEARING)
    val bearingRef:String?
        get() = exif.getAttribute(ExifInterface.TAG_GPS_DEST_BEARING_REF)

    /**
     * Changes only the attributes held in memory by this instance, which copyInto then passes on.
     */
    fun setAttribute(tag:String, value:String?){
        exif.setAttribute(tag,value)
    }


    val orientation: String
        get() = exif.getAttribute(ExifInterface.TAG_ORIENTATION)?: "0"

    val direction: String
        get() = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION)?: "Unknown"


    fun gpsInfo(): String {
        val gpsData = gpsData()
        return "Latitude = ${gpsData.latitude}\n" +
                "Longitude = ${gpsData.longitude}\n" +
                "Altitude = ${gpsData.altitude}\n" +
                "Direction = ${gpsData.direction}"
    }

    fun gpsData(): GPSData {
        // Any reference other than "N" or "E", including a missing one, makes the value negative.
        val latitudeDouble =
            convertDMSToDouble(latitude, if (latitudeRef == "N") 1 else -1)
        val longitudeDouble =
            convertDMSToDouble(longitude, if (longitudeRef == "E") 1 else -1)
        // A missing tag gives "Unknown", which does not split into two parts and so becomes 0.0.
        val altitudeDouble = convertRationalToDouble(altitude)
        val directionDouble = convertRationalToDouble(direction)
        return GPSData(latitudeDouble, longitudeDouble, altitudeDouble, directionDouble)
    }

    /**
     * Returns 0.0 unless there is exactly one slash; parts that are not integers throw
     * NumberFormatException.
     */
    private fun convertRationalToDouble(rat: String): Double { // format is numerator/denominator, e.g. 65/2
        val parts = rat.split("/")
        if (parts.size != 2) return 0.0
        return Rational(parts[0].toInt(), parts[1].toInt()).toDouble()
    }

    /**
     * Degrees and minutes keep only their numerators, while seconds are divided; e.g.
     * "40/1,26/1,4632/100" with direction -1 gives -(40 + 26/60 + 46.32/3600) ≈ -40.4462.
     */
    private fun convertDMSToDouble(dms: String, direction: Int): Double {
        val parts = dms.split(",")
        if (parts.size != 3) return 0.0
        val dd = parts[0].split("/")[0].toDouble()
        val mm = parts[1].split("/")[0].toDouble()
        val secondsPart = parts[2].split("/")
        if (secondsPart.size != 2) return 0.0
        val ss = secondsPart[0].toDouble() / secondsPart[1].toDouble()
        return (dd + mm/60 + ss/3600) * direction
    }



    /**
     * Values are raw EXIF strings, so focal length reads like "4500/1000 mm".
     */
    fun exifInfo(): String {
        return "EXIF Version = $version\n" +
                "Orientation = ${orientation}\n" +
                "Color Space = $colorSpace\n" +
                "Aperture Value = $aperture\n" +
                "F Number = $fNumber\n" +
                "White Balance = $whiteBalance\n" +
                "Exposure Mode = $exposureMode\n" +
                "Exposure Time = $exposureTime\n" +
                "Brightness = $brightness\n" +
                "Focal Length = $focalLength mm\n" +
                "ISO = $iso\n" +
                "Image Width = $imageWidth\n" +
                "Image Length = $imageLength"
    }


    data class GPSData(val latitude: Double, val longitude: Double, val altitude: Double, val direction: Double)


}
