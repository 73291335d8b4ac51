/*
 * Tests location tracking and geofencing through the geofence plugin. PlayServices records
 * location requests and registered fences, and a MockWebServer receives crossing events.
 * startWithFence grants all location permissions, stores a session token, sets the endpoint and
 * creates one fence around 40, -75 starting today. Device.position drives both the tracked
 * location and fence crossings.
 */
package com.caltanex

import android.Manifest
import com.caltanex.nativeLayer.geofence.GeofenceKit
import com.caltanex.nativeLayer.location.LocationTrackingModel
import com.caltanex.nativeLayer.location.LocationTrackingService
import com.caltanex.stubs.Device
import com.caltanex.stubs.PlayServices
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationAndGeofenceTest : AppProcess() {
    private val plugin = "SeekNowGeofencePlugin"
    private val server = MockWebServer()
    private val allowed = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.shutdown()

    private fun endpoint() = server.url("/api").toString()

    /**
     * Defaults to job 7, inspector 3 and radius 150. startDate is a string so tests can pass a
     * date, a word, or remove it.
     */
    private fun fence(jobId: Int = 7, startDate: String = LocalDate.now().toString(), radius: Int = 150) =
        JSONObject().put("jobId", jobId).put("inspectorId", 3).put("startDate", startDate)
            .put("latitude", 40.0).put("longitude", -75.0).put("radius", radius)

    private fun startWithFence(online: Boolean = true, startDate: String = LocalDate.now().toString()) {
        Device.start(granted = allowed, online = online)
        // Crossings must be sent with this stored token as a Bearer token.
        call("SeekNowSecureStoragePlugin", "setValue", "key" to "session_token", "value" to "token-1")
        call(plugin, "setEndpoint", "endpoint" to endpoint())
        call(plugin, "createGeofences", "fences" to JSONArray().put(fence(startDate = startDate)))
    }

    /**
     * runBlocking waits for the DAO loads. The !! relies on the database being open by the time
     * the test reads it.
     */
    private fun storedEvents() = runBlocking { GeofenceKit.database!!.fenceEventDao().loadAll() }
    private fun storedFences() = runBlocking { GeofenceKit.database!!.fenceDataDao().loadAll() }

    @Test
    fun locationTrackingFeedsTheModel() {
        Device.start()
        // Exactly one service must run in the foreground with the tracker's notification, after
        // one location request.
        val service = Device.services.single().get() as LocationTrackingService
        assertEquals("SeekNow Location Tracker", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(1, PlayServices.locationRequests.size)

        // The first position always becomes lastLocation. Later ones replace it only when far
        // enough from it, and the threshold lies between the two moves below.
        Device.position(40.0, -75.0)
        val first = LocationTrackingModel.lastLocation.value!!
        assertEquals(40.0, first.latitude, 0.0)
        Device.position(40.00005, -75.0) // about 5.5 m away: not recorded
        assertEquals(first, LocationTrackingModel.lastLocation.value)
        Device.position(40.0002, -75.0) // about 22 m away
        assertEquals(40.0002, LocationTrackingModel.lastLocation.value!!.latitude, 0.0)

        // settle lets the availability report reach the LiveData before it is read.
        PlayServices.reportAvailability(true)
        Device.settle()
        assertTrue(LocationTrackingModel.isLocationAvailable.value!!)

        // Compass readings feed LocationTrackingModel.heading, which is checked to within half a
        // degree.
        Device.heading(270.0)
        assertEquals(270.0, LocationTrackingModel.heading.value!!, 0.5)
    }

    @Test
    fun aServiceRestartedWithoutItsIntentTracksAgain() {
        Device.start()
        // Restarted without an intent, the service must still post its notification and request
        // locations again, which makes two requests.
        val restarted = Device.restartSticky(LocationTrackingService::class.java)
        assertNotNull(shadowOf(restarted).lastForegroundNotification.smallIcon)
        assertEquals(2, PlayServices.locationRequests.size)
    }

    @Test
    fun theEndpointConfiguresAndClearsGeofencing() {
        startWithFence()
        // The endpoint gets /jobs/geofence/events appended, and the geofence receiver is
        // registered on the application.
        assertEquals("${endpoint()}/jobs/geofence/events", GeofenceKit.apiServer)
        assertTrue(shadowOf(Device.app).registeredReceivers.any { it.broadcastReceiver == GeofenceKit.broadcastReceiver })

        PlayServices.fences.clear() // Play services forgot them, as after a reboot
        // Setting the endpoint again re-registers the stored fence, job 7, with PlayServices.
        call(plugin, "setEndpoint", "endpoint" to endpoint())
        assertEquals(listOf("7"), PlayServices.fences.map { it.geofence.requestId })

        // clearEndpoint clears apiServer and unregisters the receiver. setEndpoint without a URL
        // is an error.
        call(plugin, "clearEndpoint")
        assertNull(GeofenceKit.apiServer)
        assertTrue(shadowOf(Device.app).registeredReceivers.none { it.broadcastReceiver == GeofenceKit.broadcastReceiver })
        assertEquals("Missing endpoint URL", call(plugin, "setEndpoint").error)
    }

    @Test
    fun fencesAreAddedKeptAndRemoved() {
        Device.start(granted = allowed)
        call(plugin, "setEndpoint", "endpoint" to endpoint())
        // Job 7 has a future date and radius 50, and job 8 has the unparsable date "soon".
        val fences = JSONArray().put(fence(jobId = 7, startDate = "2030-05-06", radius = 50)).put(fence(jobId = 8, startDate = "soon"))
        assertTrue(call(plugin, "createGeofences", "fences" to fences).getBoolean("success"))

        assertEquals(listOf("7", "8"), PlayServices.fences.map { it.geofence.requestId })
        // The requested radius of 50 is expected to register as 100.
        assertEquals(100f, PlayServices.fences[0].geofence.radius)
        assertEquals(listOf("7", "8"), GeofenceKit.backingFenceList.map { it.name })
        val stored = storedFences().sortedBy { it.name }
        // Stored dates are UTC epoch seconds. The start is midnight of 2030-05-06, and the end is
        // 86399 seconds later, that day's last second. The unparsable date falls back to midnight
        // today.
        val may6 = LocalDate.of(2030, 5, 6).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        assertEquals(may6, stored[0].startDate)
        assertEquals(may6 + 86399, stored[0].endDate)
        assertEquals(LocalDate.now().atStartOfDay().toEpochSecond(ZoneOffset.UTC), stored[1].startDate)

        val undated = JSONArray().put(fence(jobId = 9).apply { remove("startDate") })
        // The error names the offending fence by its index, here 0.
        assertEquals("Parameter startDate is missing from fence 0", call(plugin, "createGeofences", "fences" to undated).error)
        val unassigned = JSONArray().put(fence(jobId = 9).apply { remove("inspectorId") })
        assertEquals("Parameter jobId or inspectorId is missing from fence 0", call(plugin, "createGeofences", "fences" to unassigned).error)

        // Removal by job id takes the fence out of PlayServices, the in-memory list and the
        // database alike.
        call(plugin, "removeGeofence", "jobId" to 7)
        assertEquals(listOf("8"), PlayServices.fences.map { it.geofence.requestId })
        assertEquals(listOf("8"), GeofenceKit.backingFenceList.map { it.name })
        assertEquals(listOf("8"), storedFences().map { it.name })
        assertEquals("Parameter jobId is missing", call(plugin, "removeGeofence").error)
    }

    @Test
    fun fencesNeedBackgroundLocationAndAList() {
        // Without background location, fence creation is refused and nothing is registered or
        // stored. A call with no fences gets its own error.
        Device.start()
        call(plugin, "setEndpoint", "endpoint" to endpoint())
        assertEquals("Parameter fences is missing", call(plugin, "createGeofences").error)
        assertEquals(
            "Arrival and departure checks must have 'Allow Always' location permission set.",
            call(plugin, "createGeofences", "fences" to JSONArray().put(fence())).error
        )
        assertTrue(PlayServices.fences.isEmpty())
        assertTrue(storedFences().isEmpty())
    }

    @Test
    fun crossingsAreSentWithTheSessionToken() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        startWithFence()
        // A move from the fence centre to 0.01 degrees north, about 1.1 km, must give an arrival
        // and then a departure. Each is posted as its own JSON array, with ids as strings.
        Device.position(40.0, -75.0)
        Device.position(40.01, -75.0)

        val events = listOf(server.takeRequest(5, TimeUnit.SECONDS)!!, server.takeRequest(5, TimeUnit.SECONDS)!!)
        assertEquals("/api/jobs/geofence/events", events[0].path)
        assertEquals("Bearer token-1", events[0].getHeader("Authorization"))
        val sent = events.map { JSONArray(it.body.readUtf8()).getJSONObject(0) }
        assertEquals(listOf("ARRIVED", "DEPARTED"), sent.map { it.getString("eventType") })
        assertEquals(listOf("7", "7"), sent.map { it.getString("jobId") })
        assertEquals("3", sent[0].getString("inspectorId"))
    }

    @Test
    fun offlineCrossingsWaitForTheNetwork() {
        // Offline, the arrival is queued in the database and nothing is sent.
        startWithFence(online = false)
        Device.position(40.0, -75.0)
        assertTrue(Device.waitFor { storedEvents().size == 1 })
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(500))
        Device.setOnline(true)
        Device.settle()
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS) != null)
        Device.settle()
        assertEquals(1, storedEvents().size) // a failed send keeps it queued

        server.enqueue(MockResponse())
        // Going offline and then online again triggers another send, which succeeds this time and
        // empties the queue.
        Device.setOnline(false)
        Device.setOnline(true)
        Device.settle()
        assertEquals("ARRIVED", JSONArray(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONObject(0).getString("eventType"))
        assertTrue(Device.waitFor { storedEvents().isEmpty() })
    }

    @Test
    fun aCrossingOfAnExpiredFenceRemovesIt() {
        // A fence that started on 2020-01-01 has ended, so a crossing removes it from PlayServices
        // and the list without sending an event.
        startWithFence(startDate = "2020-01-01")
        Device.position(40.0, -75.0)
        assertTrue(PlayServices.fences.isEmpty())
        assertTrue(GeofenceKit.backingFenceList.isEmpty())
        assertEquals(0, server.requestCount)
    }
}
