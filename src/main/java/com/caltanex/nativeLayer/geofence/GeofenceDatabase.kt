/*
 * Lazily builds one shared Room database for the geofence record and event tables, which callers
 * reach through its two DAOs.
 */
package com.caltanex.nativeLayer.geofence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [GeofenceRecord::class, GeofenceEvent::class], version = 1, exportSchema = false)
abstract class GeofenceDatabase : RoomDatabase() {

    abstract fun fenceDataDao(): GeofenceRecordDao
    abstract fun fenceEventDao(): GeofenceEventDao

    companion object {
        private const val DATABASE_NAME = "Geofences"
        @Volatile
        private var instance: GeofenceDatabase? = null

        fun getFenceDatabase(context: Context): GeofenceDatabase? {
            // Double-checked locking: the volatile read skips the lock once the database is built,
            // and the inner check stops two threads that both saw null from each building one.
            if (instance == null) {
                synchronized(GeofenceDatabase::class) {
                    if (instance == null) {
                        instance = Room.databaseBuilder(context.applicationContext, GeofenceDatabase::class.java, DATABASE_NAME).build()
                    }
                }
            }
            return instance
        }
    }
}
