package com.welvefen.logger.storage.interval

/**
 * Keeps closed intervals until they are sent.
 */
interface IntervalStorageStrategy {
    fun saveInterval(logInterval: LogInterval?)

    fun getSavedIntervals(): List<LogInterval>

    fun clearSavedIntervals()
}
