/*
 * One licence check, given the package name and the licence store.
 */
package com.welvefen.license.strategy

import com.welvefen.license.file.LicenseFileManager

interface ValidationStrategy {
    fun validate(packageName: String, fileManager: LicenseFileManager): Boolean
}
