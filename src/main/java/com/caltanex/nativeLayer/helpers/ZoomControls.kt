package com.caltanex.nativeLayer.helpers

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * A zoom slider with a label. The handler gets the linear zoom (0 to 1) the user picks, and true
 * once the user lets go, the change to keep.
 */
class ZoomControls(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val label = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }
    private val slider = SeekBar(context).apply { max = 100 }
    private var onZoomChange: ((Float, Boolean) -> Unit)? = null

    init {
        orientation = VERTICAL
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(slider, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                showLabel()
                if (fromUser) onZoomChange?.invoke(value(), false)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = showZoomingState()

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onZoomChange?.invoke(value(), true)
                showCustomState()
            }
        })
        showLabel()
    }

    fun setOnZoomChangeHandler(handler: (Float, Boolean) -> Unit) {
        onZoomChange = handler
    }

    fun rotate(degrees: Float) {
        label.animate().setDuration(125).rotation(degrees).start()
    }

    fun updateZoomValue(value: Float) {
        slider.progress = (value * slider.max).roundToInt()
    }

    /** While the zoom changes, the label stands out. */
    fun showZoomingState() {
        label.alpha = 1f
    }

    /** Once the zoom is set, the label fades back. */
    fun showCustomState() {
        label.alpha = 0.6f
    }

    private fun value() = slider.progress / slider.max.toFloat()

    private fun showLabel() {
        label.text = "Zoom ${slider.progress}%"
    }
}
