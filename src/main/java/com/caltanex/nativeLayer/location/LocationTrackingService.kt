/*
 * Runs as a started foreground service that feeds fused-provider location fixes into
 * LocationTrackingModel, with SensorService feeding headings into the same model. onStartCommand
 * builds the channel and notification from intent extras and then goes into the foreground. It
 * then creates the location client and SensorService and requests updates; onDestroy stops both.
 * The callback always forwards the first fix. After that it forwards only fixes more than
 * distanceThresholdMeters from the last forwarded one. isTracking makes each request or removal of
 * updates take effect only once per transition.
 */
package com.caltanex.nativeLayer.location

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.TimeUnit

class LocationTrackingService : Service() {
    companion object {
        val TAG = LocationTrackingService::class.simpleName

        /**
         * Updates are requested every 10 s, and the provider may deliver them as often as every 5
         * s.
         */
        val UPDATES_EVERY_MILLIS =
            TimeUnit.SECONDS.toMillis(10)
        val FASTEST_UPDATES_MILLIS =
            TimeUnit.SECONDS.toMillis(5)
        const val SERVICE_ID = 1011
    }

    private val locationRequest = LocationRequest.create().apply {
        this.interval = UPDATES_EVERY_MILLIS
        this.fastestInterval = FASTEST_UPDATES_MILLIS
        this.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * This is the last fix forwarded, not the last one received, so slow movement still adds up.
     * Three fixes 6 m apart on a straight line forward nothing at the second and forward the
     * third, which is 12 m from the base.
     */
    private var lastLocation: Location? = null

    /**
     * Both are assigned in onStartCommand before any use, and each start command replaces them.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var sensorService: SensorService

    private var isTracking = false

    private fun distance(lastLocation: Location, currentLocation: Location): Float {
        return lastLocation.distanceTo(currentLocation)
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Only the newest fix in a batch is used; earlier fixes in the same result are
            // ignored.
            val location = locationResult.locations.last()

            // The first fix is always forwarded so that the model and the distance filter have a
            // starting point.
            if (lastLocation == null) {
                LocationTrackingModel.recordLocation(location)
                lastLocation = location
                return
            }

            lastLocation?.let {

                val distance = distance(it, location)

                // The test is strictly greater than: a move of exactly 10 m is not forwarded and
                // the reference fix stays where it is.
                if (distance > LocationTrackingModel.distanceThresholdMeters) {
                    LocationTrackingModel.recordLocation(location)
                    lastLocation = location
                }
            }
        }

        override fun onLocationAvailability(availability: LocationAvailability) {
            super.onLocationAvailability(availability)
            Log.d(TAG, "LocationAvailability: ${availability.isLocationAvailable}")
            // Passes the provider's availability through so that observers can tell when fixes
            // stop arriving.
            LocationTrackingModel.setLocationAvailability(availability.isLocationAvailable)
        }
    }

    private fun createNotificationChannel(
        reason: String,
        channelID: String,
        channelName: String
    ) {
        // Creating a channel with an ID that already exists updates that channel instead of adding
        // another, so every start command can call this.
        val channel = NotificationChannel(
            channelID,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )

        channel.description = reason
        channel.lightColor = Color.GREEN
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            channel
        )
    }

    /**
     * Only starting is supported; the service cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy called")
        // Both calls rely on onStartCommand having initialised the location client and sensor
        // service.
        stopLocationUpdates()
        sensorService.stopSensing()
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        super.onStartCommand(intent, flags, startId)

        // Each extra falls back to a default when the intent lacks it, as after a sticky restart,
        // which brings a null intent. The small icon falls back to the app's icon, since a
        // notification needs one; a large icon of 0 means none was supplied.
        val reason = intent?.getStringExtra("reason") ?: "Tracks your location"
        val channelID =
            intent?.getStringExtra("channelID") ?: "com.acme.plugin.channel"
        val channelName = intent?.getStringExtra("channelName") ?: "Acme Location Tracker"
        val smallIcon = intent?.getIntExtra("smallIcon", applicationInfo.icon) ?: applicationInfo.icon
        val largeIcon = intent?.getIntExtra("largeIcon", 0) ?: 0

        createNotificationChannel(reason, channelID, channelName)

        // Promotes the service to the foreground with its notification before any sensing or
        // location requests begin.
        startForeground(
            reason,
            intent ?: Intent(),
            channelID,
            channelName,
            smallIcon,
            largeIcon
        )
        // A new client and a new sensor service are created on every start command.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        sensorService = SensorService(this)
        sensorService.startSensing()

        startLocationUpdates()
        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Only reports the condition; nothing is freed here.
        Sentry.captureMessage(
            "LocationTrackingService experiencing low memory condition",
            SentryLevel.ERROR
        )
    }

    private fun startForeground(
        reason: String,
        intent: Intent,
        channelID: String,
        channelName: String,
        smallIcon: Int,
        largeIcon: Int

    ) {
        // A tap opens the app's launcher activity with the start intent's extras. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing PendingIntent with request code 0. FLAG_IMMUTABLE is
        // required when targeting Android 12 or later.
        val notificationIntent = Intent(intent).setComponent(packageManager.getLaunchIntentForPackage(packageName)?.component)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A largeIcon of 0 gives nothing to decode, and then the notification shows no large
        // picture.
        val bitmapLogo = BitmapFactory.decodeResource(resources, largeIcon)

        val notificationBuilder = NotificationCompat.Builder(this, channelID)
            .setSmallIcon(smallIcon)
            .setLargeIcon(bitmapLogo)
            .setContentTitle(channelName)
            .setContentText(reason)
            .setContentIntent(pendingIntent)

        // A fixed notification ID means each start replaces the same notification rather than
        // adding one.
        startForeground(SERVICE_ID, notificationBuilder.build())

    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Returns early so that a repeated start command cannot register the callback a second
        // time.
        if (isTracking) {
            return
        }
        // Callbacks run on the main looper, which is where the model's LiveData setters have to be
        // called.
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
        isTracking = true
        Log.d(TAG, "startLocationUpdates")
    }

    private fun stopLocationUpdates() {
        if (!isTracking) {
            return
        }

        // Removes the same callback object that startLocationUpdates registered.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        isTracking = false
        Log.d(TAG, "stopLocationUpdates")
    }
}
