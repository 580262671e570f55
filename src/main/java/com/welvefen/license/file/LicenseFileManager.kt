package com.welvefen.license.file

/**
 * Where the licence that the server hands out is stored. A missing licence reads as "".
 */
interface LicenseFileManager {
    fun readLicenseFile(): String

    fun writeLicenseFile(content: String?)

    fun deleteLicenseFile()
}
