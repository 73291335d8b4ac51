/*
 * Hosts the Capacitor bridge and registers seven plugins on it before the bridge is created. It
 * then starts a background location-tracking service once coarse or fine location permission is
 * held, asking for both first if neither is granted. A shared started flag in
 * LocationTrackingModel keeps start and stop calls from repeating, and the permission result
 * starts or stops the service depending on the grant. Each time the activity resumes it checks for
 * a secure lock screen and, if there is none, shows a dialog that cannot be dismissed by tapping
 * outside it.
 */
package com.caltanex

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings.ACTION_SECURITY_SETTINGS
import android.provider.Settings.ACTION_SETTINGS
import android.util.Log
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.BridgeActivity
import com.caltanex.nativeLayer.location.LocationTrackingModel
import com.caltanex.nativeLayer.location.LocationTrackingService

open class MainActivity : BridgeActivity() {

    /**
     * Assigned in setupLocationTracking during onCreate; startLocationService and
     * stopLocationService read it, so calling either before onCreate would throw an
     * UninitializedPropertyAccessException.
     */
    private lateinit var locationTrackingIntent: Intent

    private fun setupLocationTracking() {
        // The extras carry text, a channel id and name, and two drawable resource ids, all handed
        // to LocationTrackingService along with the start and stop calls.
        locationTrackingIntent = Intent(this, LocationTrackingService::class.java).apply {
            putExtra(
                "reason",
                "Tracks the location of the device"
            )
            putExtra("channelID", "com.seeknow.plug.tracker")
            putExtra("channelName", "SeekNow Location Tracker")
            putExtra(
                "largeIcon",
                R.drawable.ic_notification_large
            )
            putExtra("smallIcon", R.drawable.ic_notification)
        }

        // A request is made only when both permissions are missing; if either one is granted, the
        // service starts at once. For example, coarse granted and fine denied leads straight to
        // startLocationService.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 28001
            )
        } else {
            startLocationService()
        }
    }

    private fun startLocationService() {
        // The flag is set only after startService returns without throwing, so a failed start
        // leaves it false and a later call tries again. Because it is read statically, it survives
        // activity recreation and stops a second start.
        if (!LocationTrackingModel.hasServiceStarted) {
            try {
                startService(locationTrackingIntent)
                LocationTrackingModel.hasServiceStarted = true
            } catch (e: Exception) {
                Log.e("MainActivity", "Exception starting location service:", e)
            }
        }
    }

    private fun stopLocationService() {
        if (LocationTrackingModel.hasServiceStarted) {
            try {
                stopService(locationTrackingIntent)
                LocationTrackingModel.hasServiceStarted = false
            } catch (e: Exception) {
                Log.e("MainActivity", "Exception stopping location service:", e)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first location entry in the results decides, because the return leaves the
        // whole method after it. With the request order above that is coarse, so coarse denied and
        // fine granted stops the service.
        permissions.forEachIndexed { index, permission ->
            if (permission == Manifest.permission.ACCESS_COARSE_LOCATION ||
                permission == Manifest.permission.ACCESS_FINE_LOCATION
            ) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    startLocationService()
                } else {
                    stopLocationService()
                }
                return
            }
        }
    }

    /**
     * Capacitor plugins must be registered before super.onCreate, because BridgeActivity builds
     * the bridge there using the registered list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        this.registerPlugin(SeekNowFileMetaDataPlugin::class.java);
        this.registerPlugin(SeekNowFileUploadPlugin::class.java);
        this.registerPlugin(SeekNowGeofencePlugin::class.java);
        this.registerPlugin(SeekNowPhotoPlugin::class.java);
        this.registerPlugin(SeekNowPreferencesPlugin::class.java);
        this.registerPlugin(SeekNowPushNotificationsPlugin::class.java);
        this.registerPlugin(SeekNowSecureStoragePlugin::class.java)
        super.onCreate(savedInstanceState)
        setupLocationTracking()

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the lock check is repeated each time the app returns to the
        // foreground, not just at launch.
        checkDeviceLock()
    }

    private fun checkDeviceLock() {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguardManager.isDeviceSecure) {
            val view = LayoutInflater.from(this).inflate(R.layout.alert_devicelock, null)
            // Not cancelable, so the only ways out are the No button, which only dismisses the
            // dialog, and on newer platforms the settings button.
            val alertDialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(R.drawable.ic_notification_large)
                .setTitle(R.string.alert_devicelock_title)
                .setView(view)
                .setNegativeButton(android.R.string.no, null)

            // Below Android 13 the dialog has no settings button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val securitySettingsIntent = Intent(ACTION_SECURITY_SETTINGS)
                // Falls back to the general settings screen when no activity on the device handles
                // the security-settings action.
                val shouldUseSettingsIntent =
                    securitySettingsIntent.resolveActivity(packageManager) == null
                val settingsIntent =
                    if (shouldUseSettingsIntent) Intent(ACTION_SETTINGS) else securitySettingsIntent

                // After settings opens, finishAffinity closes this activity and the ones below it
                // in its task, so the user has to reopen the app, and the lock check then runs
                // again.
                alertDialog.setPositiveButton(R.string.alert_devicelock_action_settings) { _, _ ->
                    startActivityForResult(settingsIntent, 0x1)
                    finishAffinity()
                }
            }

            alertDialog.show()
        }
    }

}
