/*
 * Room database with a single table of ObjectItemVIDOfflineSaveDataInDevice rows, reached through
 * OfflineDeviceDao and shared as one process-wide instance that getDatabase builds on first use.
 */
package com.cynelin.vivimass.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ObjectItemVIDOfflineSaveDataInDevice::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun noteDao(): OfflineDeviceDao

    companion object {
        /**
         * Volatile so an instance written inside the lock by one thread is seen by the unlocked
         * read in getDatabase on another.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE
                ?: synchronized(this) {
                        // Second check inside the lock, so a thread that waited here returns the
                        // instance another thread just built instead of building a second one.
                        INSTANCE?.let { return it }
                        // Built from the application context so the singleton holds no activity,
                        // and queries are allowed on the main thread so the blocking DAO calls do
                        // not make Room throw there.
                        val instance =
                            Room.databaseBuilder(
                                    context.applicationContext,
                                    AppDatabase::class.java,
                                    "word_database",
                                )
                                .allowMainThreadQueries()
                                .build()
                        INSTANCE = instance
                        instance
                }
        }


        /**
         * Clears only the cached reference, so the next getDatabase call builds a new instance.
         */
        fun resetInstance() {
            INSTANCE = null
        }
    }
}
