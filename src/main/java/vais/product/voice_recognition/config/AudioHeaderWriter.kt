/*
 * Overwrites the first 44 bytes of an existing audio file with a PCM WAV header. The sizes in the
 * header come from the file's current length, and the format fields come from a VaisAudioConfig.
 * The samples must already follow a 44-byte placeholder at the start of the file.
 */
package vais.product.voice_recognition.config

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

class AudioHeaderWriter(filePath: String, vaisAudioConfig: VaisAudioConfig) {
    private val fileName = filePath
    private val config = vaisAudioConfig

    fun writeHeader() {
        val wavFile = File(fileName)
        // Everything after the 44-byte header counts as sample data; for example, a 32044-byte
        // file gives an originalSize of 32000 and a totalDataLen of 32036.
        val originalSize = FileInputStream(wavFile).use { it.channel.size() } - 44
        // RIFF chunk size: data size plus the remaining 36 header bytes
        val totalDataLen = originalSize + 36
        // The array is 44 bytes, matching the 44 subtracted above. Multi-byte fields are
        // little-endian and written low byte first by shifting and masking. A channels value of
        // 16, which is AudioFormat.CHANNEL_IN_MONO, writes one channel, and any other value writes
        // two. At 16000 Hz, mono and 16 bits, the byte rate is 16000*16*1/8 = 32000 and the block
        // align is 2.
        val pcmHeader = byteArrayOf(
            'R'.code.toByte(),
            'I'.code.toByte(),
            'F'.code.toByte(),
            'F'.code.toByte(),
            (totalDataLen and 0xff).toByte(),
            ((totalDataLen shr 8) and 0xff).toByte(),
            ((totalDataLen shr 16) and 0xff).toByte(),
            ((totalDataLen shr 24) and 0xff).toByte(),
            'W'.code.toByte(),
            'A'.code.toByte(),
            'V'.code.toByte(),
            'E'.code.toByte(),
            'f'.code.toByte(),
            'm'.code.toByte(),
            't'.code.toByte(),
            ' '.code.toByte(),
            16,
            0,
            0,
            0,
            1,
            0,
            (if (config.channels == 16) 1 else 2).toByte(),
            0,
            (config.sampleRate and 0xff).toByte(),
            ((config.sampleRate shr 8) and 0xff).toByte(),
            ((config.sampleRate shr 16) and 0xff).toByte(),
            ((config.sampleRate shr 24) and 0xff).toByte(),
            ((config.sampleRate * bitPerSample(config.audioEncoding) * (if (config.channels == 16) 1 else 2) / 8) and 0xff).toByte(),
            (((config.sampleRate * bitPerSample(config.audioEncoding) * (if (config.channels == 16) 1 else 2) / 8) shr 8) and 0xff).toByte(),
            (((config.sampleRate * bitPerSample(config.audioEncoding) * (if (config.channels == 16) 1 else 2) / 8) shr 16) and 0xff).toByte(),
            (((config.sampleRate * bitPerSample(config.audioEncoding) * (if (config.channels == 16) 1 else 2) / 8) shr 24) and 0xff).toByte(),
            ((bitPerSample(config.audioEncoding) / 8) * (if (config.channels == 16) 1 else 2)).toByte(),
            0,
            (bitPerSample(config.audioEncoding)).toByte(),
            0,
            'd'.code.toByte(),
            'a'.code.toByte(),
            't'.code.toByte(),
            'a'.code.toByte(),
            (originalSize and 0xff).toByte(),
            ((originalSize shr 8) and 0xff).toByte(),
            ((originalSize shr 16) and 0xff).toByte(),
            ((originalSize shr 24) and 0xff).toByte(),
        )

        // Opening the file in rw mode lets the header replace the first bytes in place without
        // truncating the sample data that follows.
        val raf = RandomAccessFile(File(fileName), "rw")
        raf.seek(0)
        raf.write(pcmHeader)
        raf.close()
    }
}
