package com.welvefen.logger.storage

import com.welvefen.logger.storage.interval.IntervalStorageStrategy
import com.welvefen.logger.storage.interval.LogInterval

/**
 * Counts calls in windows of intervalMs. A window is handed to the strategy once it has ended: when
 * the next call falls after it, or when the saved intervals are read.
 */
class IntervalLogStorage(
    private val intervalMs: Long,
    private val strategy: IntervalStorageStrategy
) {
    private var current: LogInterval? = null

    @Synchronized
    fun log(funName: String) {
        val now = System.currentTimeMillis()
        saveEnded(now)
        val interval = current ?: (now - now % intervalMs).let { from ->
            LogInterval(from, from + intervalMs).also { current = it }
        }
        interval.invocations[funName] = (interval.invocations[funName] ?: 0) + 1
    }

    @Synchronized
    fun getSavedIntervals(): List<LogInterval> {
        saveEnded(System.currentTimeMillis())
        return strategy.getSavedIntervals()
    }

    @Synchronized
    fun clearSavedIntervals() {
        strategy.clearSavedIntervals()
    }

    private fun saveEnded(now: Long) {
        val interval = current ?: return
        if (now >= interval.toTimestamp) {
            strategy.saveInterval(interval)
            current = null
        }
    }
}
