package com.welvefen.logger.storage.interval

/**
 * How many times each function was called between fromTimestamp (inclusive) and toTimestamp
 * (exclusive), in milliseconds.
 */
data class LogInterval(
    val fromTimestamp: Long = 0,
    val toTimestamp: Long = 0,
    val invocations: MutableMap<String, Int> = HashMap()
)
