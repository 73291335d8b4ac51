/*
 * Holds location state in one shared object of LiveData values. The service writes fixes, provider
 * availability and compass headings through these setters, and observers read the LiveData. Each
 * setter assigns .value, so it has to be called on the main thread.
 */
package com.caltanex.nativeLayer.location

import android.location.Location
import androidx.lifecycle.MutableLiveData

object LocationTrackingModel {
    private const val TAG = "LocationTrackingModel"
    const val distanceThresholdMeters = 10.0f

    var hasServiceStarted = false
    var isLocationAvailable = MutableLiveData(false)
    var isBackgroundTrackingEnabled = MutableLiveData(false)
    var lastLocation = MutableLiveData<Location?>(null)
    var heading = MutableLiveData(0.0)
    var distanceTraveledSinceLastLocation = MutableLiveData(0.0f)

    fun recordLocation(location: Location) {
        this.apply {
            // The first fix has no predecessor, so the distance stays 0 until a second fix is
            // recorded.
            lastLocation.value?.let {
                distanceTraveledSinceLastLocation.value = location.distanceTo(it)
            }
            lastLocation.value = location
        }
    }

    fun setLocationAvailability(value: Boolean) {
        isLocationAvailable.value = value
    }

    fun setBackgroundTrackingAvailability(value: Boolean) {
        isBackgroundTrackingEnabled.value = value
    }

    fun setHeading(value: Double) {
        val headingDiffThreshold = 5.0

        // Changes of 5 degrees or less are dropped: with 90.0 stored, 94.0 keeps 90.0, while 96.0
        // replaces it.
        if (Math.abs(value - (heading.value ?: 0.0)) > headingDiffThreshold) {
            heading.value = value
        }
    }
}
