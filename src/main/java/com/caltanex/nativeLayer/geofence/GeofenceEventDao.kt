/*
 * Suspending Room access to geofenceEvents: load every row, insert one and replace any row with
 * the same eventId, or delete one matched by that key.
 */
package com.caltanex.nativeLayer.geofence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GeofenceEventDao {

    @Query("SELECT * FROM geofenceEvents")
    suspend fun loadAll(): List<GeofenceEvent>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvent(event: GeofenceEvent)

    @Delete
    suspend fun delete(event: GeofenceEvent)
}
