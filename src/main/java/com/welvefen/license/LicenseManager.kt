package com.welvefen.license

import com.welvefen.license.file.LicenseFileManager
import com.welvefen.license.strategy.ValidationStrategy

/**
 * Runs the strategies in the order given, each with the package name and the licence store. The
 * licence is valid only when there is at least one strategy and every one of them passes; a
 * strategy that throws fails, and the first failure ends the check.
 */
class LicenseManager(
    private val packageName: String,
    private val fileManager: LicenseFileManager,
    private val strategies: Array<ValidationStrategy>
) {
    fun validateLicense(): Boolean {
        if (strategies.isEmpty()) {
            return false
        }
        return strategies.all { strategy ->
            try {
                strategy.validate(packageName, fileManager)
            } catch (ex: Exception) {
                false
            }
        }
    }
}
