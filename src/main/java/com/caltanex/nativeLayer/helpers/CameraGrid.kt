/*
 * Paints the two inner vertical and two inner horizontal lines in translucent white on every draw,
 * computing their positions from the view's current size.
 */
package com.caltanex.nativeLayer.helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws a three-by-three grid over the camera preview.
 */
class CameraGrid(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint().apply {
        color = Color.argb(160, 255, 255, 255)
        strokeWidth = 2f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 1..2) {
            // For a 900-pixel-wide view, i = 1 and i = 2 give x = 300 and 600. Dividing by 3f
            // keeps fractions such as 333.33 when the width is not a multiple of three.
            val x = width * i / 3f
            val y = height * i / 3f
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
        }
    }
}
