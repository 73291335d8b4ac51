/*
 * Bridges JavaScript calls to geofence setup: an endpoint is configured through GeofenceKit, and
 * fences arrive as a JSON array that is checked entry by entry and handed to
 * GeofenceKit.saveGeofence with a one-day time window. On load, a NetworkMonitor is created, and
 * each ONLINE status it reports triggers GeofenceKit.sendWaitingEvents. createGeofences needs
 * background location permission to have been granted before it is called.
 */
package com.caltanex

import android.Manifest
import android.util.Log
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.android.gms.maps.model.LatLng
import com.caltanex.nativeLayer.geofence.GeofenceKit
import com.caltanex.nativeLayer.network.NetworkMonitor
import com.caltanex.nativeLayer.network.NetworkStatus
import io.sentry.Sentry
import io.sentry.SentryLevel
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

@CapacitorPlugin(
    name = "SeekNowGeofencePlugin",
    permissions = [
        Permission(alias = "bkgLocation", strings = [Manifest.permission.ACCESS_BACKGROUND_LOCATION])
    ],
)
class SeekNowGeofencePlugin : Plugin() {
    /**
     * Assigned in load, so the monitor created there stays referenced by the plugin.
     */
    private var networkMonitor: NetworkMonitor? = null

    override fun load() {
        super.load()
        val monitor = NetworkMonitor(context).also { networkMonitor = it }
        // Every status update reaches this observer, but only ONLINE leads to a GeofenceKit call;
        // other statuses are ignored.
        monitor.observeForever { status ->
            if (status == NetworkStatus.ONLINE) {
                GeofenceKit.sendWaitingEvents(context)
            }
        }
        Log.d(TAG, "SKN - SeekNowGeofencePlugin has been loaded")
    }

    @PluginMethod
    fun setEndpoint(call: PluginCall) {
        val endpoint = call.getString("endpoint")
        if (endpoint == null) {
            call.reject("Missing endpoint URL")
            return
        }
        // The endpoint is treated as a base URL, and the events path is appended after a slash.
        // The false flag is passed to configure unchanged.
        GeofenceKit.configure(context, "$endpoint/jobs/geofence/events", false)
        call.resolve()
    }

    @PluginMethod
    fun clearEndpoint(call: PluginCall) {
        GeofenceKit.clearConfiguration(context)
        call.resolve()
    }

    @PluginMethod
    fun createGeofences(call: PluginCall) {
        val fences = call.getArray("fences")
        if (fences == null) {
            call.reject("Parameter fences is missing")
            return
        }

        // This check runs before any fence is looked at, so a missing permission rejects the whole
        // batch and records an INFO-level Sentry message.
        if (getPermissionState("bkgLocation") != PermissionState.GRANTED) {
            call.reject("Arrival and departure checks must have 'Allow Always' location permission set.")
            Sentry.captureMessage("Geofences require Allow Always location permission", SentryLevel.INFO)
            return
        }

        // Fences are validated and saved one at a time in array order. A failure at index i
        // rejects the call and returns, but fences 0 to i-1 have already been saved.
        for (i in 0 until fences.length()) {
            val item = fences[i] as JSONObject
            if (!item.has("jobId") || !item.has("inspectorId")) {
                call.reject("Parameter jobId or inspectorId is missing from fence $i")
                return
            }
            val jobId = item.getInt("jobId")
            val inspectorId = item.getInt("inspectorId")

            // An absent startDate falls back to null here, which rejects this fence.
            val startDateString = item.optString("startDate", null)
            if (startDateString == null) {
                call.reject("Parameter startDate is missing from fence $i")
                return
            }
            val center = LatLng(item.getDouble("latitude"), item.getDouble("longitude"))
            val radius = item.getDouble("radius")

            var startDate = tryParse(startDateString) // Try to parse the date
            if (startDate == null) {
                startDate = LocalDate.now().atStartOfDay() // If failed, then fall back to today
            }
            // The window covers one calendar day: a parsed date gives midnight as startDate and
            // 23:59:59 of the same day as endDate, and an unparsable string does the same for
            // today.
            val endDate = startDate.withHour(23).withMinute(59).withSecond(59) // And end the geofence at the end of the day

            Log.i(TAG, "Creating Geofence for inspector $inspectorId at center $center on $startDate until $endDate")
            // The numeric ids are passed as strings, and the radius is narrowed from Double to
            // Float; the null argument is passed as is.
            GeofenceKit.saveGeofence(
                jobId.toString(),
                inspectorId.toString(),
                center,
                radius.toFloat(),
                startDate,
                endDate,
                null,
                context,
            )
        }

        call.resolve()
    }

    /**
     * ISO_DATE accepts a plain date or a date with an offset such as 1999-01-02+01:00. A string
     * with a time part, like 1999-01-02T10:00, fails and returns null, which the caller turns into
     * today.
     */
    private fun tryParse(date: String): LocalDateTime? {
        return try {
            LocalDate
                .parse(date, DateTimeFormatter.ISO_DATE)
                .atStartOfDay() // Parses strings like 1999-01-02
        } catch (e: DateTimeParseException) {
            null
        }
    }

    @PluginMethod
    fun removeGeofence(call: PluginCall) {
        // The id is converted to a string so it matches the string jobId passed to saveGeofence in
        // createGeofences.
        val jobId = call.getInt("jobId")
        if (jobId == null) {
            call.reject("Parameter jobId is missing")
            return
        }

        GeofenceKit.removeGeofence(jobId.toString(), context)
        call.resolve()
    }

    companion object {
        const val TAG = "SeekNowGeofencePlugin"
    }
}
