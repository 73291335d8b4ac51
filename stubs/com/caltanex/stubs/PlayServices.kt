/*
 * Imitates Play services location and geofencing with in-memory fences and callbacks, which
 * reportPosition drives.
 */
package com.caltanex.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/**
 * Stand-in for Google Play services, the on-device service behind fused location and geofencing.
 * It keeps the fences and location requests that the app hands to the play-services-location
 * clients, and when the device reports a position it delivers it to the location callbacks and
 * sends each crossed fence's PendingIntent with what GeofencingEvent.fromIntent reads.
 */
object PlayServices {
    class Fence(val geofence: Geofence, val pendingIntent: PendingIntent, var inside: Boolean?)

    val fences = mutableListOf<Fence>()
    val locationRequests = mutableMapOf<LocationCallback, Looper>()
    private lateinit var context: Context
    private var lastPosition: Location? = null

    fun reset(context: Context) {
        this.context = context
        fences.clear()
        locationRequests.clear()
        lastPosition = null
    }

    val geofencingClient: GeofencingClient = client(GeofencingClient::class.java) { name, args ->
        when (name) {
            "addGeofences" -> {
                val request = args[0] as GeofencingRequest
                val pendingIntent = args[1] as PendingIntent
                request.geofences.forEach { geofence ->
                    fences.removeAll { it.geofence.requestId == geofence.requestId }
                    val fence = Fence(geofence, pendingIntent, null)
                    fences += fence
                    lastPosition?.let { position ->
                        val inside = contains(geofence, position)
                        fence.inside = inside
                        // Only the enter initial trigger is honoured. Play services also sends an
                        // exit when a fence is added while the device is outside it with
                        // INITIAL_TRIGGER_EXIT set, and it sends dwell events after the loitering
                        // delay, which this stub never sends.
                        if (inside && request.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0) {
                            send(fence, Geofence.GEOFENCE_TRANSITION_ENTER, position)
                        }
                    }
                }
            }
            "removeGeofences" -> when (val what = args[0]) {
                is PendingIntent -> fences.removeAll { it.pendingIntent == what }
                is List<*> -> fences.removeAll { it.geofence.requestId in what }
            }
        }
        Tasks.forResult(null)
    }

    val fusedLocationClient: FusedLocationProviderClient = client(FusedLocationProviderClient::class.java) { name, args ->
        when (name) {
            "requestLocationUpdates" -> locationRequests[args[1] as LocationCallback] = args[2] as Looper
            "removeLocationUpdates" -> locationRequests.remove(args[0])
        }
        // Every call, getLastLocation included, resolves at once with null. In Play services these
        // tasks can fail, and getLastLocation can give the last known position.
        Tasks.forResult(null)
    }

    /** The device's position changed: Play services passes it on as it would. */
    fun reportPosition(location: Location) {
        lastPosition = location
        // Each position reaches every callback at once, ignoring the request's interval and
        // priority, which Play services applies.
        locationRequests.forEach { (callback, looper) ->
            Handler(looper).post { callback.onLocationResult(LocationResult.create(listOf(location))) }
        }
        fences.toList().forEach { fence ->
            val inside = contains(fence.geofence, location)
            if (inside != fence.inside) {
                val wasKnown = fence.inside != null
                fence.inside = inside
                if (inside || wasKnown) {
                    val transition = if (inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
                    send(fence, transition, location)
                }
            }
        }
    }

    fun reportAvailability(available: Boolean) {
        val availability = listOf(LocationAvailability.zza, LocationAvailability.zzb)
            .first { it.isLocationAvailable == available }
        locationRequests.forEach { (callback, looper) ->
            Handler(looper).post { callback.onLocationAvailability(availability) }
        }
    }

    private fun contains(geofence: Geofence, location: Location): Boolean {
        val distance = FloatArray(1)
        Location.distanceBetween(geofence.latitude, geofence.longitude, location.latitude, location.longitude, distance)
        return distance[0] <= geofence.radius
    }

    private fun send(fence: Fence, transition: Int, location: Location) {
        if (fence.geofence.transitionTypes and transition == 0) return
        val parcel = Parcel.obtain()
        (fence.geofence as Parcelable).writeToParcel(parcel, 0)
        val fillIn = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            .putExtra("com.google.android.location.intent.extra.triggering_location", location)
        parcel.recycle()
        fence.pendingIntent.send(context, 0, fillIn)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> client(type: Class<T>, handle: (String, Array<Any?>) -> Task<Void>): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            handle(method.name, args ?: emptyArray())
        } as T
}

/** Hands out the stand-in clients where LocationServices would bind to Play services. */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient = PlayServices.geofencingClient

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = PlayServices.fusedLocationClient
    }
}
