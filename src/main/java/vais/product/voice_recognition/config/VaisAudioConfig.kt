/*
 * Audio settings that default to 16000 Hz mono 16-bit PCM, plus a bit-depth lookup.
 */
package vais.product.voice_recognition.config

import android.media.AudioFormat

data class VaisAudioConfig(
    var sampleRate: Int = 16000,
    var channels: Int = AudioFormat.CHANNEL_IN_MONO,
    var audioEncoding: Int = AudioFormat.ENCODING_PCM_16BIT
)

/**
 * Only 8-bit PCM gives 8; every other encoding, known or not, gives 16.
 */
fun bitPerSample(audioEncoding: Int): Int {
    return if (audioEncoding == AudioFormat.ENCODING_PCM_8BIT) {
        8
    } else if (audioEncoding == AudioFormat.ENCODING_PCM_16BIT) {
        16
    } else {
        16
    }
}
