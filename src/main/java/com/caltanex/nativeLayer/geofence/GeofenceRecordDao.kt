/*
 * Suspending Room access to geofenceData: load all rows, delete one by id, or insert one,
 * replacing any row with the same id and returning the row id.
 */
package com.caltanex.nativeLayer.geofence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GeofenceRecordDao {

    @Query("SELECT * FROM geofenceData")
    suspend fun loadAll(): List<GeofenceRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFence(fence: GeofenceRecord): Long

    @Delete
    suspend fun delete(fence: GeofenceRecord)
}
