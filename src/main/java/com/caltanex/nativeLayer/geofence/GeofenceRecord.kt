/*
 * One geofence row: a circle of latitude, longitude and radius for an inspector between two times;
 * a null id lets Room generate it.
 */
package com.caltanex.nativeLayer.geofence

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "geofenceData")
public data class GeofenceRecord(
    @PrimaryKey(autoGenerate = true) var id: Long? = null,
    var name: String,
    var inspectorId: String,
    var latitude: Double,
    var longitude: Double,
    var radius: Float,
    var startDate: Long,
    var endDate: Long,
    var data: String? = null
)
