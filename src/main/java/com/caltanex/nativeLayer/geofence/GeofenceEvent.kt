/*
 * Holds one geofence transition as a row of the geofenceEvents table, keyed by eventId, and can
 * render itself as a flat JSON object.
 */
package com.caltanex.nativeLayer.geofence

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "geofenceEvents")
public data class GeofenceEvent(@PrimaryKey var eventId: String,
                         var jobId: String,
                         var inspectorId: String,
                         var eventType: String,
                         var deviceLat: Double,
                         var deviceLon: Double,
                         var timestamp: String
) {
    enum class EventType(type: String) {
        ARRIVED("ARRIVED"),
        DEPARTED("DEPARTED")
    }

    fun toJsonObject(): JSONObject {
        val jsonEvent = JSONObject()

        jsonEvent.put("eventId", this.eventId)
        jsonEvent.put("jobId", this.jobId)
        jsonEvent.put("inspectorId", this.inspectorId)
        jsonEvent.put("eventType", this.eventType)
        // The JSON keys are latitude and longitude rather than the deviceLat and deviceLon
        // property names, so readers of this object must use those keys.
        jsonEvent.put("latitude", this.deviceLat)
        jsonEvent.put("longitude", this.deviceLon)
        jsonEvent.put("timestamp", this.timestamp)

        return jsonEvent
    }
}
