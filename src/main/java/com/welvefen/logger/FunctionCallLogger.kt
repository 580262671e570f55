package com.welvefen.logger

import com.welvefen.logger.api.HttpLogApi
import com.welvefen.logger.storage.IntervalLogStorage

/**
 * Counts function calls in the storage's intervals; commit sends the ended intervals to the log API
 * and clears them once they are sent. A failed send throws and keeps them for the next commit.
 */
class FunctionCallLogger(
    private val storage: IntervalLogStorage,
    private val logApi: HttpLogApi
) {
    fun log(funName: String) {
        storage.log(funName)
    }

    fun commit() {
        synchronized(storage) {
            val intervals = storage.getSavedIntervals()
            if (intervals.isEmpty()) {
                return
            }
            logApi.sendIntervals(intervals)
            storage.clearSavedIntervals()
        }
    }
}
