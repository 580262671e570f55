package vais.product.voice_recognition

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.provider.Settings
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import vais.product.voice_recognition.api.RetrofitClient
import vais.product.voice_recognition.config.AudioHeaderWriter
import vais.product.voice_recognition.config.VaisAudioConfig
import vais.product.voice_recognition.model.DataGenKeyResponse
import vais.product.voice_recognition.model.GenKeyModel
import vais.product.voice_recognition.model.GenkeyState
import vais.product.voice_recognition.model.ModeState
import vais.product.voice_recognition.model.Record
import vais.product.voice_recognition.model.RecorderState
import vais.product.voice_recognition.model.ValueVerify
import vais.product.voice_recognition.model.ValueVerifyModel
import vais.product.voice_recognition.util.arrayByteTo2Darray
import vais.product.voice_recognition.util.calResultVerify
import vais.product.voice_recognition.util.getNumberVector
import vais.product.voice_recognition.util.toByteArray
import java.io.File
import java.io.FileOutputStream

/**
 * Records the voice as a WAV file (VaisAudioConfig: 16 kHz, mono, PCM 16), asks the voice server
 * for its key, verifies a recording against a key and registers this phone with the server.
 * The key depends on [modeState]: ONLINE, the server's encode_key, which the server checks;
 * OFFLINE, the voice vectors themselves (packed by util.toByteArray, as the card holds them),
 * compared on the phone with calResultVerify. The network calls block: call them off the main thread.
 */
class VaisRecorder private constructor() {

    companion object {
        private const val TAG = "VaisRecorder"
        private val AUDIO_WAV = "audio/wav".toMediaType()

        /** Score from which an offline comparison counts as the same voice. */
        const val NGUONG_XAC_THUC = 0.8

        private val instance = VaisRecorder()

        @JvmStatic
        fun getInstance(): VaisRecorder = instance
    }

    var config = VaisAudioConfig()
    var modeState = ModeState.ONLINE

    @Volatile
    var recorderState = RecorderState.STOP
        private set

    /** This phone's record at the voice server, once initModule has registered it. */
    var deviceRecord: Record? = null
        private set

    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null
    private var recordFile: File? = null

    /** Registers this phone (its ANDROID_ID, model and app version) with the voice server. */
    fun initModule(context: Context) {
        try {
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "N/A"
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            val params = JSONObject().put("deviceId", deviceId)
                .put("info", JSONObject().put("note", Build.MODEL).put("version", version))
            val response = RetrofitClient.getInstance()
                .registerDevice(params.toString().toRequestBody("application/json".toMediaType())).execute()
            deviceRecord = response.body()?.data?.record ?: deviceRecord
            Log.d(TAG, "registerDevice: ${response.code()} ${response.body()?.msg}")
        } catch (e: Exception) {
            Log.d(TAG, "registerDevice: ${e.message}")
        }
    }

    /** Starts recording into [file] (44 bytes kept for the WAV header); false if the microphone can't start. */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun startRecording(file: File): Boolean {
        if (recorderState == RecorderState.RECORDING) return false
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(config.sampleRate, config.channels, config.audioEncoding),
            config.sampleRate / 10 * 2
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC, config.sampleRate, config.channels, config.audioEncoding, bufferSize
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return false
        }
        recorder.startRecording()
        audioRecord = recorder
        recordFile = file
        recorderState = RecorderState.RECORDING
        recordThread = Thread {
            FileOutputStream(file).use { out ->
                out.write(ByteArray(44))
                val buffer = ByteArray(bufferSize)
                while (recorderState == RecorderState.RECORDING) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    // A negative count is the microphone's error: the recording ends there.
                    if (read < 0) break
                    out.write(buffer, 0, read)
                }
            }
        }.apply { start() }
        return true
    }

    /** Stops the recording, writes its WAV header and gives the file back (null if none was running). */
    @Synchronized
    fun stopRecording(): File? {
        val recorder = audioRecord ?: return null
        recorderState = RecorderState.STOP
        recordThread?.join()
        recorder.stop()
        recorder.release()
        audioRecord = null
        recordThread = null
        val file = recordFile ?: return null
        AudioHeaderWriter(file.path, config).writeHeader()
        return file
    }

    /** Sends the recording to the server and gives back the voice key of [modeState]. */
    fun genKey(file: File): GenKeyModel {
        return try {
            val data = extract(file)
            val key = when (modeState) {
                ModeState.ONLINE -> data.encodeKey?.toByteArray()
                // The card holds at most getNumberVector vectors.
                ModeState.OFFLINE -> toByteArray(vectors(data).take(getNumberVector(data.items)).toTypedArray())
            }
            if (key == null) GenKeyModel(GenkeyState.FAIL, error = "no key") else GenKeyModel(GenkeyState.SUCCESS, key)
        } catch (e: Exception) {
            GenKeyModel(GenkeyState.FAIL, error = e.message)
        }
    }

    /** Verifies the recording against a key made by [genKey] in the same mode. */
    fun verify(file: File, key: ByteArray): ValueVerifyModel {
        return try {
            val score = when (modeState) {
                ModeState.ONLINE -> {
                    val audio = MultipartBody.Part.createFormData("audio", file.name, file.asRequestBody(AUDIO_WAV))
                    val response = RetrofitClient.getInstance()
                        .verify(String(key).toRequestBody("text/plain".toMediaType()), audio).execute()
                    val data = response.body()?.dataVerifyResponse
                        ?: return ValueVerifyModel(ValueVerify.FAIL, "verify: HTTP ${response.code()}")
                    if (data.verify == true) return ValueVerifyModel(ValueVerify.SUCCESS)
                    data.utt ?: 0.0
                }
                ModeState.OFFLINE -> {
                    val stored = arrayByteTo2Darray(key)
                    if (stored.isNullOrEmpty()) return ValueVerifyModel(ValueVerify.FAIL, "no key")
                    val heard = vectors(extract(file))
                    val best = stored.maxOf { s -> heard.maxOf { h -> calResultVerify(s, h) } }
                    if (best >= NGUONG_XAC_THUC) return ValueVerifyModel(ValueVerify.SUCCESS)
                    best
                }
            }
            ValueVerifyModel(ValueVerify.FAIL, "score $score")
        } catch (e: Exception) {
            ValueVerifyModel(ValueVerify.FAIL, e.message)
        }
    }

    private fun extract(file: File): DataGenKeyResponse {
        val response = RetrofitClient.getInstance().genKey(file.asRequestBody(AUDIO_WAV)).execute()
        return response.body()?.dataGenKeyResponse ?: throw IllegalStateException("extract: HTTP ${response.code()}")
    }

    private fun vectors(data: DataGenKeyResponse): List<FloatArray> {
        val vectors = data.items.mapNotNull { it.vector?.toFloatArray() }
        if (vectors.isEmpty()) throw IllegalStateException("no voice vector")
        return vectors
    }
}
