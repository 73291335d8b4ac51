/*
 * Derives a compass heading from the accelerometer and magnetometer and pushes it into
 * LocationTrackingModel. startSensing registers this listener for each of the two sensors the
 * device has. Every event stores the latest reading for its sensor type and then recomputes the
 * rotation matrix and azimuth. stopSensing unregisters the listener from all sensors. The four
 * arrays are reused across events, so they always hold the most recent values rather than a
 * history.
 */
package com.caltanex.nativeLayer.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

class SensorService(context: Context) : SensorEventListener {
    companion object {
        private val TAG = SensorService::class.simpleName
    }

    private var sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Both readings start as zeros and afterwards hold the latest three axis values from their
     * sensor.
     */
    private val magnetometerReading = FloatArray(3)
    private val accelerometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    fun startSensing() {
        // A device without this sensor simply skips the registration, and no error is raised.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
            sensorManager.registerListener(
                this,
                accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL,
                SensorManager.SENSOR_DELAY_UI
            )
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magneticField ->
            sensorManager.registerListener(
                this,
                magneticField,
                SensorManager.SENSOR_DELAY_NORMAL,
                SensorManager.SENSOR_DELAY_UI
            )
        }

        Log.d(TAG, "Start sensing")
    }

    fun stopSensing() {
        Log.d(TAG, "Stop sensing")
        // Unregisters from every sensor this listener was registered for.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Apply rotation matrix, and get heading info.
        if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            // Copies only the first three values, which are the x, y and z axes, into the reused
            // array.
            System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
        }
        if (event?.sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
        }

        // Runs after every event of either type, even while the other sensor has not reported yet.
        updateOrientationAngles()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles. Until both
        // sensors have given a usable reading there is none, and no heading is published.
        if (!SensorManager.getRotationMatrix(
            rotationMatrix,
            null,
            accelerometerReading,
            magnetometerReading
        )) return
        SensorManager.getOrientation(rotationMatrix, orientationAngles)

        // Azimuth in degrees, normalized to [0, 360) and rounded to two decimals
        val heading = (Math.toDegrees(orientationAngles[0].toDouble()) + 360) % 360
        // Rounding happens before the model's 5 degree change filter, so small jitter is dropped
        // there.
        LocationTrackingModel.setHeading(Math.rint(heading * 100.0) / 100.0)
    }
}
