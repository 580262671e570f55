/*
 * Room DAO over the ObjectItemVIDOfflineSaveDataInDevice table, with blocking calls to read every
 * row, insert, update, delete by key, or clear the table.
 */
package com.cynelin.vivimass.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface OfflineDeviceDao {
    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    @Query("SELECT * FROM ObjectItemVIDOfflineSaveDataInDevice")
    abstract fun findAllOfflineDeviceSync() : List<ObjectItemVIDOfflineSaveDataInDevice>

    /**
     * Uses Room's default conflict rule, so inserting a primary key that is already present throws
     * and aborts the insert.
     */
    @Insert
    fun insertOfflineDevice(vararg offlineItems: ObjectItemVIDOfflineSaveDataInDevice)

    @Update
    fun updateOfflineDevice(offlineItem: ObjectItemVIDOfflineSaveDataInDevice)

    /**
     * Rows are matched by primary key. An item with no matching row deletes nothing.
     */
    @Delete
    fun deleteOfflineDevice(vararg offlineItems: ObjectItemVIDOfflineSaveDataInDevice)

    /**
     * Removes every row in one statement, whatever the keys.
     */
    @Query("DELETE FROM ObjectItemVIDOfflineSaveDataInDevice")
    fun deleteAll()

}
