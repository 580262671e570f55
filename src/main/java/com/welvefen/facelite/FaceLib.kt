/*
 * Sets up process-wide library state. init loads OpenCV, builds a call logger from an interval
 * storage over a log directory and an HTTP log API, and builds a license manager with a server
 * strategy and a license-file strategy. It then starts a background thread that decides whether
 * the library is enabled and periodically uploads logs, until shutdown opens a shared condition
 * variable and joins the thread. logInvocation needs init to have run first, since the logger is a
 * lateinit field.
 */
package com.welvefen.facelite

import android.annotation.SuppressLint
import android.content.Context
import android.os.ConditionVariable
import android.provider.Settings
import android.util.Log

import com.welvefen.facelite.utils.AndroidLogStrategy
import com.welvefen.license.LicenseManager
import com.welvefen.license.file.LicenseFileManager
import com.welvefen.license.strategy.IdentifiedServerValidationStrategy
import com.welvefen.license.strategy.LicenseFileValidationStrategy
import com.welvefen.logger.FunctionCallLogger
import com.welvefen.logger.api.HttpLogApi
import com.welvefen.logger.storage.IntervalLogStorage

import java.io.File

import org.opencv.android.OpenCVLoader

object FaceLib {

    private const val LOGGER_API_URL = "https://api.vendor.example/flog/"
    private const val LICENSE_API_URL = "https://api.vendor.example/fbl/"

    /**
     * One minute between log storage flushes; ten minutes between license checks and log uploads.
     */
    private const val LOGGER_INTERVAL_MS = 60000L
    private const val CHECK_INTERVAL_MS = 600000L

    private val TAG = FaceLib::class.java.simpleName

    /**
     * Closed while a check thread should run; opening it wakes the loop's wait at once and ends
     * the thread.
     */
    private val mStopCond = ConditionVariable()

    private lateinit var functionLogger: FunctionCallLogger
    private lateinit var licenseManager: LicenseManager

    @SuppressLint("HardwareIds")
    fun init(context: Context) {
        // Stops any thread from an earlier init before the fields it reads are replaced.
        shutdown()

        OpenCVLoader.initDebug()

        // The device id is passed to both the log API and the server strategy; "N/A" is used when
        // it cannot be read.
        val deviceId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (ex: Exception) {
            Log.e(TAG, "Cannot get device id", ex)
            "N/A"
        }

        val packageName = context.applicationContext.packageName

        val logApi = HttpLogApi(LOGGER_API_URL, packageName, deviceId)

        val logDirLocation = context.packageManager
            .getPackageInfo(context.packageName, 0)
            .applicationInfo!!.dataDir!!

        val logDir = File(logDirLocation, "invocation-logs")

        val logger = AndroidLogStrategy(logDir)
        val logStorage = IntervalLogStorage(LOGGER_INTERVAL_MS, logger)

        functionLogger = FunctionCallLogger(
            storage = logStorage,
            logApi = logApi
        )

        val fs = FaceLibLicenseFileManager(context)
        licenseManager = LicenseManager(
            packageName = packageName,
            fileManager = fs,
            strategies = arrayOf(
                IdentifiedServerValidationStrategy(LICENSE_API_URL, deviceId),
                LicenseFileValidationStrategy()
            )
        )

        // Must be reset before the thread starts, or block would return at once after an earlier
        // shutdown and the loop would exit.
        mStopCond.close()
        mCheckThread = Thread { checkLoop() }
        mCheckThread!!.start()
    }

    fun isEnabled() = mIsEnabled

    class NotEnabledException :
        Exception("This version of FaceLib was not initialized or has been deactivated. Please contact support for details.")

    // Re-validates the license and commits logs every CHECK_INTERVAL_MS until shutdown() opens the condition.
    private fun checkLoop() {
        mIsEnabled = true

        checkLicense()
        /**
         * block returns false on timeout, so each ten-minute expiry runs one more check; it
         * returns true once opened.
         */
        while (!mStopCond.block(CHECK_INTERVAL_MS)) {
            checkLicense()
            commitLogs()
        }
    }

    private fun checkLicense() {
        mIsEnabled = licenseManager.validateLicense()
        if (!mIsEnabled) {
            Log.w(TAG, "Invalid license")
        }
    }

    private fun commitLogs() {
        try {
            functionLogger.commit()
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to commit invocation logs", ex)
        }
    }

    fun logInvocation(funName: String) {
        functionLogger.log(funName)
    }

    fun shutdown() {
        mStopCond.open()
        mCheckThread?.join()
        mCheckThread = null
    }

    private class FaceLibLicenseFileManager(private val file: File) : LicenseFileManager {

        constructor(context: Context) : this(File(context.filesDir!!, "license.bin"))

        override fun readLicenseFile(): String {
            if (!file.exists()) {
                return ""
            }
            return file.readText()
        }

        /**
         * Null content is written as an empty file.
         */
        override fun writeLicenseFile(content: String?) {
            file.writeText(content ?: "")
        }

        override fun deleteLicenseFile() {
            file.delete()
        }
    }

    private var mCheckThread: Thread? = null
    private var mIsEnabled = false
}
