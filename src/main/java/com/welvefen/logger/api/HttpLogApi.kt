/*
 * Posts one JSON request per sendIntervals call and reports failure only by throwing.
 * FunctionCallLogger clears its stored intervals only after this returns, so a throw here leaves
 * them stored.
 */
package com.welvefen.logger.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.welvefen.logger.storage.interval.LogInterval
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends call counts to the log server at url (the setting vivimass.faceLogApi overrides it):
 * POST <url>logs with {"packageName", "deviceId", "intervals"}. Any answer but 2xx throws.
 */
class HttpLogApi(
    private val url: String,
    private val packageName: String,
    private val deviceId: String?
) {
    private val gson = Gson()

    fun sendIntervals(intervals: List<LogInterval>) {
        val body = JsonObject()
        body.addProperty("packageName", packageName)
        body.addProperty("deviceId", deviceId)
        // Gson writes each LogInterval under its property names fromTimestamp, toTimestamp and
        // invocations.
        body.add("intervals", gson.toJsonTree(intervals))

        // "logs" is resolved against the base, which needs a trailing slash: a base path /fbl/
        // gives /fbl/logs, while /fbl gives /logs.
        val address = URL(URL(System.getProperty("vivimass.faceLogApi", url)), "logs")
        val connection = address.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Connecting and reading may each wait 15 s, so one send can block its thread for
            // about half a minute.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("Log server answered $code")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000
    }
}
