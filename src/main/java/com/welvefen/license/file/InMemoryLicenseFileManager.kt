package com.welvefen.license.file

/**
 * Keeps the licence in memory only, so nothing persists between runs.
 */
class InMemoryLicenseFileManager : LicenseFileManager {
    private var content: String? = null

    override fun readLicenseFile(): String = content ?: ""

    override fun writeLicenseFile(content: String?) {
        this.content = content ?: ""
    }

    override fun deleteLicenseFile() {
        content = null
    }
}
