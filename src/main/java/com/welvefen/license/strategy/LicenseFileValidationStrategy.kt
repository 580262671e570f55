package com.welvefen.license.strategy

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.welvefen.license.file.LicenseFileManager

/**
 * Checks the stored licence, as the server strategy wrote it: it must be for this package and must
 * not have expired ("expiresAt", milliseconds). An empty or unreadable licence fails.
 */
class LicenseFileValidationStrategy : ValidationStrategy {

    override fun validate(packageName: String, fileManager: LicenseFileManager): Boolean {
        val text = fileManager.readLicenseFile()
        if (text.isBlank()) {
            return false
        }
        val license = Gson().fromJson(text, JsonObject::class.java) ?: return false
        if (license.get("packageName")?.asString != packageName) {
            return false
        }
        val expiresAt = license.get("expiresAt")?.asLong ?: return false
        return System.currentTimeMillis() < expiresAt
    }
}
