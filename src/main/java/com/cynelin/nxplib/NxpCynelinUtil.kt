/*
 * Wraps an NFC card library to detect DESFire EV2/EV3 cards and to read and write backup, value
 * and record files inside one card application. One shared instance holds the card handle
 * desFireEV3, the card UID and a session string. checkDesfireEv3Type must run on a scanned intent
 * before any card operation, because every operation goes through that handle, and
 * stopForeGroundDispatch clears it again. Each operation connects the reader if needed, selects
 * application 0 and then the target application, authenticates with a hex key, does its read,
 * write or value change, and commits changes. Keys come from callers, from the native functions at
 * the end decoded through VMEncrypt, or from an encrypted JSON key list that the batch methods
 * thucHienListCongViec and thucHienListCongViec2 use to drive the writers.
 */
package com.cynelin.nxplib

import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvelor.nfclib.CardType
import com.ralvelor.nfclib.KeyType
import com.ralvelor.nfclib.NxpNfcLib
import com.ralvelor.nfclib.defaultimpl.KeyData
import com.ralvelor.nfclib.desfire.DESFireFactory
import com.ralvelor.nfclib.desfire.IDESFireEV1
import com.ralvelor.nfclib.desfire.IDESFireEV3
import com.ralvelor.nfclib.utils.Utilities
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import javax.crypto.spec.SecretKeySpec

/**
 * The class is open, and decimal2hex and getDataTheoFomatTBTT are its only open members, so a
 * subclass can override just those two.
 */
open class NxpCynelinUtil {
    companion object {
        /**
         * Companion initializers run in source order, so this instance is built before the init
         * block below loads the native library. The constructor only fetches NxpNfcLib, so no
         * external function runs before the load.
         */
        @JvmStatic val instance = NxpCynelinUtil()
        // The Kotlin callers' form; the JVM name keeps it apart from the property's getter.
        @JvmName("getInstanceK") fun getInstance() = instance
        /**
         * thucHienListCongViec2 compares its mode against these two values. Any other mode writes
         * nothing and still returns code 1.
         */
        val FACE_MODE = 1
        val SOUND_MODE = 2

        init {
            // Backs every external function declared at the end of the class. Calling one of them
            // before this load completes fails with UnsatisfiedLinkError.
            System.loadLibrary("adadss");
        }
    }

    /**
     * Filled by the init block. Calls made through ?. do nothing while it is null, but getNFCType
     * throws instead.
     */
    var libInstance: NxpNfcLib? = null
    /**
     * Applied through setTimeout only when a card method has just connected the reader, not on
     * every call.
     */
    val timeOut: Int = 60000
    /**
     * Set by checkDesfireEv3Type to the hex dump of the card UID with its first two characters
     * removed. It is empty until that runs.
     */
    var uID: String = ""
    /** The callers' spelling of uID. */
    val uid: String get() = uID
    var session: String = ""
    /**
     * The handle that every card method uses. While it is null, each ?. card call is skipped:
     * writeBackupData then returns code 1, and readValueData throws at its !!.
     */
    var desFireEV3: IDESFireEV3? = null
    /**
     * Prefix of the per-job decode key in thucHienListCongViec, which appends codeCMD and funcId
     * and then pads or cuts the result to 16 characters.
     */
    val sKey = "Adr1"

    fun setSessionValue(src: String) {
        session = src
    }

    /**
     * Only fetches the library singleton. Activity registration happens later in
     * initializeLibrary.
     */
    init {
        libInstance = NxpNfcLib.getInstance()
    }

    /**
     * Any exception from registration is discarded, and nothing tells the caller that it failed.
     */
    fun initializeLibrary(activity: AppCompatActivity, packageKey: String, offlineKey: String) {
        try {
            libInstance?.registerActivity(activity, packageKey, offlineKey)
        } catch (e: Exception) {

        }
    }

    /**
     * The !! throws a NullPointerException when libInstance is null or the library returns no card
     * type.
     */
    fun getNFCType(intent: Intent): CardType {
        return libInstance?.getCardType(intent)!!
    }

    /**
     * Exceptions from the library are discarded, so the caller gets no signal when dispatch fails
     * to start.
     */
    fun startForeGroundDispatch() {
        try {
            libInstance?.startForeGroundDispatch()
        } catch (e: Exception) {

        }
    }

    fun stopForeGroundDispatch() {
        try {
            // The reader is closed and the handle dropped before dispatch stops, so the next card
            // needs checkDesfireEv3Type again. If close throws, the error is logged and the
            // remaining steps still run.
            try {
                desFireEV3?.reader?.close()
            } catch (e: Exception) {
                Log.d("devuser", "reader close ex: ${e.message}")
            }
            desFireEV3 = null
            // Exceptions from stopping dispatch are discarded by the outer catch.
            libInstance?.stopForeGroundDispatch()
        } catch (e: Exception) {

        }
    }

    /**
     * The EV3 handle is created and uID is set before the type check, so both change for any
     * scanned card, even when this returns false. substring(2) throws if the UID dump is shorter
     * than two characters.
     */
    fun checkDesfireEv3Type(intent: Intent): Boolean {
        val cardType = libInstance?.getCardType(intent)
        desFireEV3 = DESFireFactory.getInstance().getDESFireEV3(libInstance?.customModules)
        uID = Utilities.dumpBytes(desFireEV3?.uid).substring(2)
        return cardType == CardType.DESFireEV2 || cardType == CardType.DESFireEV3
    }

    var totalMemory = 0
    /**
     * Ranged variant used by the private sound and face readers: it reads length bytes from offset
     * and returns them raw. Failures are logged and rethrown.
     */
    private fun readBackupData(
        appKey: String,
        appID: String,
        cardKey: Int,
        fileNumber: Int,
        offset: Int,
        length: Int
    ): ByteArray? {
        try {
            // The reader is connected only when it is missing or disconnected, and the timeout is
            // set only on that fresh connection. If reader itself is null, this branch is entered
            // but its ?. calls do nothing.
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            var receivedData: ByteArray? = null
            // Like every card method here, this selects application 0 before the target
            // application. Authentication comes after the second select, because on DESFire an
            // authentication applies to the application selected last.
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            // hexStringToByteArray turns the hex key into raw bytes; 32 hex characters give the 16
            // bytes that AES128 expects.
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            receivedData = desFireEV3?.readData(fileNumber, offset, length)
            return receivedData
        } catch (ex: java.lang.Exception) {
            Log.d("devuser", "readBackupData ex: ${ex.message}")
            throw ex
        }
    }

    /**
     * Reads the whole file (offset 0 and length 0 mean the full file on DESFire), trims it with
     * TienIchNXP.trim and decodes it as UTF-8. It returns "" when nothing is left after trimming.
     * Failures are logged and rethrown.
     */
    fun readBackupData(appKey: String, appID: String, cardKey: Int, fileNumber: Int): String {
        var result: String = ""
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            var receivedData: ByteArray? = null
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            receivedData = desFireEV3?.readData(fileNumber, 0, 0)
            val receivedData1 = TienIchNXP.trim(receivedData)
            if (receivedData1 != null && receivedData1.size > 0)
                result += bytesToString(TienIchNXP.trim(receivedData))
        } catch (ex: java.lang.Exception) {
            result += "error"
            Log.d("devuser", "readBackupData ex: ${ex.message}")
            throw ex
        }

        return result
    }

    /**
     * Same sequence as readBackupData, but it returns the whole file's raw bytes without any
     * conversion.
     */
    fun readBackupDataByte(appKey: String, appID: String, cardKey: Int, fileNumber: Int): ByteArray? {
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            var receivedData: ByteArray? = null
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            receivedData = desFireEV3?.readData(fileNumber, 0, 0)
            return receivedData
        } catch (ex: java.lang.Exception) {
            var result = ""
            result += "error"
            Log.d("devuser", "readBackupData ex: ${ex.message}")
            throw ex
        }
    }

    /**
     * Converts every byte to one character through bytesToStringNoTrim, so the string keeps the
     * file's full length. Bytes that TienIchNXP.checkByteEmpty flags become spaces.
     */
    fun readBackupDataNoTrim(
        appKey: String,
        appID: String,
        cardKey: Int,
        fileNumber: Int
    ): String {
        var result: String = ""
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            var receivedData: ByteArray? = null
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            receivedData = desFireEV3?.readData(fileNumber, 0, 0)
            result += bytesToStringNoTrim(receivedData)
        } catch (ex: java.lang.Exception) {
            result += "error"
            Log.d("devuser", "readBackupData ex: ${ex.message}")
            throw ex
        }

        return result
    }

    /**
     * Returns the whole file as hex text from TienIchNXP.bytesToHex. Failures propagate to the
     * caller.
     */
    fun readBackupDataHexa(appKey: String, appID: String, cardKey: Int, fileNumber: Int): String {
        var result: String = ""
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            var receivedData: ByteArray? = null
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            receivedData = desFireEV3?.readData(fileNumber, 0, 0)
            result += TienIchNXP.bytesToHex(receivedData)
        } catch (ex: java.lang.Exception) {
            result += "error"
            Log.d("devuser", "readBackupData ex: ${ex.message}")
            throw ex
        }

        return result
    }

    /**
     * Writes the UTF-8 bytes of dataWrite into file 4 of application "310512" with key number 5.
     * The key is the keydoc4 value decoded by decodeKeyDoc4, and failures are rethrown.
     */
    fun writeFileOffline(
        dataWrite: String,
        offset: Int
    ): VIDObjectModel.ObjectChamTheResult {
        val key = VMEncrypt().decodeKeyDoc4(keydoc4())
        return writeBackupData(key, "310512", 5, 4, dataWrite, offset)
    }

    /**
     * Appends spaces until the string reaches leng characters; longer strings come back unchanged.
     * For example, "ab" with leng 5 gives "ab" followed by three spaces.
     */
    fun padString(str: String, leng: Int): String {
        var sourceNew = str
        var padLength = sourceNew.length
        while (padLength <= leng - 1) {
            sourceNew += " "
            padLength += 1
        }
        return sourceNew
    }

    /**
     * Space-pads dataWrite to lenght characters, converts it to hex with TienIchNXP.stringToHex
     * and writes it to file 4. For example, "AB" with lenght 4 is stored as "AB" plus two spaces.
     * A longer string is written in full rather than cut.
     */
    fun writeFileOfflineHexaString(
        dataWrite: String,
        offset: Int,
        lenght: Int
    ): VIDObjectModel.ObjectChamTheResult {
        val numGach: Int = lenght - dataWrite.length
        val dataPut = padString(dataWrite, lenght)
        val dataWriteString1 = TienIchNXP.stringToHex(dataPut)
        val key = VMEncrypt().decodeKeyDoc4(keydoc4())
        return writeBackupDataHexa(key, "310512", 5, 4, dataWriteString1, offset)
    }

    /**
     * Writes the caller's hex text to file 4 exactly as given, with the same key number and app as
     * writeFileOffline.
     */
    fun writeFileOfflineHexaString2(
        dataWriteHexa: String,
        offset: Int,
        lenght: Int
    ): VIDObjectModel.ObjectChamTheResult {
        val key = VMEncrypt().decodeKeyDoc4(keydoc4())
        return writeBackupDataHexa(key, "310512", 5, 4, dataWriteHexa, offset)
    }

    /**
     * Stores value as a big-endian number that fills lenght bytes of file 4, starting at offset.
     */
    fun writeFileOfflineHexaNumber(
        value: Long,
        offset: Int,
        lenght: Int
    ): VIDObjectModel.ObjectChamTheResult {
        var dateHex = TienIchNXP.longToHexString(value)
        // Left-pads the hex with zeros to lenght*2 digits, that is lenght bytes. If
        // longToHexString gives "FF" and lenght is 4, the result is "000000FF". Hex that is
        // already longer is not cut.
        dateHex = String.format("%" + lenght * 2 + "s", dateHex).replace(' ', '0')
        val key = VMEncrypt().decodeKeyDoc4(keydoc4())
        return writeBackupDataHexa(key, "310512", 5, 4, dateHex, offset)
    }

    /**
     * Connects, authenticates, writes the UTF-8 bytes of dataWrite at offset and commits. On
     * failure it fills code 0 and the message and then rethrows, so a result object only comes
     * back after a commit.
     */
    fun writeBackupData(
        appKey: String,
        appID: String,
        cardKey: Int,
        fileNumber: Int,
        dataWrite: String,
        offset: Int
    ): VIDObjectModel.ObjectChamTheResult {
        var responseResult = VIDObjectModel.ObjectChamTheResult()
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader?.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            val bytesWrite = stringToBytes(dataWrite)
            desFireEV3?.writeData(fileNumber, offset, bytesWrite)
            // DESFire keeps backup and value file changes pending until this commit; if it is
            // skipped, the card discards them.
            desFireEV3?.commitTransaction()
            responseResult.code = 1
        } catch (ex: java.lang.Exception) {
            responseResult.code = 0
            responseResult.message = ex.message!!
            throw ex
        }
        return responseResult
    }

    /**
     * Same flow as the string writer, but hexData is decoded by TienIchNXP.hexStringToByteArray,
     * so two hex digits become one stored byte.
     */
    fun writeBackupDataHexa(
        appKey: String,
        appID: String,
        cardKey: Int,
        fileNumber: Int,
        hexData: String,
        offset: Int
    ): VIDObjectModel.ObjectChamTheResult {
        var responseResult = VIDObjectModel.ObjectChamTheResult()
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader?.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            val dataWrite = TienIchNXP.hexStringToByteArray(hexData)
            desFireEV3?.writeData(fileNumber, offset, dataWrite)
            desFireEV3?.commitTransaction()
            responseResult.code = 1
        } catch (ex: java.lang.Exception) {
            responseResult.code = 0
            responseResult.message = ex.message!!
            throw ex
        }
        return responseResult
    }

    /**
     * Shortcut that writes to application "310512" with the caller's key and key number. It uses
     * the byte overload, so failures rethrow and there is no result object.
     */
    fun writeBackupDataBytes(
        keyviet: String,
        cardKey: Int,
        fileNumber: Int,
        dataWriteBytes: ByteArray,
        offset: Int
    ) {
        writeBackupData(keyviet, "310512", cardKey, fileNumber, dataWriteBytes, offset)
    }

    /**
     * Byte writer used by the batch methods. It returns nothing, logs failures and rethrows them.
     */
    fun writeBackupData(
        appKey: String,
        appID: String,
        cardKey: Int,
        fileNumber: Int,
        dataWriteBytes: ByteArray,
        offset: Int
    ) {
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader?.isConnected == false) {
                desFireEV3?.reader?.connect()
                desFireEV3?.reader?.setTimeout(timeOut)
            }
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            desFireEV3?.writeData(fileNumber, offset, dataWriteBytes)
            desFireEV3?.commitTransaction()
        } catch (ex: java.lang.Exception) {
            Log.d("devuser", "wite data error: ${ex.message}")
            throw ex
        }
    }

    /**
     * Returns the value file's current balance from getValue. A null result, for example from a
     * missing handle, turns into an exception at the !!, which is logged and rethrown.
     */
    fun readValueData(appKey: String, appID: String, cardKey: Int, fileNumber: Int): Int {
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            var receivedData: Int? = 0
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            receivedData = desFireEV3?.getValue(fileNumber)
            return receivedData!!.toInt()
        } catch (ex: java.lang.Exception) {
            Log.d("devuser", "readValueData ex: ${ex.message}")
            throw ex
        }

        // Not reached: failures are rethrown above.
        return 0
    }

    /**
     * Unlike the backup writers, this reports failures as code 0 with the message instead of
     * rethrowing them.
     */
    fun writeValueData(
        appKey: String,
        appID: String,
        cardKey: Int,
        fileNumber: Int,
        value: Int
    ): VIDObjectModel.ObjectChamTheResult {
        var result = VIDObjectModel.ObjectChamTheResult()
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader?.isConnected == false) {
                desFireEV3?.reader?.connect()
                desFireEV3?.reader?.setTimeout(timeOut)
            }

            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)

            // The sign of value picks the operation: 30 credits 30, -30 debits 30, and 0 takes the
            // debit branch with amount 0.
            if (value > 0) {
                desFireEV3?.credit(fileNumber, Math.abs(value))
            } else {
                desFireEV3?.debit(fileNumber, Math.abs(value))
            }
            desFireEV3?.commitTransaction()
            result.code = 1
        } catch (e: java.lang.Exception) {
            result.code = 0
            result.message = e.message!!
        }
        return result
    }

    /**
     * Sets a value file to abs(value) by debiting the whole current balance and then crediting the
     * new amount, with both committed together. For example, a balance of 120 and value 50 gives a
     * debit of 120, a credit of 50, and 50 after the commit. Failures come back as code 0.
     */
    fun writeTotalValueData(
        appKey: String,
        appID: String,
        cardKey: Int,
        fileNumber: Int,
        value: Int
    ): VIDObjectModel.ObjectChamTheResult {
        var result = VIDObjectModel.ObjectChamTheResult()
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader?.isConnected == false) {
                desFireEV3?.reader?.connect()

                desFireEV3?.reader?.setTimeout(timeOut)
            }
            var receivedData: Int? = 0
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            receivedData = desFireEV3?.getValue(fileNumber)
            desFireEV3?.debit(fileNumber, receivedData!!.toInt())

            desFireEV3?.credit(fileNumber, Math.abs(value))

            desFireEV3?.commitTransaction()
            result.code = 1
        } catch (e: java.lang.Exception) {
            result.code = 0
            result.message = e.message!!
        }
        return result
    }

    /**
     * Reads all records (offset 0 and count 0 on DESFire) and returns them as hex. On failure it
     * only logs and returns "", so the caller cannot tell an error from an empty file.
     */
    fun readRecordData(appKey: String, appID: String, cardKey: Int, fileNumber: Int): String {
        var result: String = ""
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()
                desFireEV3?.reader?.setTimeout(timeOut)
            }
            var receivedData: ByteArray? = null
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            receivedData = desFireEV3?.readRecords(fileNumber, 0, 0)
            result += TienIchNXP.bytesToHex(receivedData)
        } catch (ex: java.lang.Exception) {
            Log.d("devuser", "record exc: ${ex.message}")
        }

        return result
    }

    /**
     * clearRecordFile takes effect only with the commit that follows it. Failures are logged and
     * reported as code 0, not rethrown.
     */
    fun clearRecordData(appKey: String, appID: String, cardKey: Int, fileNumber: Int): VIDObjectModel.ObjectChamTheResult {
        var responseResult = VIDObjectModel.ObjectChamTheResult()
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader?.isConnected == false) {
                desFireEV3?.reader?.connect()
                desFireEV3?.reader?.setTimeout(timeOut)
            }
            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            desFireEV3?.clearRecordFile(fileNumber)

            desFireEV3?.commitTransaction()
            responseResult.code = 1
        } catch (ex: java.lang.Exception) {
            responseResult.code = 0
            responseResult.message = ex.message!!
            Log.d("devuser", "clear record ex: ${ex.message}")
        }
        return responseResult
    }

    /**
     * Appends the UTF-8 bytes of dataWrite as one record and commits. Failures come back as code 0
     * with the message.
     */
    fun writeRecordData(
        appKey: String, appID: String, cardKey: Int,
        fileNumber: Int, dataWrite: String
    ): VIDObjectModel.ObjectChamTheResult {
        var responseResult = VIDObjectModel.ObjectChamTheResult()
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()
                desFireEV3?.reader?.setTimeout(timeOut)
            }

            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            val bytesWrite = stringToBytes(dataWrite)
            desFireEV3?.writeRecord(fileNumber, 0, bytesWrite)

            desFireEV3?.commitTransaction()

            responseResult.code = 1
        } catch (ex: java.lang.Exception) {
            responseResult.code = 0
            responseResult.message = ex.message!!
            Log.d("devuser", "write record ex: ${ex.message}")
        }
        return responseResult
    }

    /**
     * Byte form of the record writer, with the same commit and error handling as the string form.
     */
    fun writeRecordData(
        appKey: String, appID: String, cardKey: Int,
        fileNumber: Int, dataWrite: ByteArray
    ): VIDObjectModel.ObjectChamTheResult {
        var responseResult = VIDObjectModel.ObjectChamTheResult()
        try {
            if (desFireEV3?.reader == null || desFireEV3?.reader!!.isConnected == false) {
                desFireEV3?.reader?.connect()
                desFireEV3?.reader?.setTimeout(timeOut)
            }

            desFireEV3?.selectApplication(0)
            val keyData = KeyData()
            keyData.key = SecretKeySpec(hexStringToByteArray(appKey), "DESede")
            desFireEV3?.selectApplication(hexStringToByteArray(appID))
            desFireEV3?.authenticate(cardKey, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
            desFireEV3?.writeRecord(fileNumber, 0, dataWrite)

            desFireEV3?.commitTransaction()

            responseResult.code = 1
        } catch (ex: java.lang.Exception) {
            responseResult.code = 0
            responseResult.message = ex.message!!
            Log.d("devuser", "write record ex: ${ex.message}")
        }
        return responseResult
    }

    /**
     * The fixed readers below pair a native key source with a key number and file: keydoc with key
     * 1 for files 1 and 3, and keydoc4 with key 5 for file 4.
     */
    fun readBackupData01(): String {
        val key = VMEncrypt().decodeKeyDoc(keydoc())
        return readBackupDataNoTrim(key, "310512", 1, 1)
    }
    fun readBackupData011(): ByteArray? {
        val key = VMEncrypt().decodeKeyDoc(keydoc())
        return readBackupDataByte(key, "310512", 1, 1)
    }

    fun readBackupData03(): String {
        val key = VMEncrypt().decodeKeyDoc(keydoc())
        return readBackupDataNoTrim(key, "310512", 1, 3)
    }

    fun readBackupData04(): String {
        val key = VMEncrypt().decodeKeyDoc4(keydoc4())
        return readBackupDataNoTrim(key, "310512", 5, 4)
    }

    fun readBackupData04Bytes(): ByteArray? {
        val key = VMEncrypt().decodeKeyDoc4(keydoc4())
        return readBackupDataByte(key, "310512", 5, 4)
    }

    /**
     * Reads from file 5 with key number 6, using the keydoc6 value decoded by decodeKeyDoc6.
     */
    private fun readSoundRecordData(offset: Int, length: Int): ByteArray? {
        val key = VMEncrypt().decodeKeyDoc6(keydoc6())
        return readBackupData(key, "310512", 6, 5, offset, length)
    }

    /**
     * Reads the record in the layout that thucHienListCongViec2 writes in SOUND_MODE: the size
     * text sits at offset 0 and the data starts at offset 4. If hexToDecimal reads "01F4" as 500,
     * then 500 bytes are read from offset 4. A failure in the first read escapes to the caller.
     * Later failures are logged, and the object returns with type 1 and whatever was set before
     * the failure.
     */
    fun readSoundRecordData(): ObjectCardAuthenticator {
        val objectCardAuthen = ObjectCardAuthenticator()
        objectCardAuthen.type = 1
        // the first 4 bytes hold the data size as hex text
        val tempsizeBy = readSoundRecordData(0, 4)
        try {
            val sizeHex = bytesToString(tempsizeBy)
            val size = sizeHex?.let { TienIchNXP.hexToDecimal(it) }
            val dataArray =
                readSoundRecordData(4, size?.toInt()!!)
            objectCardAuthen.size = size
            if (dataArray != null)
                objectCardAuthen.data = dataArray
        } catch (ex: java.lang.Exception) {
            Log.d(
                "devuser", "readSoundRecordData ex: ${ex.message}"
            )
        }
        return objectCardAuthen
    }

    private fun readFaceRecordData(offset: Int, length: Int): ByteArray? {
        val key = VMEncrypt().decodeKeyDoc6(keydoc6())
        return readBackupData(key, "310512", 6, 6, offset, length)
    }

    /**
     * Same as the sound reader but for file 6 and type 0, matching the FACE_MODE writes of
     * thucHienListCongViec2.
     */
    fun readFaceRecordData(): ObjectCardAuthenticator {
        val objectCardAuthen = ObjectCardAuthenticator()
        objectCardAuthen.type = 0
        // the first 4 bytes hold the data size as hex text
        val tempsizeBy = readFaceRecordData(0, 4)
        try {
            val sizeHex = bytesToString(tempsizeBy)
            val size = sizeHex?.let { TienIchNXP.hexToDecimal(it) }
            val dataArray =
                readFaceRecordData(4, size?.toInt()!!)
            objectCardAuthen.size = size
            if (dataArray != null)
                objectCardAuthen.data = dataArray
        } catch (ex: java.lang.Exception) {
            Log.d(
                "devuser", "readFaceRecordData ex: ${ex.message}"
            )
        }
        return objectCardAuthen
    }

    /**
     * Returns file 4 as hex text, read with key number 5.
     */
    fun readBackupData04Hexa(): String {
        val key = VMEncrypt().decodeKeyDoc4(keydoc4())
        return readBackupDataHexa(key, "310512", 5, 4)
    }

    /**
     * Returns the balance of value file 2, read with key number 1.
     */
    fun readTotal(): Int {
        val key = VMEncrypt().decodeKeyDoc(keydoc())
        return readValueData(key, "310512", 1, 2)
    }

    /**
     * Decodes alertContent5k with result as the key and splits the text on ";". It takes the entry
     * starting with "K8" (face) or "K7" (sound), and the part after its first "-" becomes the
     * write key. It writes the data length as 4 hex characters at offset 0 and the data at offset
     * 4; an empty array writes 512 zero bytes and size "0000". If longToHexString gives "3E8" for
     * 1000 bytes, the stored size is "03E8". Failures return code 0.
     */
    fun thucHienListCongViec2(
        alertContent5k: String,
        result: String,
        mode: Int,
        byteArray: ByteArray
    ): VIDObjectModel.ObjectChamTheResult {
        val response: VIDObjectModel.ObjectChamTheResult = VIDObjectModel.ObjectChamTheResult()
        try {
            val AESkey = VMEncrypt().decode(alertContent5k, result)
            val lsKeyResponse = AESkey.split(";")

            if (mode == FACE_MODE) {//Mode face
                val sizeImage = lsKeyResponse.firstOrNull {
                    it.startsWith("K8")
                }
                // If no entry has the prefix, sizeDataLogin is null and the !! below throws. The
                // catch turns that into code 0.
                val sizeDataLogin = sizeImage?.split("-")
                val lenghtSize = TienIchNXP.longToHexString(byteArray.size.toLong())
                val size = String.format("%4s", lenghtSize).replace(' ', '0')
                writeBackupData(
                    sizeDataLogin?.get(1)!!,
                    "310512",
                    8,
                    6,
                    stringToBytes(size)!!,
                    0
                )
                if (byteArray.isEmpty()) {
                    writeBackupData(
                        sizeDataLogin?.get(1)!!,
                        "310512",
                        8,
                        6,
                        ByteArray(512),
                        4
                    )
                } else {
                    writeBackupData(
                        sizeDataLogin?.get(1)!!,
                        "310512",
                        8,
                        6,
                        byteArray,
                        4
                    )
                }
            } else if (mode == SOUND_MODE) {//mode voice
                val sizeVoi = lsKeyResponse.firstOrNull {
                    it.startsWith("K7")
                }
                val sizeDataLogin = sizeVoi?.split("-")
                val lenghtSize = TienIchNXP.longToHexString(byteArray.size.toLong())
                val size = String.format("%4s", lenghtSize).replace(' ', '0')
                writeBackupData(
                    sizeDataLogin?.get(1)!!,
                    "310512",
                    7,
                    5,
                    stringToBytes(size)!!,
                    0
                )
                if (byteArray.isEmpty()) {
                    writeBackupData(
                        sizeDataLogin?.get(1)!!,
                        "310512",
                        7,
                        5,
                        ByteArray(512),
                        4
                    )
                } else {
                    writeBackupData(
                        sizeDataLogin?.get(1)!!,
                        "310512",
                        7,
                        5,
                        byteArray,
                        4
                    )
                }
            }
            response.code = 1

        } catch (e: java.lang.Exception) {
            Log.d("devuser", "ghi nhan dien: ${e.message}")
            response.code = 0
            response.message = e.message ?: ""
        }
        return response
    }


    /**
     * Parses a JSON job list with Gson and decodes the key list. For each job it decodes the job's
     * data and writes it to the card, collecting one result per job that carries codeCMD and uID.
     * Files 2 and 6 are treated as value files, and their balance is set to the data read as an
     * Int. A failure in a backup write rethrows and discards the earlier results, while value-file
     * failures come back as code 0.
     */
    fun thucHienListCongViec(
        listCongViecString: String,
        keyMaHoa: String
    ): ArrayList<VIDObjectModel.ObjectChamTheResult> {
        val result = ArrayList<VIDObjectModel.ObjectChamTheResult>()
        //get list cong viec
        val listType = object : TypeToken<List<VIDObjectModel.ObjectThucHien?>?>() {}.type
        val listCongViec: List<VIDObjectModel.ObjectThucHien> =
            Gson().fromJson(listCongViecString, listType)

        //get all AES key
        val listKey = getListKey(keyMaHoa)

        for (eachObj in listCongViec) {
            //get data
            val tempkey = sKey + eachObj.codeCMD + eachObj.funcId
            // Pads with "z" or cuts to exactly 16 characters. For example, a 10-character join
            // gains six "z".
            val keyDataMaHoa = getDataTheoFomatTBTT(tempkey, "z", 16);
            val data = VMEncrypt().decode(eachObj.data, keyDataMaHoa)
            val keyNumber = eachObj.key?.toInt()
            //find the AES key of this file
            val keyAES = listKey.firstOrNull { x -> x.fileNo?.toInt() == keyNumber }
            if (eachObj.fileNumber == 2 || eachObj.fileNumber == 6) {
                var ghi = writeTotalValueData(
                    keyAES?.key!!,
                    "310512",
                    keyNumber!!,
                    eachObj.fileNumber!!,
                    data!!.toInt()
                )
                ghi.codeCMD = eachObj.codeCMD
                ghi.seriThe = eachObj.uID
                result.add(ghi)
            } else {
                val ghiRes = writeBackupData(
                    keyAES?.key!!,
                    "310512",
                    keyNumber!!,
                    eachObj.fileNumber!!,
                    data!!,
                    eachObj.offset!!
                )
                ghiRes.codeCMD = eachObj.codeCMD
                ghiRes.seriThe = eachObj.uID
                result.add(ghiRes)
            }

        }
        return result
    }


    //region extension
    fun hexStringToByteArray(s: String): ByteArray {
        // Reads two hex digits per byte, high nibble first; "0A1F" gives 0x0A and 0x1F. An odd
        // length throws at s[i + 1]. Character.digit returns -1 for a non-hex character, and that
        // value is folded into the byte unchecked.
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] =
                ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * A null array throws at the !!, since only UnsupportedEncodingException is caught.
     */
    fun bytesToString(array: ByteArray?): String? {
        return try {
            val charset = Charset.forName("UTF-8")
            String(array!!, charset)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Maps each byte to one character, so multi-byte UTF-8 is not decoded. A negative byte is
     * sign-extended, so 0xC3 becomes U+FFC3. A null array gives "".
     */
    fun bytesToStringNoTrim(array: ByteArray?): String? {
        val sb = StringBuilder()
        try {
            if (array != null)
                for (b in array) {
                    if (TienIchNXP.checkByteEmpty(b))
                        sb.append(" ")
                    else
                        sb.append(b.toChar())
                }


        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return null
        }
        return sb.toString()
    }

    /**
     * Characters outside ASCII take 2 to 4 bytes, so "é" becomes two bytes and the written length
     * can exceed the character count.
     */
    fun stringToBytes(mString: String): ByteArray? {
        return try {
            val charset = Charset.forName("UTF-8")
            mString.toByteArray(charset)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Removes spaces, trims characters at or below ' ' from both ends, and then turns each pair of
     * hex digits into one character; "41 42" gives "AB". With an odd digit count, the last
     * substring throws and the catch returns the characters decoded so far.
     */
    fun hexToAscii(hexStr: String): String {
        var output = StringBuilder("")
        try {

            val hexStr = hexStr.replace(" ", "")
            var startIndex = 0
            var endIndex = hexStr.length - 1
            var foundNonSpace = false

            // trim control characters and spaces from both ends
            while (startIndex <= endIndex) {
                // The index walks forward until the first character above ' ' is found, then walks
                // backward from the end until the last such character.
                val index = if (!foundNonSpace) startIndex else endIndex
                val charIsSpace = hexStr[index] <= ' '
                if (!foundNonSpace) {
                    if (!charIsSpace) {
                        foundNonSpace = true
                    } else {
                        startIndex++
                    }
                } else {
                    if (!charIsSpace) {
                        break
                    } else {
                        endIndex--
                    }
                }
            }
            val resultString = hexStr.subSequence(startIndex, endIndex + 1).toString()


            var i = 0
            while (i < resultString.length) {
                val str = resultString.substring(i, i + 2)
                output.append(Integer.parseInt(str, 16).toChar())
                i += 2
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }

        return output.toString()
    }

    /**
     * Cuts text into pieces of size characters, and the last piece may be shorter; "abcde" with
     * size 2 gives "ab", "cd", "e". size must be positive, because with 0 the index never
     * advances.
     */
    fun subStringToList(
        text: String,
        size: Int

    ): ArrayList<String> {
        val resultStrings = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            val substring = text.substring(i, Math.min(
                i + size, text.length))
            resultStrings.add(substring)
            i += size
        }
        return resultStrings
    }

    /**
     * Builds uppercase hex with no padding by taking the remainder of division by 16 each round;
     * 255 gives "FF". Zero and negative input both give "0".
     */
    open fun decimal2hex(d: Int): String {
        var decimal = d
        if (decimal <= 0) return "0"
        val digits = "0123456789ABCDEF"
        var hex = ""
        while (decimal > 0) {
            val digit = decimal % 16
            hex = digits[digit].toString() + hex
            decimal = decimal / 16
        }
        return hex
    }

    /**
     * Turns the amount into hex and then each byte pair into one character. If longToHexString
     * gives "4142", the result is "AB". An odd digit count loses its last digit in hexToAscii.
     */
    fun soTienToStringWrite (soTien : Long) : String{
        var hex = TienIchNXP.longToHexString(soTien)
        return instance.hexToAscii(hex!!)
    }

    /**
     * Null fields become "". The native cynelinFun1 combines them into a string whose first 16
     * characters are the key used to decode alertContent. The decoded text is split into keys by
     * TienIchNXP.splitEqually. The list is then serialized, Base64 encoded without padding and
     * passed through encodeListKey. getListKey reverses these steps, so ObjectListKey.toString
     * must produce JSON that Gson can read back. A keyDoc shorter than 16 characters throws.
     */
    fun getListKeyString(
        alertContent: String,
        data1: String?,
        user1: String?,
        timeLogin1: String?,
        email1: String?,
        avatar1: String?,
        linkQR1: String?,
        firebaseToken1: String?,
        maSoThue1: String?,
        birthday1: String?,
        phone1: String?,
        secssion1: String?
    ): String {
        var keyDoc = cynelinFun1(
            data1 ?: "",
            user1 ?: "", timeLogin1 ?: "",
            email1 ?: "",
            avatar1 ?: "",
            linkQR1 ?: "",
            firebaseToken1 ?: "",
            maSoThue1 ?: "",
            birthday1 ?: "",
            phone1 ?: "",
            secssion1 ?: ""
        )

        val lsKey = TienIchNXP.splitEqually(
            decodeStr(
                VMEncrypt(),
                alertContent,
                keyDoc.substring(0, 16)
            )
        )



        var objKey = ObjectListKey()
        // The cast throws ClassCastException if splitEqually returns a List that is not an
        // ArrayList.
        objKey.lsKTemp = lsKey as ArrayList<ObjectKey>
        val jsonParams = objKey.toString()

        return VMEncrypt().encodeListKey(
            android.util.Base64.encodeToString(
                jsonParams.toByteArray(
                    Charset.forName(
                        "UTF-8"
                    )
                ), android.util.Base64.NO_PADDING
            ), ""
        )!!
    }

    private fun decodeStr(vMEncrypt: VMEncrypt, encodeStr: String, aesKey: String) =
        vMEncrypt.decode(encodeStr, aesKey)

    /**
     * Encrypts with the key from the native keyMaHoaOfflineDevice.
     */
    fun encodeOfflineDevice(vMEncrypt: VMEncrypt, encodeStr: String) =
        vMEncrypt.encode(encodeStr, keyMaHoaOfflineDevice())

    /**
     * Encrypts with the key from the native keyMaHoaOfflineThe.
     */
    fun encodeOfflineThe(vMEncrypt: VMEncrypt, encodeStr: String) =
        vMEncrypt.encode(encodeStr, keyMaHoaOfflineThe())

    /**
     * Reverses the encoding done by getListKeyString. An empty input gives an empty list, and a
     * Base64 or JSON failure is logged and also gives an empty list. decodeListKey runs outside
     * the try, so its exceptions reach the caller.
     */
    private fun getListKey(encode: String): List<ObjectKey> {
        if (encode.isEmpty()) {
            return ArrayList()
        }

        val listKey = VMEncrypt().decodeListKey(encode, "")
        try {
            return Gson().fromJson(
                String(
                    android.util.Base64.decode(
                        listKey,
                        android.util.Base64.NO_PADDING
                    ), Charsets.UTF_8
                ), ObjectListKey::class.java
            ).lsKTemp
        } catch (e: java.lang.Exception) {
            Log.d("devuser", "objectListKey2 ex: ${e.message}")
            return ArrayList()
        }
    }

    /**
     * Appends noData once for each missing character, or cuts to maxLength. "abc" with "z" and 6
     * gives "abczzz". With a noData longer than one character the result overshoots: "abc" with
     * "xy" and 5 gives "abcxyxy".
     */
    open fun getDataTheoFomatTBTT(data: String, noData: String, maxLength: Int): String {
        var dataNew = "" + data
        if (dataNew.length < maxLength) {
            var sove = maxLength - dataNew.length
            if (sove > 0) {
                for (i in 0 until sove) {
                    dataNew = dataNew + noData
                }
            }

        } else
            dataNew = dataNew.substring(0, maxLength)
        return dataNew
    }
    //endregion

    private external fun keydoc(): String

    /**
     * Implemented in the library loaded by the companion. Its value passes through decodeKeyDoc4
     * before any file 4 access.
     */
    private external fun keydoc4(): String

    /**
     * Its value passes through decodeKeyDoc6 for the sound and face readers.
     */
    private external fun keydoc6(): String

    /**
     * Its only caller is getListKeyString, which uses the first 16 characters of the result as a
     * decode key.
     */
    private external fun cynelinFun1(
        data: String,
        user: String,
        timeLogin: String,
        email: String,
        avatar: String,
        linkQR: String,
        firebaseToken: String,
        maSoThue: String,
        birthday: String,
        phone: String,
        secssion: String
    ): String

    external fun bamChuoi(src: String): String

    /**
     * Supplies the key used by encodeOfflineDevice.
     */
    external fun keyMaHoaOfflineDevice(): String

    /**
     * Supplies the key used by encodeOfflineThe.
     */
    external fun keyMaHoaOfflineThe(): String

    external fun cynelinFun2(src: String): String
}
