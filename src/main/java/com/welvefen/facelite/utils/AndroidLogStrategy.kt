/*
 * Stores log intervals as one JSON file each in a directory, named from their start and end
 * timestamps, and reads them back by parsing every .json file there. Clearing removes the
 * directory itself, which the next save recreates.
 */
package com.welvefen.facelite.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welvefen.logger.storage.interval.IntervalStorageStrategy
import com.welvefen.logger.storage.interval.LogInterval

import java.io.File
import java.io.FileFilter

class AndroidLogStrategy(
    private val logDirectory: File
) : IntervalStorageStrategy {
    private val gson: Gson = GsonBuilder().create()


    private fun createLogDir() {
        logDirectory.mkdirs()
    }

    override fun saveInterval(logInterval: LogInterval?) {
        if (logInterval == null)
            return
        createLogDir()
        // Intervals with the same two timestamps map to the same name, so a later save overwrites
        // the earlier file.
        val logFileName = "${logInterval.fromTimestamp}_${logInterval.toTimestamp}.json"
        val jsonText = gson.toJson(logInterval)
        val logFile = File(logDirectory, logFileName)
        logFile.writeText(jsonText)
    }

    override fun getSavedIntervals(): List<LogInterval> {
        if (!logDirectory.exists())
            return mutableListOf()
        return (logDirectory.listFiles(FileFilter { file ->
            file?.name?.endsWith(".json") == true
        })
            ?.filterNotNull()
            ?: listOf())
            .mapNotNull { jsonFile ->
                val jsonText = jsonFile.readText()
                // Reading stays outside the try, so an I/O failure propagates, while a file Gson
                // cannot parse is skipped.
                try {
                    gson.fromJson(jsonText, LogInterval::class.java)
                } catch (e: Exception) {
                    // do nothing
                    null
                }
            }
            .toMutableList()
    }

    override fun clearSavedIntervals() {
        if (logDirectory.exists()) {
            logDirectory.deleteRecursively()
        }
    }
}
