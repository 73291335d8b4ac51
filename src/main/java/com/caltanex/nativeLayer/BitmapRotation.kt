package com.caltanex.nativeLayer

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * A copy of the bitmap turned clockwise by the given degrees.
 */
fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
