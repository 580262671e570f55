package com.welvefen.license.strategy

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.welvefen.license.file.LicenseFileManager
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the licence server at url (the setting vivimass.faceLicenseApi overrides it) whether this
 * package and id hold a licence: POST <url>validate with {"packageName", "id"}. An answer of HTTP 200
 * with "valid": true and a "license" object passes and stores that licence; any other answer is a
 * refusal and deletes the stored licence. A network failure throws.
 */
class IdentifiedServerValidationStrategy(private val url: String, private val id: String?) : ValidationStrategy {

    override fun validate(packageName: String, fileManager: LicenseFileManager): Boolean {
        val address = URL(URL(System.getProperty("vivimass.faceLicenseApi", url)), "validate")
        val request = JsonObject()
        request.addProperty("packageName", packageName)
        request.addProperty("id", id)

        val connection = address.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }

            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            val answer = if (code == 200) {
                try {
                    Gson().fromJson(body, JsonObject::class.java)
                } catch (ex: Exception) {
                    null
                }
            } else null
            val license = answer?.get("license")
            if (answer?.get("valid")?.asBoolean != true || license == null || !license.isJsonObject) {
                fileManager.deleteLicenseFile()
                return false
            }
            fileManager.writeLicenseFile(license.toString())
            return true
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000
    }
}
