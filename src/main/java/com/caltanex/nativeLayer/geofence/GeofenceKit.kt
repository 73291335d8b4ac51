/*
 * Keeps circular geofences registered with Google Play services location APIs, stores them in
 * GeofenceDatabase, and turns transition broadcasts into GeofenceEvent records that are either
 * uploaded or queued. configure must run first: it opens the database, registers the receiver and
 * builds the PendingIntent that createGeofence needs, then reloads the saved fences and registers
 * them again. backingFenceList is the shared in-memory copy of the fences, and fenceList
 * republishes it after each change, while geofenceEvent holds the latest crossing. A crossing
 * flows from onReceive through recordGeofenceCrossing to an IO upload, and falls back to the event
 * table, which sendWaitingEvents drains during configure and whenever monitorNetwork sees ONLINE.
 */
package com.caltanex.nativeLayer.geofence

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.caltanex.nativeLayer.R
import com.caltanex.nativeLayer.helpers.NotificationKit
import com.caltanex.nativeLayer.network.NetworkMonitor
import com.caltanex.nativeLayer.network.NetworkStatus
import com.caltanex.nativeLayer.security.SecureStorage
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.lang.reflect.InvocationTargetException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object GeofenceKit {
    private const val TAG = "GeofenceKit"
    private const val GeofenceChannelId = "GeofenceChannel"
    private const val GeofenceActionName = "Geofence Action"

    /**
     * Guards registerReceiverIfNeeded and unregisterReceiverIfNeeded, so the receiver is
     * registered at most once and is only unregistered while this flag says it is registered.
     */
    private var isBroadcastReceiverRegistered: Boolean = false
    /**
     * Only configure sets this. createGeofence does nothing until it is set, and
     * removeAllGeofences reads it directly, so that call must come after configure.
     */
    private lateinit var geofencePendingIntent: PendingIntent

    internal var database: GeofenceDatabase? = null
    /**
     * The same ArrayList instance is wrapped by fenceList, so every postValue publishes this
     * mutated list by reference, not a copy.
     */
    internal var backingFenceList = arrayListOf<GeofenceRecord>()
    var apiServer: String? = null

    /**
     * Set by configure. It decides whether the notification channel is created and whether a
     * notification follows a successful upload.
     */
    internal var sendNotification = false

    internal var uploader = GeofenceEventUploader()

    var geofenceEvent = MutableLiveData<GeofenceEvent?>(null)
    var fenceList = MutableLiveData(backingFenceList)

    /**
     * The broadcast receiver registered in [configure] for geofence transition intents
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return

            // A null event skips both the error check and the loop below, so intents without
            // geofencing data do nothing.
            val geofencingEvent = GeofencingEvent.fromIntent(intent)
            if (geofencingEvent != null && geofencingEvent.hasError()) {
                val errorMessage =
                    GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
                Sentry.captureMessage("GeofenceKit error: $errorMessage", SentryLevel.ERROR)
                return
            }

            // One crossing is recorded per triggering geofence. Its requestId is the record name
            // set in createGeofence and is matched back to a record in recordGeofenceCrossing.
            geofencingEvent?.triggeringGeofences?.forEach { geofence ->
                val eventType = when (geofencingEvent.geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> GeofenceEvent.EventType.ARRIVED
                    Geofence.GEOFENCE_TRANSITION_EXIT -> GeofenceEvent.EventType.DEPARTED
                    else -> "CROSS"
                }

                // Crossings that have no triggering location are dropped.
                val location = geofencingEvent.triggeringLocation

                location?.let {
                    recordGeofenceCrossing(
                        context, geofence.requestId, eventType.toString(), it
                    )
                }
            }
        }
    }

    /**
     * Any storage failure is reported and null is returned. sendWaitingEvents then returns early,
     * and recordGeofenceCrossing sends an empty token.
     */
    fun getAuthToken(context: Context): String? {
        return try {
            SecureStorage().getValue("session_token", context)
        } catch (e: Exception) {
            Sentry.captureMessage("GeofenceKit failed to get session token: $e", SentryLevel.ERROR)
            null
        }
    }

    @Throws(NoSuchMethodException::class, InvocationTargetException::class)
    fun configure(context: Context, apiServer: String, sendNotification: Boolean) {
        database = GeofenceDatabase.getFenceDatabase(context)
        this.apiServer = apiServer
        this.sendNotification = sendNotification

        // The channel is created only when notifications are enabled, because only then are
        // notifications posted to it.
        if (sendNotification) {
            NotificationKit.createNotificationChannel(context, GeofenceChannelId,
                "Acme Geofence Channel", "Notifications from geofence crossing events.")
        }

        registerReceiverIfNeeded(context)

        // Mutable, so that Play services can add the transition to it; explicit, as Android 14
        // requires of a mutable PendingIntent.
        geofencePendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(GeofenceActionName).setPackage(context.packageName), PendingIntent.FLAG_MUTABLE
        )

        // The load must finish before creation so that the list holds the stored records. They are
        // re-registered without being inserted into the database again.
        MainScope().launch {
            loadGeofences()
            createAllGeofences(context)
        }

        // Runs right away, without waiting for the coroutine above.
        sendWaitingEvents(context)
    }

    /**
     * Clears the API server and unregisters the broadcast and notification receivers
     */
    fun clearConfiguration(context: Context) {
        // Later uploads fall back to an empty server string until configure runs again.
        apiServer = null
        unregisterReceiverIfNeeded(context)
        NotificationKit.unregisterNotificationReceiver(context)
    }

    fun monitorNetwork(monitor: NetworkMonitor, owner: LifecycleOwner, context: Context) {
        // Only ONLINE triggers a flush of queued events. All other statuses are ignored.
        monitor.observe(owner) { status ->
            when (status) {
                NetworkStatus.ONLINE -> {
                    sendWaitingEvents(context)
                }

                else -> {}
            }
        }
    }

    fun recordGeofenceCrossing(
        context: Context?, name: String, eventType: String, location: Location
    ) {
        if (context == null) return

        // An expired fence is removed and its crossing discarded before any other check.
        if (hasExpiredThenRemove(context, name)) {
            Log.d(TAG, "Geofence $name has expired!")
            return
        }


        // The first record with this name is used, since names double as geofence request ids.
        val fence = backingFenceList.firstOrNull { it.name.equals(name) }
        fence?.let {
            // Crossings before startDate are ignored. With startDate 1000 and a current epoch
            // second of 900, the method returns here.
            if (LocalDateTime.now().toEpochSecond(ZoneOffset.UTC) < it.startDate) return
        }

        // A name with no record in the list produces no event.
        if (fence != null) {
            // X prints the offset, which is Z for the UTC time used below.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX")
            val event = GeofenceEvent(
                UUID.randomUUID().toString(),
                name,
                fence.inspectorId,
                eventType,
                location.latitude,
                location.longitude,
                ZonedDateTime.now(ZoneOffset.UTC).format(formatter)
            )

            Log.d(
                TAG,
                "GeofenceCrossing detected at ${event.timestamp}: ${event.eventType} for job ${event.jobId} with inspector ${event.inspectorId}"
            )

            // postValue can be called from the receiver thread; observers get the latest value on
            // the main thread.
            geofenceEvent.postValue(event)

            // Only the transport type is checked. If an upload still fails, the event is queued in
            // the failure branch.
            if (isOnline(context)) {
                CoroutineScope(Dispatchers.IO).launch {
                    uploader.uploadEvents(
                        listOf(event), apiServer ?: "", getAuthToken(context) ?: ""
                    ) { success ->
                        if (success) {
                            Log.d(
                                TAG,
                                "Successfully uploaded geofence event ${event.eventId} for job ${event.jobId} - ${event.eventType}"
                            )
                            if (sendNotification) {
                                NotificationKit.sendNotification(
                                    context,
                                    GeofenceChannelId,
                                    "GEOFENCE $eventType",
                                    name,
                                    R.mipmap.ic_launcher
                                )
                            }
                        } else {
                            Log.w(
                                TAG,
                                "Failed to uploaded geofence event ${event.eventId} for job ${event.jobId} - ${event.eventType}"
                            )
                            // A failed event is queued so that sendWaitingEvents can retry it
                            // later.
                            saveEventToDatabase(event)
                        }
                    }
                }
            } else {
                Log.d(
                    TAG,
                    "Device is OFFLINE. Saving geofence event ${event.eventId} for job ${event.jobId} - ${event.eventType}"
                )
                saveEventToDatabase(event)
            }
        }
    }

    /**
     * Fire-and-forget insert. With no database configured, the event is dropped.
     */
    internal fun saveEventToDatabase(event: GeofenceEvent) {
        val db = database?.fenceEventDao()
        MainScope().launch {
            db?.insertEvent(event)
        }
    }

    fun saveGeofence(
        name: String,
        inspectorId: String,
        center: LatLng,
        radius: Float,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        data: String?,
        context: Context
    ) {
        // Both bounds become epoch seconds. Two dates an hour apart give endTime − startTime =
        // 3600.
        val startTime = startDate.toEpochSecond(ZoneOffset.UTC)
        val endTime = endDate.toEpochSecond(ZoneOffset.UTC)
        // The id stays null until createGeofence stores the row and copies back the inserted id.
        val record = GeofenceRecord(
            null,
            name,
            inspectorId,
            center.latitude,
            center.longitude,
            radius,
            startTime,
            endTime,
            data
        )
        // The record is added to the list and the database only after Play services accepts it.
        createGeofence(record, context)
    }

    fun removeGeofence(name: String, context: Context) {
        // Unknown names return without calling Play services.
        val fence = backingFenceList.firstOrNull { it.name.equals(name) } ?: return

        val geofencingClient = LocationServices.getGeofencingClient(context)
        val removalTask = geofencingClient.removeGeofences(listOf(name))

        // The database row and the list entry are removed only once Play services confirms the
        // removal. On failure, both are kept.
        removalTask.addOnSuccessListener {
            val db = database?.fenceDataDao()
            MainScope().launch {
                db?.delete(fence)
            }
            backingFenceList.remove(fence)

            fenceList.postValue(backingFenceList)
            Log.d(TAG, "Geofence '" + fence.name + "' as been removed!")
        }
        removalTask.addOnFailureListener { e ->
            Sentry.captureMessage(
                "GeofenceKit: failed to remove a geofence $name. Exception: $e",
                SentryLevel.INFO
            )
        }
    }

    /**
     * With an empty list, no removal call is made at all.
     */
    fun removeAllGeofences(context: Context) {
        val geofencingClient = LocationServices.getGeofencingClient(context)
        backingFenceList.forEach { fence ->
            val removalTask = geofencingClient.removeGeofences(geofencePendingIntent)
            removalTask.addOnSuccessListener {
                val db = database?.fenceDataDao()
                MainScope().launch {
                    db?.delete(fence)
                }
            }
            removalTask.addOnFailureListener { e ->
                Log.e(TAG, "Failed to remove fence '" + fence.name + "'")
                Sentry.captureMessage(
                    "GeofenceKit: failed to remove geofence '" + fence.name + "'. Exception: $e",
                    SentryLevel.INFO
                )
            }
        }
        // The list is cleared right away, without waiting for the removal tasks.
        backingFenceList.removeAll { true }

        fenceList.postValue(backingFenceList)
    }

    /**
     * Returns null when configure has not set a database.
     */
    suspend fun listAllGeofenceEvents(): List<GeofenceEvent>? {
        val db = database?.fenceEventDao()
        return db?.loadAll()
    }

    /**
     * Loads every stored event and deletes the rows one at a time.
     */
    fun deleteAllGeofenceEvents() {
        val db = database?.fenceEventDao()
        MainScope().launch {
            val recs = db?.loadAll() ?: return@launch
            recs.forEach { rec -> db.delete(rec) }
        }
    }

    /**
     * Reloads from the database, replacing the in-memory state, and returns the shared list
     * itself.
     */
    suspend fun listGeofences(): ArrayList<GeofenceRecord> {
        loadGeofences()
        return backingFenceList
    }

    fun cleanupExpiredGeofences(context: Context) {
        // filter builds a separate list, so removeGeofence can later remove entries from
        // backingFenceList without disturbing this loop.
        val expired = backingFenceList.filter {
            isExpired(it)
        }
        expired.forEach { removeGeofence(it.name, context) }
    }

    /**
     * Returns true when a record with this name has expired, after starting its removal.
     */
    private fun hasExpiredThenRemove(context: Context, name: String): Boolean {
        var isExpired = false
        val expired =
            backingFenceList.filter { it.name == name }.filter { isExpired(it) }
        expired.forEach {
            isExpired = true
            removeGeofence(it.name, context)
        }
        return isExpired
    }

    /**
     * endDate is inclusive. A current second equal to endDate is not expired yet.
     */
    private fun isExpired(record: GeofenceRecord): Boolean {
        val timestamp = LocalDateTime.now()
        return (timestamp.toEpochSecond(ZoneOffset.UTC) > record.endDate)
    }

    internal suspend fun loadGeofences() {
        // Clearing before the database check means that without a database, observers receive an
        // empty list.
        backingFenceList.removeAll { true }
        val db = database?.fenceDataDao()
        if (db == null) {
            fenceList.postValue(backingFenceList)
            return
        }
        db.loadAll()?.forEach {
            backingFenceList.add(it)
        }
        fenceList.postValue(backingFenceList)
    }

    /**
     * addToDatabase is false because these records came from the database.
     */
    internal fun createAllGeofences(context: Context) {
        backingFenceList.forEach { createGeofence(it, context, false) }
    }

    private fun createGeofence(
        record: GeofenceRecord?, context: Context, addToDatabase: Boolean = true
    ) {
        if (record == null) {
            return
        }
        // Before configure there is no PendingIntent to deliver transitions, so nothing is
        // registered.
        if (!::geofencePendingIntent.isInitialized) {
            return
        }

        // Without fine location permission, the call returns without any report.
        if (!hasFineLocationPermission(context)) {
            return
        }

        // The radius is never smaller than 100
        var rad = 100f
        if (!(record.radius < rad)) {
            rad = record.radius
        }
        // The duration spans startDate to endDate, not now to endDate. Bounds 3600 s apart give
        // 3,600,000 ms.
        val duration = (record.endDate - record.startDate) * 1000 // Needs to be in milliseconds

        val newFence =
            Geofence.Builder().setRequestId(record.name).setExpirationDuration(duration)
                .setCircularRegion(record.latitude, record.longitude, rad).setTransitionTypes(
                    Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
                ).build()
        val geofencingClient = LocationServices.getGeofencingClient(context)

        // addGeofences can still throw if the permission is revoked after the check above.
        val createTask = try {
            geofencingClient.addGeofences(
                getSingleGeofenceRequest(
                    newFence
                ), geofencePendingIntent
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "Create/add geofence failed", e)
            return
        }
        createTask.addOnSuccessListener {
            // Re-registered records are already in the list and the database, so only new ones are
            // added.
            if (addToDatabase) {
                backingFenceList.add(record)

                fenceList.postValue(backingFenceList)

                val db = database?.fenceDataDao()
                MainScope().launch {
                    // The new row's id lets removeGeofence delete it later.
                    db?.insertFence(record)?.let { record.id = it }
                }
            }
        }
        // A failed registration leaves the record out of both the list and the database.
        createTask.addOnFailureListener { e ->
            Sentry.captureMessage(
                "GeofenceKit: Failed to create a geofence for ${record.name}. Exception $e",
                SentryLevel.ERROR
            )
        }
    }

    private fun getSingleGeofenceRequest(geofence: Geofence): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // A device already inside the region gets an ENTER transition as soon as the fence is
            // added.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofence(geofence)
        }.build()

    }

    /**
     * Returns true only when the active network uses cellular, Wi-Fi or ethernet transport. A
     * missing active network gives null capabilities and false.
     */
    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(activeNetwork)

        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) || capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                ))
    }

    fun sendWaitingEvents(context: Context) {
        // Without a session token, nothing is uploaded and the queue is left as it is.
        val token = getAuthToken(context) ?: return

        val db = database?.fenceEventDao()
        MainScope().launch {

            val recs = db?.loadAll() ?: return@launch
            if (recs.isEmpty()) return@launch

            // All queued events are sent in one batch, under the same token that was checked
            // above.
            uploader.uploadEvents(recs, apiServer ?: "", token) { result ->
                if (result) {
                    // Only the rows loaded before the upload are deleted. Events queued while it
                    // ran stay for the next flush.
                    recs.forEach { rec ->
                        MainScope().launch {
                            db.delete(rec)
                        }
                    }
                } else {
                    Log.w(TAG, "Unable to send queued geofence events")
                }
            }
        }
    }

    /**
     * Registers the broadcast receiver on the app context, once
     */
    private fun registerReceiverIfNeeded(context: Context) {
        if (isBroadcastReceiverRegistered) return
        // The application context outlives any Activity that calls configure.
        val appContext = context.applicationContext
        val filter = IntentFilter(GeofenceActionName)
        ContextCompat.registerReceiver(
            appContext, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
        isBroadcastReceiverRegistered = true
    }

    /**
     * Removes the broadcast receiver from the app context
     * @param context appContext
     */
    private fun unregisterReceiverIfNeeded(context: Context) {
        if (!isBroadcastReceiverRegistered) return
        val appContext = context.applicationContext
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is swallowed, and finally still resets the flag.
        try {
            appContext.unregisterReceiver(broadcastReceiver)
        } catch (_: IllegalArgumentException) {
        } finally {
            isBroadcastReceiverRegistered = false
        }
    }

    /**
     * Checks the fine location permission
     * @param context the app context
     * @return if the user has given us permission to read fine location data
     */
    private fun hasFineLocationPermission(context: Context): Boolean {
        // The application context is used so the check does not depend on the caller's context.
        return ContextCompat.checkSelfPermission(
            context.applicationContext,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
}
